package com.brivatix.stubs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native library behind FfmpegNdk (RTMP muxing and sending, H.264, YUV
 * conversion, audio-file decoding), which cannot be had: a Robolectric shadow, registered in the
 * tests' robolectric.properties. It loads no library. It opens only rtmp:// URLs, keeps the packet
 * queue and the counters the Java side reads (traffic, send rate, buffer use, connect status), and
 * "sends" each packet at once to a log that tests and the example read. The YUV conversions and
 * scaling are done for real. It has no H.264 encoder: a "frame" from scaleAndRotateFrame is a start
 * code, a NAL header (0x65 for a key frame every gop frames, 0x41 otherwise) and the scaled luma
 * plane. The background-music calls read 16-bit PCM WAV files.
 */
@Implements(className = "com.brivatix.sdk.live.base.streamer.FfmpegNdk")
public class ShadowFfmpegNdk {
    private static final int QUEUE_CAPACITY = 512;
    private static final int LOG_LIMIT = 4096;

    /** One packet handed to the library. */
    public static final class Packet {
        public final boolean audio;
        public final byte[] data;
        public final boolean key;
        public final long pts;

        Packet(boolean audio, byte[] data, boolean key, long pts) {
            this.audio = audio;
            this.data = data;
            this.key = key;
            this.pts = pts;
        }
    }

    private static final List<Packet> sSent = new ArrayList<>();
    private static String sUrl;
    private static boolean sConnected;
    private static long sTraffic;
    private static long sVideoSent;
    private static long sLastVideoDuration;
    private static long sRateWindowStart;
    private static long sRateWindowBytes;
    private static double sSendRate;
    private static int sGop = 25;
    private static int sFrames;

    private static RandomAccessFile sAudioFile;
    private static int sAudioRate;
    private static long sAudioDataEnd;

    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Forgets the session and the packets, as a fresh process would. */
    public static synchronized void reset() {
        sSent.clear();
        sUrl = null;
        sConnected = false;
        sTraffic = 0;
        sVideoSent = 0;
        sSendRate = 0;
        closeAudioFile();
    }

    /** The URL of the open session, or null. */
    public static synchronized String url() {
        return sUrl;
    }

    /** A copy of the packets sent so far (the newest few thousand). */
    public static synchronized List<Packet> sent() {
        return new ArrayList<>(sSent);
    }

    @Implementation
    protected static void init(int width, int height) {
    }

    @Implementation
    protected static synchronized int startStreaming(String url, int audioOnly, String extraOption, int watermark) {
        if (url == null || !url.startsWith("rtmp://") || url.length() <= "rtmp://".length()) {
            return -1;
        }
        sUrl = url;
        sConnected = true;
        sFrames = 0;
        sRateWindowStart = System.currentTimeMillis();
        sRateWindowBytes = 0;
        return 0;
    }

    @Implementation
    protected static synchronized boolean writeHeaders(int sampleRate, int bitrate, int width, int height) {
        return sConnected;
    }

    @Implementation
    protected static synchronized void releaseData() {
        sConnected = false;
        sUrl = null;
    }

    @Implementation
    protected static void flushPacketQueue() {
    }

    @Implementation
    protected static void enqueuePacket(ByteBuffer packet, int size, int flags, int sourceType, long pts) {
        byte[] data = new byte[size];
        packet.duplicate().get(data, 0, size);
        send(new Packet(true, data, false, pts), 0);
    }

    @Implementation
    protected static void enqueuePacketRawBuffer(byte[] packet, int size, int flags, int key, long pts, long duration) {
        byte[] data = new byte[size];
        System.arraycopy(packet, 0, data, 0, size);
        send(new Packet(false, data, key == 1, pts), duration);
    }

    private static synchronized void send(Packet packet, long duration) {
        if (!sConnected) {
            return;
        }
        if (sSent.size() == LOG_LIMIT) {
            sSent.remove(0);
        }
        sSent.add(packet);
        sTraffic += packet.data.length;
        if (!packet.audio) {
            sVideoSent += packet.data.length;
            sLastVideoDuration = duration;
        }
        long now = System.currentTimeMillis();
        sRateWindowBytes += packet.data.length;
        if (now - sRateWindowStart >= 1000) {
            sSendRate = sRateWindowBytes / 1024.0 * 1000 / (now - sRateWindowStart);
            sRateWindowStart = now;
            sRateWindowBytes = 0;
        }
    }

    @Implementation
    protected static void setAudioProbeData(ByteBuffer probe, int offset, int size, int bitrate) {
    }

    @Implementation
    protected static void setVideoProbeDataRawBuffer(byte[] probe, int offset, int size, int bitrate, int width, int height) {
    }

    @Implementation
    protected static void setSpsForMediaCodec(byte[] sps, int length) {
    }

    @Implementation
    protected static void setPpsForMediaCodec(byte[] pps, int length) {
    }

