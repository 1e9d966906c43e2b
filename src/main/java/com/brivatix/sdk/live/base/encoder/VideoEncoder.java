/*
 * Turns raw camera frames into H.264 packets through FfmpegNdk's software encoder and enqueues
 * them for the RTMP streamer. setEncodeResolution must come before start, because start
 * initialises the native encoder at videoWidth × videoHeight, and frames are written into
 * processedBuf. On the first frame after each start, the SPS/PPS are fetched and sent as probe
 * data. Each frame is then scaled and rotated by native code into an encoded packet, flagged as a
 * key frame or not, and enqueued with a duration taken from the previous PTS.
 */
package com.brivatix.sdk.live.base.encoder;

import android.media.MediaCodec;

import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.streamer.FfmpegNdk;
import com.brivatix.sdk.live.base.streamer.RtmpStreamer;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class VideoEncoder {
    private static final String TAG = VideoEncoder.class.getSimpleName();

    protected static final int USE_FRONT_CAMERA = 0;
    protected static final int USE_RARE_CAMERA = 1;

    protected int videoWidth;         //encode: video width
    protected int videoHeight;        //encode: video height

    protected int frontImageWidth;    //raw: image from camera width[front camera]
    protected int frontImageHeight;   //raw: image from camera height[front camera]

    protected int rareImageWidth;     //raw: image from camera width[rare camera]
    protected int rareImageHeight;    //raw: image from camera height[rare camera]

    protected int keyframeInterval;

    protected int bitrate;
    protected int frameRate;

    protected int pixFmt;

    /**
     * Set by changeBitrate; stop() also uses it as a monitor to wake a thread waiting on it.
     */
    protected final AtomicBoolean changeBitRate = new AtomicBoolean(false);

    protected int newBitRate;

    protected volatile boolean running;

    protected ByteBuffer[] videoOutputs;

    /**
     * Receives the encoded output of scaleAndRotateFrame; it is sized in setEncodeResolution and
     * set to null by joinVideoWorker.
     */
    protected byte[] processedBuf;

    /**
     * SPSandPSPBufSize holds the byte count that getSPSandPPS returned into this buffer.
     */
    private byte[] SPSandPPSBuf;
    private int SPSandPSPBufSize;
    private boolean hadFirstPacket = false;
    private boolean hadSendSPSandPPS = false;

    protected long videoPacketCount = 0;

    /**
     * PTS of the last enqueued frame, which the next frame's duration is measured from.
     */
    protected AtomicLong latestPts = new AtomicLong(0);

    protected RtmpStreamer streamer = null;

    protected MediaCodec videoEncoder;

    public VideoEncoder(RtmpStreamer streamer, int rareImageWidth, int rareImageHeight, int frontImageWidth, int frontImageHeight, int frameRate, int rate, int keyframeInterval) {
        this.streamer = streamer;

        this.rareImageWidth = rareImageWidth;
        this.rareImageHeight = rareImageHeight;

        this.frontImageWidth = frontImageWidth;
        this.frontImageHeight = frontImageHeight;

        this.frameRate = frameRate;

        this.bitrate = rate;
        this.keyframeInterval = keyframeInterval;

        setLatestPts(0);
    }

    public long getLatestPts() {
        return latestPts.get();
    }

    public void setLatestPts(long pts) {
        latestPts.set(pts);
    }

    /**
     * Both buffers get the YUV 4:2:0 frame size, so 1280×720 gives 1382400 bytes. It must run
     * again after joinVideoWorker before frames are added.
     */
    public void setEncodeResolution(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;

        this.processedBuf = new byte[videoWidth * videoHeight * 3/2];
        this.SPSandPPSBuf = new byte[videoWidth * videoHeight * 3/2];
    }

    public MediaCodec getVideoEncoder() {
        return videoEncoder;
    }

    public long getVideoPacketCount() {
        return videoPacketCount;
    }

    /**
     * The new rate reaches the native encoder at once; fps is used only for that call and the log.
     */
    public void changeBitrate(int newRate, int fps) {
        newBitRate = newRate;
        changeBitRate.set(true);
        Logger.d(TAG, "Setting new bitrate" + newRate + ", fps = " + fps );
        FfmpegNdk.updateVideoBitrate(newRate, fps);
    }

    /**
     * A failed initVideoCodec is only logged, and running is still set to true.
     */
    public void start() {
        videoPacketCount = 0;
        // A restart, e.g. at a new resolution, sends the new encoder's SPS/PPS and probe.
        hadSendSPSandPPS = false;
        hadFirstPacket = false;
        initVideoCodec();
        running = true;
    }

    public void stop() {
        running = false;

        synchronized(changeBitRate) {
            changeBitRate.notify();
        }
    }

    /**
     * Joins no thread; it only drops the buffers.
     */
    public void joinVideoWorker() throws InterruptedException {
        if (null != processedBuf) {
            processedBuf = null;
        }

        if (null != SPSandPPSBuf) {
            SPSandPPSBuf = null;
        }
    }

    public void setFrontCameraResolution(int cameraWidth, int cameraHeight) {
        this.frontImageWidth = cameraWidth;
        this.frontImageHeight = cameraHeight;
    }

    public void setRareCameraResolution(int cameraWidth, int cameraHeight) {
        this.rareImageWidth = cameraWidth;
        this.rareImageHeight = cameraHeight;
    }

    //note: encoder is set up through FfmpegNdk here
    protected void initVideoCodec() {
        // A negative return means native setup failed.
        int ret = FfmpegNdk.initH264Encoder(videoWidth, videoHeight, bitrate, frameRate, keyframeInterval);
        if (ret < 0) {
            Logger.d(TAG, "Init encoder failed");
        }
    }

    public void setPixFmt(int pix_fmt) {
        pixFmt = pix_fmt;
    }

    private void encodeFromSoftware(byte[] data, long pts, boolean useFrontCamera) throws InterruptedException {
        int i = 0;
        boolean bFirst = false;
        // Waits at most about 600 ms for start(); otherwise the frame is dropped.
        while (! running) {
            Thread.sleep(100);
            if (++i > 5) return;
        }

        //start: save sps / pps
        if (!hadSendSPSandPPS) {
            // Fetched once per start.
            SPSandPSPBufSize = FfmpegNdk.getSPSandPPS(SPSandPPSBuf);
            hadSendSPSandPPS = true;
        }

        // bFirst marks the call that sends the probe, and that call's frame gets a fixed duration
        // of 66.
        if (! hadFirstPacket) {
            bFirst = true;
            hadFirstPacket = true;
            FfmpegNdk.setVideoProbeDataRawBuffer(SPSandPPSBuf, 0, SPSandPSPBufSize, bitrate, videoWidth, videoHeight);
            if (streamer != null) {
                streamer.hadFirstVideoPacket();
            }
        }

        if (null != data) {
            int formmat_ret;
            int srcPixFmt = 0;
            // Values 0 and 1 pass through, and any other pixFmt maps to 2.
            if (pixFmt == 0) {
                srcPixFmt = 0;
            } else if (pixFmt == 1) {
                srcPixFmt = 1;
            } else {
                srcPixFmt = 2;
            }

            int imageWidth = useFrontCamera ? frontImageWidth : rareImageWidth;
            int imageHeight = useFrontCamera ? frontImageHeight : rareImageHeight;
            int cameraFlag = useFrontCamera ? USE_FRONT_CAMERA : USE_RARE_CAMERA;
            // A positive result is the byte length of the packet in processedBuf; 0 or less drops
            // the frame.
            formmat_ret = FfmpegNdk.scaleAndRotateFrame(data, imageWidth, imageHeight, srcPixFmt,
                    processedBuf, videoWidth, videoHeight, 0, cameraFlag, pts);
            if (formmat_ret <= 0) {
                Logger.e(TAG, "raw video data resize failed");
                return;
            }

            //check frame type: NAL header byte after the start code
            int isKeyFrame = 0;
            // Byte 4 follows a 4-byte start code, and 0x65 is the H.264 NAL header of an IDR
            // slice.
            if ((0xff & processedBuf[4]) == 0x65) {
                isKeyFrame = 1;
            }
            // While streaming is disallowed, frames are not enqueued and latestPts stays put, so
            // the next duration spans the gap.
            if (streamer != null && streamer.isAllowStreaming()) {
                long oldpts = latestPts.get();
                long frameDuration = 0;
                if (bFirst) {
                    frameDuration = 66;
                    bFirst = false;
                } else {
                    // With a previous PTS of 1000 and a current one of 1033, the duration is 33.
                    frameDuration = pts - oldpts;
                }

                setLatestPts(pts);
                FfmpegNdk.enqueuePacketRawBuffer(processedBuf, formmat_ret, 0, isKeyFrame, pts, frameDuration);
                ++videoPacketCount;
            }
        }
    }

    /**
     * Only input, pts and useCamera are used, and every frame takes the software path.
     */
    public void addVideoFrame(byte[] input, long pts, boolean useCamera, boolean freedomRotate, boolean isRawData) throws InterruptedException {
        encodeFromSoftware(input, pts, useCamera);
    }
}
