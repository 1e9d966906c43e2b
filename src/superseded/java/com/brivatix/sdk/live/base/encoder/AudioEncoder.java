/*
 * Encodes mono PCM into AAC with a platform MediaCodec and forwards the output to the native
 * streaming layer. initEncoder must succeed before start, because start launches a worker that
 * drains the codec's output in a loop while callers feed input through encodeSamples. The worker
 * sends its first encoded buffer as audio probe data. It sends later buffers as packets only once
 * the streamer reports streaming and either audio-only mode or an earlier video packet. stop
 * lowers the shared running flag, and waitForStop then joins the worker and releases the codec.
 */
package com.brivatix.sdk.live.base.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.streamer.FfmpegNdk;
import com.brivatix.sdk.live.base.streamer.LiveStreamer;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class AudioEncoder {

  private static final String TAG = AudioEncoder.class.getSimpleName();

  private static final String MIME_TYPE = "audio/mp4a-latm";

  /**
   * Presentation time of the last enqueued packet, in milliseconds, written by the worker.
   */
  private AtomicLong timestamp = new AtomicLong(0);

  private LiveStreamer streamer = null;

  private int aacProfile;

  private int sampleRate;

  private int bitrateKbps = 32;

  private MediaCodec mediaCodec;

  private ByteBuffer[] inputBuffers;

  private ByteBuffer[] outputBuffers;

  private long frameCount = 0;

  private Thread workerThread;

  /**
   * Shared by dequeueInputSamples and encodeSamples; each call overwrites it with the input slot
   * it obtained.
   */
  private int inputIndex;

  /**
   * Volatile so the worker and encodeSamples see a stop made from another thread.
   */
  private volatile boolean running;

  public AudioEncoder(LiveStreamer streamer, int sampleRate, int profile, int bitrateKbps) {
    this.streamer = streamer;
    this.sampleRate = sampleRate;
    this.aacProfile = profile;
    this.bitrateKbps = bitrateKbps;
  }

  public long getTimestamp() {
    return this.timestamp.get();
  }

  public long getFrameCount() {
    return this.frameCount;
  }

  public void start() {
    frameCount = 0;
    running = true;
    // Each start creates a new AudioWorker, so its probe flag starts false and the first output
    // after every start is sent as probe data again.
    workerThread = new Thread(new AudioWorker(), "MCS: audio");
    workerThread.start();
  }

  public void stop() {
    running = false;
  }

  public void waitForStop() throws InterruptedException {

    if (null != workerThread) {
      Logger.i(TAG, "---start method joinAudioWorker-----");
      if (workerThread.isAlive()) {
        // The worker only exits once it sees running false or hits an error or interrupt, so stop
        // must come first or this join can block while the worker keeps looping.
        workerThread.join();
      }
      Logger.i(TAG, "---end method joinAudioWorker-----");
    }
    // The codec is released only after the worker has finished using it.
    releaseCodec();
  }

  public boolean initEncoder() {
    try {
      mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
      MediaFormat mediaFormat =
        MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, 1);
      // The bitrate is kbps times 1024, e.g. 32 gives 32768 bits per second.
      mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrateKbps * 1024);
      mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
      mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
      mediaCodec.configure(mediaFormat, null, null,
        MediaCodec.CONFIGURE_FLAG_ENCODE);
      mediaCodec.start();
      inputBuffers = mediaCodec.getInputBuffers();
      outputBuffers = mediaCodec.getOutputBuffers();
      return true;
    } catch (Exception e) {
      Logger.e(TAG, "Failed to init aac encoder");
    }
    return false;
  }

  private void releaseCodec() {
    if (null != mediaCodec) {
      try {
        mediaCodec.stop();
        mediaCodec.release();
        mediaCodec = null;
        Logger.d(TAG, "media codec objects released");
      } catch (Exception err) {
        Logger.e(TAG, "release audio media codec error: "
          + err.getMessage());
      }
    }
  }

  public int dequeueInputSamples() throws Exception {
    int sampleSize = 0;

    if (null == mediaCodec) {
      return sampleSize;
    }
    // Polls with a 1000 µs dequeue timeout and a 10 ms sleep until an input slot is free, with no
    // stop check.
    while (0 > (inputIndex = mediaCodec.dequeueInputBuffer(1000))) {
      // input buffer is not ready...
      Logger.d(TAG, String.format(
        "MCS: addAudioData: sleeping 100ms (ib = %d)",
        inputIndex));
      Thread.sleep(10);
    }
    inputBuffers[inputIndex].clear();

    // The returned count is the slot's capacity in 16-bit samples, which is half its remaining
    // bytes; the slot is queued back with zero length.
    sampleSize = inputBuffers[inputIndex].remaining() / 2;
    mediaCodec.queueInputBuffer(inputIndex, 0, 0, 0, 0);

    return sampleSize;
  }

  public void encodeSamples(ShortBuffer sSamples, int sampleSize,
                            long presentationTimeUs) throws InterruptedException {
    int wait = 0;
    // This is the same bounded wait as the video path: about 600 ms of 100 ms sleeps for running
    // to become true, after which the samples are dropped.
    while (!running) {
      Thread.sleep(100);
      if (++wait > 5) {
        return;
      }
    }
    // Splits the input across as many codec slots as needed. For example, 2048 samples are 4096
    // bytes; with 3000-byte slots the first pass copies shorts 0 to 1499 and the second copies
    // shorts 1500 to 2047. Both passes carry the same presentationTimeUs.
    int totalInputSize = 2 * sampleSize;
    int inBytes = 0;
    int inputSize = 0;
    while (running && totalInputSize > 0) {

      // Unlike dequeueInputSamples, this wait returns as soon as running goes false.
      while (0 > (inputIndex = mediaCodec.dequeueInputBuffer(1000))) {
        // input buffer is not ready...
        if (!running)
          return;

        Thread.sleep(100);
      }

      inputBuffers[inputIndex].clear();
      int byteBufferOffset = inputBuffers[inputIndex].position();
      inputSize = Math.min(inputBuffers[inputIndex].remaining(),
        totalInputSize);

      // Position and limit count shorts, so byte counts are halved here; this changes the caller's
      // buffer position and limit.
      sSamples.position(inBytes / 2);
      sSamples.limit((inBytes + inputSize) / 2);

      ShortBuffer sb = inputBuffers[inputIndex]
        .asShortBuffer();
      sb.put(sSamples);

      mediaCodec.queueInputBuffer(inputIndex,
        byteBufferOffset, inputSize, presentationTimeUs, 0);
      inBytes += inputSize;
      totalInputSize -= inputSize;
    }
  }

  private class AudioWorker implements Runnable {

    private boolean probed = false;

    @Override
    public void run() {
      MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
      try {
        Logger.d(TAG, "AudioWorker: started");

        while (running) {

          boolean processed = true;

          // A zero timeout makes this a non-blocking poll; the loop sleeps 10 ms only when no
          // output was ready.
          int outputIndex =
            mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
          if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // Thread is going to sleep when no data is
            // available.
            processed = false;
          } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // After this signal the codec's output array has changed, so later indices must be
            // looked up in the fresh one.
            outputBuffers = mediaCodec.getOutputBuffers();
          } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // should happen before receiving buffers,
            // and should only happen once
            Logger.d(TAG,
              "output format changed for audio");
          } else if (outputIndex < 0) {
            // let's ignore it
            Logger.d(
              TAG,
              String.format(
                "unexpected result for audio: %d",
                outputIndex));
          } else {
            // Narrows the buffer to the encoded bytes, offset to offset+size, so remaining() below
            // is exactly the packet length.
            outputBuffers[outputIndex]
              .position(bufferInfo.offset);
            outputBuffers[outputIndex].limit(bufferInfo.offset
              + bufferInfo.size);

            if (probed == false) {
              probed = true;
              // Probe data carries a fixed 128000 rather than the configured bitrate.
              FfmpegNdk.setAudioProbeData(outputBuffers[outputIndex],
                bufferInfo.offset, bufferInfo.size,
                128000);
              if (streamer != null) {
                streamer.onAudioPacket();
              }
            } else if (streamer != null && streamer.isStreaming2() &&
              (streamer.isAudioOnly() || streamer.hasVideoPacket())) {
              // Microseconds become milliseconds, e.g. 1500000 gives 1500.
              timestamp.set(bufferInfo.presentationTimeUs / 1000);
              FfmpegNdk.enqueuePacket(outputBuffers[outputIndex], outputBuffers[outputIndex].remaining(), 1, 0, timestamp.get());
              frameCount++;
            } else {
              // Buffers arriving before streaming starts, or before video has started outside
              // audio-only mode, are dropped rather than held.
              Logger.d(TAG, "video frame was not ready, skip it: " +
                bufferInfo.presentationTimeUs / 1000);
            }
            // Every real output buffer goes back to the codec whichever branch handled it, or the
            // codec would run out of output slots.
            mediaCodec.releaseOutputBuffer(outputIndex, false);
          }
          // wait for MediaCodec encoder is ready to
          // encode
          if (!processed) {
            try {
              Thread.sleep(10);
            } catch (InterruptedException e) {
              Logger.e(TAG,
                "mediaCodecWorker interrupted ! ", e);
              // An interrupt during the idle sleep ends the worker even if running is still true.
              break;
            }
          }
        }
      } catch (IllegalStateException e) {
        // A codec state error or buffer underflow ends the worker with running possibly still
        // true; the finally block logs the stop in every case.
        Logger.e(TAG, "failure during buffer reading !", e);
      } catch (BufferUnderflowException bue) {
        Logger.e(TAG, "buffer underflow while reading !", bue);
      } finally {
        Logger.d(TAG, "AudioWorker: stopped");
      }

      Logger.i(TAG, "AudioWorker has finished");
    }

  }
}
