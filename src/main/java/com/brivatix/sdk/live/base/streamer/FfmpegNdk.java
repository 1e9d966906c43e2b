/*
 * Static bindings to the native streaming library: setup, conversions between camera formats and
 * I420, a queue of encoded audio and video packets, send statistics, and a reader for a music
 * file. The static block runs once, when the class is first used, and a load failure there is only
 * logged. The only Java-side state is wasInitialized, which initOnce uses to call init a single
 * time per process.
 */
package com.brivatix.sdk.live.base.streamer;

import com.brivatix.sdk.core.util.Logger;

import java.nio.ByteBuffer;

/**
 * Java bindings to the native streaming and conversion library; every native method needs the
 * libraries loaded by the static block.
 */
public class FfmpegNdk {
    private static final String TAG = "FFMPEG_NDK_JAVA";

    static {
        // String.format with no arguments returns the text unchanged.
        Logger.d(TAG, String.format("loading ffmpegndk library"));
        try {
            // ijkffmpeg is loaded before ffmpegndk.
            System.loadLibrary("ijkffmpeg");
            // ffmpegndk loads second, after its dependency.
            System.loadLibrary("ffmpegndk");
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
            Logger.d(TAG, String.format("failed loading ffmpegndk: %s", e));
        }
    }

    /**
     * Guarded by the class lock through initOnce.
     */
    private static boolean wasInitialized = false;

    /**
     * Called directly, this runs native setup every time; initOnce wraps it to run once.
     */
    public static native void init(int width, int height);

    /**
     * Runs init at most once per process; later calls ignore their width and height.
     */
    public static synchronized void initOnce(int width, int height) {
        // The check and the set both happen under the class lock, so two threads calling together
        // cannot both run init. Example: initOnce(1280, 720) followed by initOnce(640, 360) leaves
        // native setup at 1280x720.
        if (!wasInitialized) {
            init(width, height);
            // The flag is set only after init returns. If init throws, the flag stays false and
            // the next initOnce tries again.
            wasInitialized = true;
        }
    }

    /**
     * Returns the native status code for the connection attempt.
     */
    public static native int startStreaming(String url, int transport, String extraOption, int transSleepMs);

    public static native void releaseData();

    public static native int incTimeout(int timeout);

    public static native int scaleAndRotateFrame(byte[] src, int srcwidth,
                                                 int srcheight, int srcstride, byte[] dst, int dstwidth, int dstheight,
                                                 int orientation, int format, long pts);

    public static native int CameraFMTtoI420(byte[] src, int srcwidth,
                                             int srcheight, int srcstride, byte[] dst, int dstwidth, int dstheight,
                                             int format, int orientation);

    public static native void NV21TOYUV(byte[] yuv420sp, byte[] y, int width, int height);

    public static native void NV21TOYUV420(byte[] y, byte[] uv, byte[] yout, byte[] uvout, int width, int height);

    public static native void NV21ToI420Rotate(byte[] nv21_data, byte[] i420_data, int frameWidth, int frameHeight, int rotate);

    public static native void NV21Transform(byte[] i420Src, byte[] i420Dst, int videoEncodeWidth, int videoEncodeHeight, int mode);

    public static native void YUV420Scale(byte[] I420Data, int dw, int dh, byte[] I420Data_out, int outw, int outh, int mode);

    public static native void YUV420Mirror(byte[] src_y, byte[] src_uv, byte[] dst_y, byte[] dst_uv, int w, int h);

    public static native void GLPixelToArgb(int[] src, int[] dst, int w, int h);

    public static native int initH264Encoder(int width, int height,
                                             int videoCodecBitrate, int fps, int gop);

    public static native boolean writeHeaders(int friendlyId, int pathId, int videoQuality, int audioQuality);

    public static native boolean haveDataPackets();

    public static native int deque();

    public static native void changeDropLimit(int limit);

    /**
     * packetSize is the count of bytes to read from packet.
     */
    public static native void enqueuePacket(ByteBuffer packet, int packetSize, int packetFlags, int packetSourceType, long dict);

    /**
     * Same as enqueuePacket but reads from a byte array starting at offset.
     */
    public static native void enqueuePacketRawBuffer(byte[] packet, int size, int packetFlags, int packetSourceType, long dict, long offset);

    public static native void flushPacketQueue();

    public static native void setAudioProbeData(ByteBuffer probedata, int probeSize, int aaccsr, int aacch);

    public static native void setVideoProbeData(ByteBuffer probedata, int probeSize, int videow, int videoh, int fps, int format);

    public static native void setVideoProbeDataRawBuffer(byte[] probedata, int probeSize, int videow, int videoh, int fps, int format);

    public static native void setSpsForMediaCodec(byte[] sps, int length);

    public static native void setPpsForMediaCodec(byte[] pps, int length);

    public static native int getSPSandPPS(byte[] buffer);

    public static native int updateVideoBitrate(int bitrate, int spsUpdated);

    public static native int queueSize();

    public static native long sentSize();

    public static native long needSendBytes();

    public static native long getAVPtsDelta();

    public static native int[] getAudioBufferUse();

    public static native int[] getVideoBufferUse();

    public static native double getSendRate();

    public static native int getConnectStatus();

    public static native int getVideoBufferLength();

    public static native long getVideoSentLength();

    public static native long getVideoFrameDuration();

    public static native int getTraffic();

    public static native int initAudioPlayer(String musicPath, int chander);

    public static native int getAudioBuf(short[] buff, int readNum);

    public static native int getAudioSamplerate();

    public static native void closeAudioFile();
}