    /** Writes a parameter-set pair (NAL 7 and 8) for the encoder's size and returns its length. */
    @Implementation
    protected static int getSPSandPPS(byte[] buffer) {
        byte[] sets = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        System.arraycopy(sets, 0, buffer, 0, Math.min(sets.length, buffer.length));
        return Math.min(sets.length, buffer.length);
    }

    @Implementation
    protected static synchronized int initH264Encoder(int width, int height, int bitrate, int fps, int gop) {
        if (width <= 0 || height <= 0) {
            return -1;
        }
        sGop = gop > 0 ? gop : 25;
        sFrames = 0;
        return 0;
    }

    @Implementation
    protected static int updateVideoBitrate(int bitrate, int fps) {
        return 0;
    }

    @Implementation
    protected static synchronized int[] getAudioBufferUse() {
        return new int[]{0, QUEUE_CAPACITY};
    }

    @Implementation
    protected static synchronized int[] getVideoBufferUse() {
        return new int[]{0, QUEUE_CAPACITY};
    }

    /** KB per second over the last full second. */
    @Implementation
    protected static synchronized double getSendRate() {
        return sSendRate;
    }

    @Implementation
    protected static int getVideoBufferLength() {
        return 0;
    }

    @Implementation
    protected static synchronized long getVideoFrameDuration() {
        return sLastVideoDuration;
    }

    @Implementation
    protected static synchronized int getTraffic() {
        return (int) sTraffic;
    }

    /** 0 while a session is open, 1 (reconnecting) otherwise. */
    @Implementation
    protected static synchronized int getConnectStatus() {
        return sConnected ? 0 : 1;
    }

    @Implementation
    protected static synchronized long getVideoSentLength() {
        return sVideoSent;
    }

    /**
     * A camera frame (NV21, or YV12 when pixFmt is 1) turned upright (the back camera by 90
     * degrees, the front one by 270), scaled to the encode size, then "encoded".
     */
    @Implementation
    protected static synchronized int scaleAndRotateFrame(byte[] src, int srcWidth, int srcHeight, int pixFmt,
                                                          byte[] dst, int dstWidth, int dstHeight,
                                                          int orientation, int cameraFlag, long pts) {
        if (src == null || srcWidth <= 0 || srcHeight <= 0 || src.length < srcWidth * srcHeight * 3 / 2
                || dstWidth * dstHeight + 5 > dst.length) {
            return -1;
        }
        byte[] upright = new byte[srcWidth * srcHeight * 3 / 2];
        NV21ToI420Rotate(pixFmt == 1 ? yv12ToNv21(src, srcWidth, srcHeight) : src, upright, srcWidth, srcHeight,
                cameraFlag == 0 ? 270 : 90);
        byte[] scaled = new byte[dstWidth * dstHeight * 3 / 2];
        YUV420Scale(upright, srcHeight, srcWidth, scaled, dstWidth, dstHeight, 0);
        dst[0] = 0;
        dst[1] = 0;
        dst[2] = 0;
        dst[3] = 1;
        dst[4] = (byte) (sFrames++ % sGop == 0 ? 0x65 : 0x41);
        System.arraycopy(scaled, 0, dst, 5, dstWidth * dstHeight);
        return dstWidth * dstHeight + 5;
    }

    /** NV21 (srcWidth x srcHeight) rotated, then scaled into dst as I420, or NV12 when format is 1. */
    @Implementation
    protected static int CameraFMTtoI420(byte[] src, int srcWidth, int srcHeight, int srcStride, byte[] dst,
                                         int dstWidth, int dstHeight, int format, int orientation) {
        if (src.length < srcWidth * srcHeight * 3 / 2 || dst.length < dstWidth * dstHeight * 3 / 2) {
            return -1;
        }
        byte[] upright = new byte[srcWidth * srcHeight * 3 / 2];
        NV21ToI420Rotate(src, upright, srcWidth, srcHeight, orientation);
        boolean swap = orientation == 90 || orientation == 270;
        YUV420Scale(upright, swap ? srcHeight : srcWidth, swap ? srcWidth : srcHeight, dst, dstWidth, dstHeight, format);
        return dstWidth * dstHeight * 3 / 2;
    }

