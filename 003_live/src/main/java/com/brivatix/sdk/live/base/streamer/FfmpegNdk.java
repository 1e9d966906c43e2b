package com.brivatix.sdk.live.base.streamer;

import com.brivatix.sdk.core.util.Logger;

import java.nio.ByteBuffer;

/**
 * JNI bindings for the native streaming and image code. Every method except initOnce is native and
 * resolves only if the static block below loaded both libraries.
 */
public class FfmpegNdk {

    private final static String LOG_TAG = "FFMPEG_NDK_JAVA";

    /**
     * Read and written only inside initOnce, under the class lock.
     */
    private static boolean initialized = false;

    static {
        Logger.d(LOG_TAG, String.format("loading ffmpegndk library"));
        try {
            // ijkffmpeg is loaded first so it is already in the process when ffmpegndk loads.
            System.loadLibrary("ijkffmpeg");
            System.loadLibrary("ffmpegndk");
        }catch (Exception e){
            e.printStackTrace();
            Logger.d(LOG_TAG, String.format("failed loading ffmpegndk: %s", e));
        }
    }

    public static native void init(int screenWidth, int screenHeight);
    /**
     * Synchronized so that concurrent callers run native init at most once. Later calls ignore
     * their screen size. The flag is set only after init returns, so if init throws, the next call
     * tries again.
     */
    public static synchronized void initOnce(int screenWidth, int screenHeight) {
        if (!initialized) {
            init(screenWidth, screenHeight);
            initialized = true;
        }
    }

    /**
     * The same streamerIndex is passed to incTimeout, so both calls address the same native
     * streamer slot.
     */
    public static native int startStreaming(String streamKey, int bitRate, String stream, int streamerIndex);
    public static native void releaseData();
    public static native int incTimeout(int streamerIndex);
    public static native int scaleAndRotateFrame(byte[] input, int W, int H, int rotation,
        byte[] output, int crop_x, int crop_y, int crop_w, int crop_h, long backgroundPtr);

    public static native int CameraFMTtoI420(byte[] src, int srcwh, int srcw, int srch, byte[] out, int outwh, int outw, int outh, int fmt);

    public static native void NV21TOYUV(byte[] nv21, byte[] byte_y, int w, int h);

    public static native void NV21TOYUV420(byte[] nv21, byte[] byte_y, byte[] byte_u, byte[] byte_v, int w, int h);

    public static native void NV21ToI420Rotate(byte[] byte_y, byte[] input, int w, int h, int rotation);
    public static native void NV21Transform(byte[] nv21, byte[] output, int y_w, int y_h, int rs);
    public static native void YUV420Scale(byte[] in, int in_w, int in_h, byte[] out, int out_w, int out_h, int filter);
    public static native void YUV420Mirror(byte[] src, byte[] dst, byte[] dstU, byte[] dstV, int w, int h);
    public static native void GLPixelToArgb(int[] src, int[] argb, int len, int rotate);

    public static native int initH264Encoder(int width, int height, int fps, int entropy_coding_mode, int rate_control);

    public static native boolean writeHeaders(int streamIndex, int videoWidth, int videoHeight, int sampleRate);
    public static native boolean haveDataPackets();

    public static native int deque();
    public static native void changeDropLimit(int time);
    /**
     * The ByteBuffer variant carries only a dts. The byte[] variant below takes both dts and pts.
     */
    public static native void enqueuePacket(ByteBuffer temp, int bufferSize, int dataType, int frameType, long dts);
    public static native void enqueuePacketRawBuffer(byte[] temp, int bufferSize, int dataType, int frameType, long dts, long pts);
    public static native void flushPacketQueue();

    public static native void setAudioProbeData(ByteBuffer temp, int bufferSize, int channel, int sample_rate);
    public static native void setVideoProbeData(ByteBuffer temp, int bufferSize, int naluLength, int w, int h, int fps);
    /**
     * Same as setVideoProbeData but takes a Java array instead of a ByteBuffer.
     */
    public static native void setVideoProbeDataRawBuffer(byte[] temp, int bufferSize, int naluLength, int w, int h, int fps);
    public static native void setSpsForMediaCodec(byte[] temp, int len);
    public static native void setPpsForMediaCodec(byte[] temp, int len);
    public static native int getSPSandPPS(byte[] temp);
    public static native int updateVideoBitrate(int bitrate, int maxframe);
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
    public static native int initAudioPlayer(String filePath, int streamIndex);
    public static native int getAudioBuf(short[] buf, int nshort);
    public static native int getAudioSamplerate();
    public static native void closeAudioFile();

}
