/*
 * Holds the integer codes shared between EVStreamer and its callers: option indexes that
 * EVStreamer maps to concrete values, and the codes passed to OnErrorListener and OnInfoListener.
 * Error codes are negative and info codes run from 101 to 108. These are separate from the raw
 * connection states EVStreamer receives; for example, raw state 100 is sent as INFO_RECONNECTING,
 * 102.
 */
package com.brivatix.sdk.live.base;

public class StreamerConstants {

    public static final int UNKNOWN_SUPPORTE = -1;

    public static final int GSLBE = 0;
    public static final int LIVE_RTMP_PUSHE = 1;
    public static final int LIVE_RTMP_PULLE = 2;
    public static final int LIVE_HTTP_FLVE = 3;
    public static final int LIVE_HTTP_HLSE = 4;

    public static final int UNKNOWN_PROTOE = -1;
    public static final int HTTP302E = 0;
    public static final int HTTP200E = 1;
    public static final int HTTP200JSONE = 2;

    public static final int AUDIO_CODEC_AAC_LC = 0;
    public static final int AUDIO_CODEC_AAC_HE = 1;

    /**
     * Option indexes read by getEncodeWidth and getEncodeHeight; any other value falls back to the
     * 360P size.
     */
    public static final int VIDEO_RESOLUTION_360P = 0;
    public static final int VIDEO_RESOLUTION_540P = 1;
    public static final int VIDEO_RESOLUTION_720P = 2;

    /**
     * These are indexes, not bitrates: getAudioBitrate turns each into its *_VALUE below, e.g.
     * AUDIO_BITRATE_64K (3) becomes 64.
     */
    public static final int AUDIO_BITRATE_16K = 0;
    public static final int AUDIO_BITRATE_32K = 1;
    public static final int AUDIO_BITRATE_48K = 2;
    public static final int AUDIO_BITRATE_64K = 3;
    public static final int AUDIO_BITRATE_128K = 4;

    public static final int AUDIO_BITRATE_16K_VALUE = 16;
    public static final int AUDIO_BITRATE_32K_VALUE = 32;
    public static final int AUDIO_BITRATE_48K_VALUE = 48;
    public static final int AUDIO_BITRATE_64K_VALUE = 64;
    public static final int AUDIO_BITRATE_128K_VALUE = 128;

    /**
     * Each size is portrait, width smaller than height, e.g. 720P encodes at 720 by 1280.
     */
    public static final int VIDEO_RESOLUTION_360P_W = 360;
    public static final int VIDEO_RESOLUTION_360P_H = 640;
    public static final int VIDEO_RESOLUTION_540P_W = 540;
    public static final int VIDEO_RESOLUTION_540P_H = 960;
    public static final int VIDEO_RESOLUTION_720P_W = 720;
    public static final int VIDEO_RESOLUTION_720P_H = 1280;

    /**
     * Negative codes delivered through OnErrorListener; SDK_INIT stands apart at -2001.
     */
    public static final int EV_STREAMER_ERROR_STARTING = -1001;
    public static final int EV_STREAMER_ERROR_STREAMING = -1002;
    public static final int EV_STREAMER_ERROR_RECONNECT = -1003;
    public static final int EV_STREAMER_ERROR_VERSION_LOW = -1004;
    public static final int EV_STREAMER_ERROR_OPEN_CAMERA = -1005;
    public static final int EV_STREAMER_ERROR_CREATE_AUDIORECORD = -1006;
    public static final int EV_STREAMER_ERROR_VIDEO_ALREADY_STOPPED = -1007;
    public static final int EV_STREAMER_ERROR_NETWORK_DIE = -1008;

    public static final int EV_STREAMER_ERROR_SDK_INIT = -2001;

    public static final int EV_STREAMER_INFO_STREAMING = 101;
    public static final int EV_STREAMER_INFO_RECONNECTING = 102;
    public static final int EV_STREAMER_INFO_RECONNECTED = 103;
    public static final int EV_STREAMER_INFO_START_SUCCESS = 104;
    public static final int EV_STREAMER_INFO_STOP_SUCCESS = 105;
    public static final int EV_STREAMER_INFO_STREAM_SUCCESS = 106;
    public static final int EV_STREAMER_INFO_NETWORK_ISSUE = 107;
    public static final int EV_STREAMER_INFO_NETWORK_BAD = 108;

    public static final int WATERMARK_RIGHT_UP = 0;
    public static final int WATERMARK_RIGHT_DOWN = 1;
    public static final int WATERMARK_LEFT_UP = 2;
    public static final int WATERMARK_LEFT_DOWN = 3;

    public static final int FILTER_MODE_HARD = 1;
    public static final int FILTER_MODE_SOFT = 2;

}