    /** NV21 to I420, turned clockwise by rotate degrees (0, 90, 180 or 270). */
    @Implementation
    protected static void NV21ToI420Rotate(byte[] nv21, byte[] i420, int width, int height, int rotate) {
        boolean swap = rotate == 90 || rotate == 270;
        int outWidth = swap ? height : width;
        int outHeight = swap ? width : height;
        int lumaSize = width * height;
        int cw = width / 2, ch = height / 2;
        int outCw = outWidth / 2;
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                i420[y * outWidth + x] = nv21[source(x, y, width, height, rotate)];
            }
        }
        int uOut = lumaSize, vOut = lumaSize + lumaSize / 4;
        for (int y = 0; y < outHeight / 2; y++) {
            for (int x = 0; x < outCw; x++) {
                int s = source(x, y, cw, ch, rotate);
                int sx = s % cw, sy = s / cw;
                int vu = lumaSize + sy * width + sx * 2;
                i420[vOut + y * outCw + x] = nv21[vu];
                i420[uOut + y * outCw + x] = nv21[vu + 1];
            }
        }
    }

    /** Nearest-neighbour scaling of an I420 frame, into I420, or NV12 when mode is 1. */
    @Implementation
    protected static void YUV420Scale(byte[] in, int inWidth, int inHeight, byte[] out, int outWidth, int outHeight, int mode) {
        for (int y = 0; y < outHeight; y++) {
            int sy = y * inHeight / outHeight;
            for (int x = 0; x < outWidth; x++) {
                out[y * outWidth + x] = in[sy * inWidth + x * inWidth / outWidth];
            }
        }
        int inLuma = inWidth * inHeight, outLuma = outWidth * outHeight;
        int inCw = inWidth / 2, inCh = inHeight / 2, outCw = outWidth / 2, outCh = outHeight / 2;
        for (int y = 0; y < outCh; y++) {
            int sy = y * inCh / outCh;
            for (int x = 0; x < outCw; x++) {
                int s = sy * inCw + x * inCw / outCw;
                byte u = in[inLuma + s];
                byte v = in[inLuma + inLuma / 4 + s];
                if (mode == 1) {
                    out[outLuma + (y * outCw + x) * 2] = u;
                    out[outLuma + (y * outCw + x) * 2 + 1] = v;
                } else {
                    out[outLuma + y * outCw + x] = u;
                    out[outLuma + outLuma / 4 + y * outCw + x] = v;
                }
            }
        }
    }

    /** Index in a width x height plane of the pixel that lands on (x, y) after the rotation. */
    private static int source(int x, int y, int width, int height, int rotate) {
        switch (rotate) {
            case 90:
                return (height - 1 - x) * width + y;
            case 180:
                return (height - 1 - y) * width + (width - 1 - x);
            case 270:
                return x * width + (width - 1 - y);
            default:
                return y * width + x;
        }
    }

    private static byte[] yv12ToNv21(byte[] yv12, int width, int height) {
        int lumaSize = width * height, quarter = lumaSize / 4;
        byte[] nv21 = new byte[lumaSize * 3 / 2];
        System.arraycopy(yv12, 0, nv21, 0, lumaSize);
        for (int i = 0; i < quarter; i++) {
            nv21[lumaSize + i * 2] = yv12[lumaSize + i];
            nv21[lumaSize + i * 2 + 1] = yv12[lumaSize + quarter + i];
        }
        return nv21;
    }

    /** Opens a 16-bit PCM WAV file; -1 when it cannot. */
    @Implementation
    protected static synchronized int initAudioPlayer(String path, int streamIndex) {
        closeAudioFile();
        try {
            RandomAccessFile file = new RandomAccessFile(path, "r");
            byte[] head = new byte[12];
            file.readFully(head);
            if (!new String(head, 0, 4, "US-ASCII").equals("RIFF") || !new String(head, 8, 4, "US-ASCII").equals("WAVE")) {
                file.close();
                return -1;
            }
            int rate = 0, bits = 0;
            while (file.getFilePointer() + 8 <= file.length()) {
                byte[] chunk = new byte[8];
                file.readFully(chunk);
                ByteBuffer b = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
                String id = new String(chunk, 0, 4, "US-ASCII");
                long size = b.getInt(4) & 0xffffffffL;
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[(int) size];
                    file.readFully(fmt);
                    ByteBuffer f = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    rate = f.getInt(4);
                    bits = f.getShort(14);
                } else if (id.equals("data")) {
                    if (rate <= 0 || bits != 16) {
                        break;
                    }
                    sAudioFile = file;
                    sAudioRate = rate;
                    sAudioDataEnd = Math.min(file.length(), file.getFilePointer() + size);
                    return 0;
                } else {
                    file.seek(file.getFilePointer() + size + (size & 1));
                }
            }
            file.close();
        } catch (IOException e) {
            return -1;
        }
        return -1;
    }

    @Implementation
    protected static synchronized int getAudioSamplerate() {
        return sAudioRate;
    }

    /** Reads up to count samples; 0 at the end of the file or with none open. */
    @Implementation
    protected static synchronized int getAudioBuf(short[] buffer, int count) {
        if (sAudioFile == null) {
            return 0;
        }
        try {
            int n = (int) Math.min(Math.min(count, buffer.length), (sAudioDataEnd - sAudioFile.getFilePointer()) / 2);
            if (n <= 0) {
                return 0;
            }
            byte[] bytes = new byte[n * 2];
            sAudioFile.readFully(bytes);
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buffer, 0, n);
            return n;
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected static synchronized void closeAudioFile() {
        if (sAudioFile != null) {
            try {
                sAudioFile.close();
            } catch (IOException ignored) {
                // nothing to release
            }
        }
        sAudioFile = null;
        sAudioRate = 0;
    }
}
