/*
 * Pushes camera frames through native scaling and rotation into the native H.264 layer and tracks
 * their timing. A caller sizes the output with allocateBuffers. Then start sets up the native
 * encoder for that size and raises the encoding flag. Each encode call scales one frame into
 * scaledFrame and, while the streamer reports streaming, enqueues it. The first encode call also
 * fetches SPS and PPS into scratchBuffer and registers them once as video probe data, notifying
 * the streamer. stop lowers the flag, and frames arriving while it stays low are dropped after a
 * short wait.
 */
package com.brivatix.sdk.live.base.encoder;

import android.media.MediaCodec;

import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.streamer.FfmpegNdk;
import com.brivatix.sdk.live.base.streamer.LiveStreamer;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class BaseVideoEncoder {

  private static final String TAG = BaseVideoEncoder.class.getSimpleName();

  protected static final int MODE_FIT = 0;

  protected static final int MODE_FILL = 1;

  /**
   * Set by updateBitrate, and also the monitor object that stop notifies.
   */
  protected final AtomicBoolean reconfigPending = new AtomicBoolean(false);

  protected LiveStreamer streamer = null;

  protected int width;

  protected int height;

  protected int frameRate;

  protected int bitrateKbps;

  protected int iFrameInterval;

  protected int rotation;

  protected int inputWidth;

  protected int inputHeight;

  protected int alternateWidth;

  protected int alternateHeight;

  protected MediaCodec mediaCodec;

  protected byte[] scaledFrame;

  protected int targetBitrate;

  /**
   * Read by the polling loop in encodeFrame; volatile so a change made by start or stop on another
   * thread is seen there.
   */
  protected volatile boolean encoding;

  /**
   * These are one-shot flags: start resets frameCount but neither flag, so a restarted encoder
   * keeps its first probe and SPS/PPS.
   */
  private boolean probed = false;

  private boolean formatReady = false;

  private int spsPpsLength;

  private byte[] scratchBuffer;

  protected ByteBuffer[] outputBuffers;

  protected long frameCount = 0;

  /**
   * Timestamp of the last enqueued frame; encodeFrame subtracts it from the next frame's timestamp
   * to get that packet's gap.
   */
  protected AtomicLong lastTimestamp = new AtomicLong(0);

  public BaseVideoEncoder(LiveStreamer streamer, int inputWidth, int inputHeight, int alternateWidth,
                          int alternateHeight, int frameRate, int bitrateKbps, int iFrameInterval) {
    this.streamer = streamer;
    this.inputWidth = inputWidth;
    this.inputHeight = inputHeight;
    this.alternateWidth = alternateWidth;
    this.alternateHeight = alternateHeight;
    this.frameRate = frameRate;
    this.bitrateKbps = bitrateKbps;
    this.iFrameInterval = iFrameInterval;
    setTimestamp(0);
  }

  public long getLastTimestamp() {
    return lastTimestamp.get();
  }

  public void setTimestamp(long timestamp) {
    lastTimestamp.set(timestamp);
  }

  public void allocateBuffers(int width, int height) {
    this.width = width;
    this.height = height;
    // Holds width*height*3/2 bytes, e.g. 640x480 gives 460800. This must run before start, whose
    // initEncoder reads width and height, and before any encode call uses the buffers.
    this.scaledFrame = new byte[this.width * this.height * 3 / 2];
    this.scratchBuffer = new byte[this.width * this.height * 3 / 2];
  }

  public MediaCodec getCodec() {
    return mediaCodec;
  }

  public long getFrameCount() {
    return frameCount;
  }

  public void updateBitrate(int bitrate, int fps) {
    // The new bitrate is only stored and flagged here; the native side is told directly through
    // updateVideoBitrate.
    targetBitrate = bitrate;
    reconfigPending.set(true);

    Logger.d(TAG, "Setting new bitrate" + bitrate + ", fps = " + fps);
    FfmpegNdk.updateVideoBitrate(bitrate, fps);
  }

  public void start() {
    frameCount = 0;
    // A native init failure is only logged, so encoding still becomes true even if initH264Encoder
    // returned a negative value.
    initEncoder();
    encoding = true;
  }

  public void stop() {
    encoding = false;
    // notify requires holding the monitor, or it throws IllegalMonitorStateException; it wakes one
    // thread waiting on reconfigPending.
    synchronized (reconfigPending) {
      reconfigPending.notify();
    }
  }

  public void releaseBuffers() throws InterruptedException {
    if (null != scaledFrame) {
      scaledFrame = null;
    }
    if (null != scratchBuffer) {
      scratchBuffer = null;
    }
  }

  public void setAlternateSize(int width, int height) {
    this.alternateWidth = width;
    this.alternateHeight = height;
  }

  public void setInputSize(int inputWidth, int inputHeight) {
    this.inputWidth = inputWidth;
    this.inputHeight = inputHeight;
  }

  protected void initEncoder() {
    if (FfmpegNdk.initH264Encoder(width, height, bitrateKbps, frameRate, iFrameInterval) < 0) {
      Logger.d(TAG, "Init encoder failed");
    }
  }

  public void setRotation(int rotation) {
    this.rotation = rotation;
  }

  private void encodeFrame(byte[] data, long timestamp, boolean isFront) throws InterruptedException {
    int wait = 0;
    // Polls every 100 ms while encoding is false and gives up after the sixth sleep, so a frame
    // waits about 600 ms at most before being dropped.
    while (false == encoding) {
      Thread.sleep(100);
      if (++wait > 5) {
        return;
      }
    }

    if (!formatReady) {
      // The native side writes SPS and PPS into scratchBuffer and returns their length, which the
      // probe call below passes on.
      spsPpsLength = FfmpegNdk.getSPSandPPS(scratchBuffer);
      formatReady = true;
    }

    int frameSize = 0;
    boolean newProbe = false;
    if (!probed) {
      newProbe = true;
      probed = true;
      FfmpegNdk.setVideoProbeDataRawBuffer(scratchBuffer, 0, spsPpsLength, bitrateKbps, width, height);
      if (streamer != null) {
        streamer.onVideoPacket();
      }
    }

    if (data != null) {
      int videoScaleMode;
      // Rotation 0 maps to MODE_FIT, 1 maps to MODE_FILL, and any other value maps to scale mode
      // 2.
      if (rotation == 0) {
        videoScaleMode = MODE_FIT;
      } else if (rotation == 1) {
        videoScaleMode = MODE_FILL;
      } else {
        videoScaleMode = 2;
      }

      // A front frame takes the alternate input size and flip 0; any other frame takes the input
      // size and flip 1.
      int inW = isFront ? alternateWidth : inputWidth;
      int inH = isFront ? alternateHeight : inputHeight;

      int flip = isFront ? 0 : 1;
      int result =
        FfmpegNdk.scaleAndRotateFrame(data, inW, inH, videoScaleMode, scaledFrame, width, height, 0, flip, timestamp);

      // A non-positive result drops the frame without touching the timestamp or the frame count.
      if (result > 0) {
        frameSize = result;
      } else {
        Logger.e(TAG, "raw video data resize failed");
        return;
      }

      // The frame counts as a key frame only when byte index 4 of the scaled output equals 0x65.
      boolean keyFrame = ((scaledFrame[4] & 0xFF) == 0x65);
      if (streamer != null) {
        if (streamer.isStreaming2()) {
          long timeDiff = 0;
          // The first frame after probing gets a fixed gap of 66. Later frames use the difference
          // from the last enqueued frame, e.g. 1033 after 1000 gives 33. Frames dropped while not
          // streaming leave lastTimestamp unchanged, so the next gap spans them.
          if (newProbe) {
            timeDiff = 66;
          } else {
            timeDiff = timestamp - lastTimestamp.get();
          }

          setTimestamp(timestamp);
          FfmpegNdk.enqueuePacketRawBuffer(scaledFrame, frameSize, 0, keyFrame ? 1 : 0, timestamp, timeDiff);
          frameCount++;
        }
      }
    }
  }

  public void encode(byte[] data, long timestamp, boolean isFront, boolean swapColor, boolean scaleOnly)
    throws InterruptedException {
    encodeFrame(data, timestamp, isFront);
  }
}
