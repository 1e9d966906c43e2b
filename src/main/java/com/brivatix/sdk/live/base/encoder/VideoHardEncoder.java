/*
 * Encodes camera frames to H.264 with the platform MediaCodec instead of the native encoder
 * VideoEncoder uses, while reusing its start, stop and resolution plumbing. The caller's thread
 * converts each frame into scaledFrame through FfmpegNdk and queues it as one input buffer. A
 * separate VideoWorker thread drains encoded output, hands SPS/PPS to FfmpegNdk and enqueues every
 * other packet with a millisecond timestamp and duration. The expected order is
 * setEncodeResolution, configureEncoder, start, then addVideoFrame calls, and finally stop before
 * joinVideoWorker, because the join waits for the worker to leave its loop. A bitrate change is
 * only flagged; the next frame's thread restarts the codec once the worker has parked on
 * reconfigPending.
 */
package com.brivatix.sdk.live.base.encoder;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.streamer.FfmpegNdk;
import com.brivatix.sdk.live.base.streamer.RtmpStreamer;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class VideoHardEncoder extends VideoEncoder {

  public static final String TAG = VideoHardEncoder.class.getSimpleName();

  private Thread workerThread;

  private MediaFormat format;

  private int colorFormat;

  private boolean useSemiPlanar;

  private boolean useSurfaceInput = false;

  private MediaCodecInfo codecInfo;

  private byte[] spsBuffer;

  private byte[] ppsBuffer;

  private ByteBuffer[] inputBuffers;

  public VideoHardEncoder(RtmpStreamer streamer, int inputWidth, int inputHeight, int alternateWidth, int alternateHeight
    , int frameRate, int bitrateKbps, int iFrameInterval) {
    // super receives the input size as its rare camera fields and the alternate size as its front
    // ones, and the fields set below mirror them for the codec path.
    super(streamer, inputWidth, inputHeight, alternateWidth, alternateHeight, frameRate, bitrateKbps, iFrameInterval);
    this.inputWidth = inputWidth;
    this.inputHeight = inputHeight;
    this.alternateWidth = alternateWidth;
    this.alternateHeight = alternateHeight;
    this.bitrateKbps = bitrateKbps;
    this.iFrameInterval = iFrameInterval;
    // MIME is a static constant, so it is already set here even though it is declared at the end.
    // codecInfo is looked up once and read later by configureEncoder.
    codecInfo = selectCodec(MIME);
    setTimestamp(0);
  }

  // The state 003's BaseVideoEncoder kept, under its names; VideoEncoder's own fields stay
  // those of the software path.
  private final AtomicBoolean reconfigPending = new AtomicBoolean(false);
  private final AtomicLong lastTimestamp = new AtomicLong(0);
  private int width;
  private int height;
  private int bitrateKbps;
  private int iFrameInterval;
  private int rotation;
  private int inputWidth;
  private int inputHeight;
  private int alternateWidth;
  private int alternateHeight;
  private MediaCodec mediaCodec;
  private byte[] scaledFrame;
  private int targetBitrate;
  private volatile boolean encoding;
  private boolean workerParked;
  private ByteBuffer[] outputBuffers;
  private long frameCount;

  private void setTimestamp(long timestamp) {
    lastTimestamp.set(timestamp);
  }

  @Override
  public void setEncodeResolution(int width, int height) {
    super.setEncodeResolution(width, height);
    this.width = width;
    this.height = height;
    // scaledFrame holds one YUV 4:2:0 frame, e.g. 1280x720 gives 1382400 bytes, and its full
    // length is what encodeAndQueue submits per frame. This must run before configureEncoder,
    // which builds the format from width and height.
    this.scaledFrame = new byte[width * height * 3 / 2];
  }

  @Override
  public void setFrontCameraResolution(int cameraWidth, int cameraHeight) {
    super.setFrontCameraResolution(cameraWidth, cameraHeight);
    // The front camera is the alternate input, picked in encodeAndQueue when isFront is true.
    alternateWidth = cameraWidth;
    alternateHeight = cameraHeight;
  }

  @Override
  public void setRareCameraResolution(int cameraWidth, int cameraHeight) {
    super.setRareCameraResolution(cameraWidth, cameraHeight);
    inputWidth = cameraWidth;
    inputHeight = cameraHeight;
  }

  @Override
  public void changeBitrate(int newRate, int fps) {
    // Unlike the parent, FfmpegNdk's bitrate is not updated here, and fps is not used.
    updateBitrate(newRate, fps);
  }

  /** VideoEncoder.start() sets the codec up here: MediaCodec instead of the native encoder. */
  @Override
  protected void initVideoCodec() {
    // Runs inside VideoEncoder.start() before running is set and before the worker thread is
    // created, so the codec is already started when the worker first dequeues output.
    frameCount = 0;
    initEncoder();
    encoding = true;
  }

  @Override
  public void stop() {
    super.stop();
    // Clearing encoding ends the worker loop and makes a waiting input loop in encodeAndQueue
    // return; the notify below wakes a worker parked for reconfiguration so it can see the flag.
    encoding = false;
    synchronized (reconfigPending) {
      reconfigPending.notify();
    }
  }

  @Override
  public void joinVideoWorker() throws InterruptedException {
    // Blocks until the worker thread exits, so stop() must be called first.
    releaseBuffers();
  }

  /** freedomRotate asks for the camera frame to be rotated, isRawData for a frame only to scale. */
  @Override
  public void addVideoFrame(byte[] input, long pts, boolean useCamera, boolean freedomRotate,
                            boolean isRawData) throws InterruptedException {
    encode(input, pts, useCamera, freedomRotate, isRawData);
  }

  @Override
  public long getVideoPacketCount() {
    // Counts packets the worker actually enqueued, reset to zero by each start.
    return frameCount;
  }

  @Override
  public long getLatestPts() {
    // In milliseconds, taken from the presentation time of the last enqueued packet.
    return lastTimestamp.get();
  }

  public void setUseSurfaceInput(boolean useSurfaceInput) {
    this.useSurfaceInput = useSurfaceInput;
  }

  public void updateBitrate(int bitrate, int fps) {
    // targetBitrate is in kbps and is multiplied by 1000 in reconfigure(). Nothing changes until
    // the next encodeAndQueue call sees the flag.
    targetBitrate = bitrate;
    reconfigPending.set(true);
  }

  @Override
  public void start() {
    super.start();
    // A new worker, and so a new probed flag, is created on each start.
    workerThread = new Thread(new VideoWorker(), "MCS: video");
    workerThread.start();
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void configureEncoder() {
    try {
      // If creation fails, mediaCodec stays null and the method returns early below;
      // configureEncoder must succeed before start(), since initEncoder calls start on this codec.
      mediaCodec = MediaCodec.createEncoderByType(MIME);
    } catch (IOException e) {
      Logger.e(TAG, "Create encoder failed !", e);
    }

    if (mediaCodec == null) {
      return;
    }
    // The YUV layout is chosen even with surface input, and useSemiPlanar is passed to the
    // FfmpegNdk conversions as 1 for semi-planar and 0 for planar.
    colorFormat = selectYuvFormat(codecInfo, MIME);
    if (-1 == colorFormat) {
      Logger.e(TAG, "Unsupported mediaCodec ColorFormat!!");
      return;
    }
    useSemiPlanar = isSemiPlanar(colorFormat);

    format = MediaFormat.createVideoFormat(MIME, width, height);
    // bitrateKbps comes from the constructor, e.g. 800 gives 800000 bits per second.
    // setUseSurfaceInput must be called before this method to take effect.
    format.setInteger(MediaFormat.KEY_BIT_RATE, 1000 * bitrateKbps);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
    if (useSurfaceInput) {
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    } else {
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
    }
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

    mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
  }

  public void releaseBuffers() throws InterruptedException {
    // workerThread is only set by start(); the join returns once stop() has cleared encoding and
    // the worker loop has ended.
    if (workerThread.isAlive()) {
      workerThread.join();
    }
    // On success mediaCodec becomes null, so configureEncoder must run again before a later
    // start().
    releaseCodec();

    super.joinVideoWorker();
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  protected void initEncoder() {
    mediaCodec.start();
    // These arrays are indexed by the indices the dequeue calls return and must be fetched again
    // whenever the codec restarts, as reconfigure() does.
    inputBuffers = mediaCodec.getInputBuffers();
    outputBuffers = mediaCodec.getOutputBuffers();
  }

  public void encode(byte[] data, long timestamp, boolean isFront, boolean swapColor, boolean scaleOnly)
    throws InterruptedException {
    encodeAndQueue(data, timestamp, isFront, swapColor, scaleOnly);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void encodeAndQueue(byte[] data, long timestamp, boolean isFront, boolean swapColor, boolean scaleOnly)
    throws InterruptedException {

    int wait = 0;
    // Reconfiguration runs on the caller's thread before the encoding wait, so a pending bitrate
    // change applies before this frame is queued.
    if (reconfigPending.get()) {
      reconfigure();
    }
    // The same bounded wait as the software path: after the sixth 100 ms sleep the frame is
    // dropped.
    while (!encoding) {
      Thread.sleep(100);
      if (++wait > 5) {
        return;
      }
    }

    // A null frame only drives the pending reconfiguration and the wait above; nothing is queued.
    if (data != null) {
      int inW = isFront ? alternateWidth : inputWidth;
      int inH = isFront ? alternateHeight : inputHeight;

      if (scaleOnly) {
        FfmpegNdk.YUV420Scale(data, inH, inW, scaledFrame, width, height, useSemiPlanar ? 1 : 0);
      } else {
        // When swapColor is set, front frames pass 270 and rear frames 90 as the last argument;
        // otherwise 0 is passed.
        int cameraFormat = 0;
        if (swapColor) {
          cameraFormat = isFront ? 270 : 90;
        }

        // Only a negative result drops the frame; unlike the software path, zero continues.
        if (FfmpegNdk.CameraFMTtoI420(data, inW, inH, rotation, scaledFrame, width, height, useSemiPlanar ? 1 : 0,
            cameraFormat) < 0) {
          Logger.d(TAG, "raw video data resize failed");
          return;
        }
      }

      // The loop below submits at most one buffer per frame: either the whole frame fits and
      // remaining drops to zero, or the frame is dropped.
      int remaining = scaledFrame.length;

      int byteBufferOffset = 0;
      int inputSize = 0;
      int inputIndex = 0;
      while (encoding && remaining > 0) {
        // Each try waits up to 1000 microseconds inside the codec, then 100 ms here, until a
        // buffer frees up or encoding is cleared.
        while (0 > (inputIndex = mediaCodec.dequeueInputBuffer(1000))) {
          if (!encoding) {
            return;
          }
          Thread.sleep(100);
        }

        // clear() resets position to zero, so the offset passed to queueInputBuffer is 0 and the
        // frame is written from the buffer start.
        inputBuffers[inputIndex].clear();
        byteBufferOffset = inputBuffers[inputIndex].position();
        inputSize = Math.min(inputBuffers[inputIndex].remaining(), remaining);

        if (inputSize < remaining) {
          // The dequeued buffer is handed back empty, with size and time 0, so the codec gets it
          // back for reuse.
          mediaCodec.queueInputBuffer(inputIndex, byteBufferOffset, 0, 0, 0);
          Thread.sleep(10);
          // No input buffer can hold the whole frame, so it is dropped.
          return;
        } else {
          inputBuffers[inputIndex].put(scaledFrame, 0, scaledFrame.length);
          // timestamp becomes presentationTimeUs, and the worker later divides it by 1000, so
          // 1033000 reaches FfmpegNdk as 1033.
          mediaCodec.queueInputBuffer(inputIndex, byteBufferOffset, inputSize, timestamp, 0);
          remaining -= inputSize;
        }
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void reconfigure() throws InterruptedException {
    // The codec is stopped only once the worker has parked outside it.
    synchronized (reconfigPending) {
      // Waits in 100 ms steps until the worker sets workerParked, or encoding is cleared, or the
      // worker has ended, so the codec is not stopped while the worker is dequeuing from it.
      while (encoding && !workerParked && workerThread.isAlive()) {
        reconfigPending.wait(100);
      }
    }
    // Only the bitrate changes; the rest of the format built in configureEncoder is reused, so
    // configureEncoder must have run.
    format.setInteger(MediaFormat.KEY_BIT_RATE, targetBitrate * 1000);
    mediaCodec.flush();
    mediaCodec.stop();
    // After stop() the codec has to be configured and started again, and the old buffer arrays no
    // longer apply.
    mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    mediaCodec.start();
    inputBuffers = mediaCodec.getInputBuffers();
    outputBuffers = mediaCodec.getOutputBuffers();
    synchronized (this.reconfigPending) {
      // Clearing the flag under the same lock before notifying lets the parked worker's wait loop
      // exit.
      reconfigPending.set(false);
      reconfigPending.notify();
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void releaseCodec() {
    if (mediaCodec != null) {
      try {
        // If any step throws, the error is logged and mediaCodec keeps its reference.
        mediaCodec.flush();
        mediaCodec.stop();
        mediaCodec.release();
        mediaCodec = null;
      } catch (Exception err) {
        Logger.e(TAG, "release video media codec error: " + err.getMessage());
      }
    }
  }

  private class VideoWorker implements Runnable {

    /**
     * Held per worker, so hadFirstVideoPacket is reported once per start, on the first output
     * buffer that is not codec config.
     */
    private boolean probed = false;

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void run() {
      Thread.currentThread().setName("VideoWorker");
      try {
        Logger.d(TAG, "VideoWorker: started " + Thread.currentThread().getName());
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        boolean newProbe = false;
        while (encoding) {
          boolean processed = false;
          // Checked first without the lock; parking sets workerParked and notifies, so
          // reconfigure(), waiting on the same monitor, can go on.
          if (reconfigPending.get()) {
            synchronized (reconfigPending) {
              // Parked off the codec while reconfigure() restarts it; stop() wakes it too.
              workerParked = true;
              reconfigPending.notify();
              while (reconfigPending.get() && encoding) {
                try {
                  reconfigPending.wait();
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
              }
              workerParked = false;
            }
          }
          // A zero timeout polls without blocking; only INFO_TRY_AGAIN_LATER leaves processed
          // false and leads to the 10 ms sleep below.
          int outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
          if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // Thread is going to sleep when no data is available.
          } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            processed = true;
            // The array is replaced because the indices now refer to a new set of buffers.
            outputBuffers = mediaCodec.getOutputBuffers();
          } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            processed = true;
            // should happen before receiving buffers, and should only happen once
            Logger.d(TAG, "output format changed for video " + Thread.currentThread().getName());
          } else if (outputIndex < 0) {
            processed = true;
            // let's ignore it
            Logger.d(TAG, "unexpected result for video: " + Thread.currentThread().getName() + " " + outputIndex);
          } else {
            processed = true;
            // Narrowing position and limit to the valid region makes get(outData) copy exactly
            // bufferInfo.size bytes, which has to happen before releaseOutputBuffer returns the
            // buffer to the codec.
            outputBuffers[outputIndex].position(bufferInfo.offset);
            outputBuffers[outputIndex].limit(bufferInfo.offset + bufferInfo.size);

            ByteBuffer bb = outputBuffers[outputIndex];

            byte[] outData = new byte[bufferInfo.size];
            bb.get(outData);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
              // pass it to ffmpeg
              bb = ByteBuffer.wrap(outData);
              // The config buffer is read as start code, SPS, start code, PPS; getInt consumes the
              // first four bytes, and only a log records whether they were 0x00000001.
              if (bb.getInt() == 0x01) {
                Logger.d(TAG, "parsing sps/pps");
              } else {
                Logger.e(TAG, "something is amiss?");
              }

              int spsStart = 0;
              do {
                // Scans from byte 4 for the next 4-byte start code; if none is found, get() throws
                // BufferUnderflowException and the outer catch ends the worker.
                if (bb.get() == 0x0 && bb.get() == 0x0 && bb.get() == 0x0 && bb.get() == 0x01) {
                  break;
                }

              } while (true);

              // position is just past the second start code, so subtracting both 4-byte codes
              // gives the SPS size; e.g. a 22-byte buffer with a 10-byte SPS ends the scan at 18,
              // giving 10, and the PPS length 22 - 18 = 4.
              int spsLength = bb.position() - (8 + spsStart);
              spsBuffer = new byte[spsLength];
              System.arraycopy(outData, 4, spsBuffer, 0, spsBuffer.length);

              int ppsLength = outData.length - (4 + spsLength + 4);
              ppsBuffer = new byte[ppsLength];
              System.arraycopy(outData, 4 + spsLength + 4, ppsBuffer, 0, ppsBuffer.length);
              // Both are passed to FfmpegNdk without their start codes.
              FfmpegNdk.setSpsForMediaCodec(spsBuffer, spsLength);
              FfmpegNdk.setPpsForMediaCodec(ppsBuffer, ppsLength);
            } else {
              if (probed == false) {
                newProbe = true;
                probed = true;
                if (streamer != null) {
                  streamer.hadFirstVideoPacket();
                }
              }
              // newProbe stays true until a packet is actually enqueued, so the first sent packet
              // gets the fixed 66 duration even if streaming was blocked at first.
              if (streamer != null) {
                if (streamer.isAllowStreaming()) {

                  long timestampMilli = bufferInfo.presentationTimeUs / 1000;
                  long timeDiff = 0;
                  if (newProbe) {
                    timeDiff = 66;
                    newProbe = false;
                  } else {
                    // E.g. previous 1000 ms and current 1033 ms give 33; lastTimestamp only
                    // advances when a packet is sent.
                    timeDiff = timestampMilli - lastTimestamp.get();
                  }
                  setTimestamp(timestampMilli);
                  // The codec's flag bits go in the key-frame argument; MediaCodec marks key
                  // frames with the bit value 1.
                  FfmpegNdk.enqueuePacketRawBuffer(outData, outData.length, 0, bufferInfo.flags, timestampMilli,
                    timeDiff);
                  frameCount++;
                }
              }
            }
            // Reached for every real output buffer, sent or not, so the codec can reuse it.
            mediaCodec.releaseOutputBuffer(outputIndex, false);
          }
          // no output was available, wait before polling again
          if (!processed) {
            try {
              Thread.sleep(10);
            } catch (InterruptedException e) {
              Logger.w(TAG, "mediaCodecWorker interrupted: " + Thread.currentThread().getName(), e);
              break;
            }
          }
        }
      } catch (IllegalStateException e) {
        // An IllegalStateException, such as one from a codec stopped or released while the worker
        // uses it, ends the thread.
        Logger.w(TAG, "failure during buffer reading: " + Thread.currentThread().getName(), e);
      } catch (BufferUnderflowException bue) {
        Logger.w(TAG, "buffer underflow while reading: " + Thread.currentThread().getName(), bue);
      } finally {
        Logger.d(TAG, "VideoWorker: stopped " + Thread.currentThread().getName());
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private MediaCodecInfo selectCodec(String mimeType) {
    // Returns the first encoder that lists the MIME type, matched case-insensitively, or null if
    // none does.
    int numCodecs = MediaCodecList.getCodecCount();
    for (int i = 0; i < numCodecs; i++) {
      MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
      if (!codecInfo.isEncoder()) {
        continue;
      }
      String[] types = codecInfo.getSupportedTypes();
      for (int j = 0; j < types.length; j++) {
        if (types[j].equalsIgnoreCase(mimeType)) {
          return codecInfo;
        }
      }
    }
    return null;
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
    for (int i = 0; i < capabilities.colorFormats.length; i++) {
      int colorFormat = capabilities.colorFormats[i];
      if (isSupportedFormat(colorFormat)) {
        return colorFormat;
      }
    }
    return 0;
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private int selectYuvFormat(MediaCodecInfo codecInfo, String mimeType) {
    int result = -1;
    // Semi-planar is preferred when both are listed; -1 means neither, which configureEncoder
    // treats as unsupported. Since only these two values come back, isSemiPlanar never reaches its
    // default case on this path.
    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
    if (containsFormat(capabilities.colorFormats, COLOR_FormatYUV420SemiPlanar)) {
      result = COLOR_FormatYUV420SemiPlanar;
    }
    if (-1 == result && containsFormat(capabilities.colorFormats, COLOR_FormatYUV420Planar)) {
      result = COLOR_FormatYUV420Planar;
    }
    return result;
  }

  private boolean containsFormat(int[] colorFormats, int format) {
    for (int f : colorFormats) {
      if (f == format) {
        return true;
      }
    }
    return false;
  }

  private boolean isSupportedFormat(int colorFormat) {
    switch (colorFormat) {
      // these are the formats we know how to handle
      case COLOR_FormatYUV420Planar:
      case COLOR_FormatYUV420PackedPlanar:
      case COLOR_FormatYUV420SemiPlanar:
      case COLOR_FormatYUV420PackedSemiPlanar:
      case COLOR_TI_FormatYUV420PackedSemiPlanar:
        return true;
      default:
        return false;
    }
  }

  // Returns true if the specified color format is semi-planar YUV. Throws an
  // exception if the color format is not recognized (e.g. not YUV).
  private boolean isSemiPlanar(int colorFormat) {
    switch (colorFormat) {
      case COLOR_FormatYUV420Planar:
      case COLOR_FormatYUV420PackedPlanar:
        return false;
      case COLOR_FormatYUV420SemiPlanar:
      case COLOR_FormatYUV420PackedSemiPlanar:
      case COLOR_TI_FormatYUV420PackedSemiPlanar:
        return true;
      default:
        throw new RuntimeException("unknown format " + colorFormat);
    }
  }

  private static final String MIME = "video/avc";

}
