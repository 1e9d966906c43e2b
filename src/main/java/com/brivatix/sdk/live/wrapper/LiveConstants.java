/*
 * Integer codes shared by the live wrapper: zero-based indices for resolution, audio bitrate and
 * codec settings, negative error codes grouped by thousands, and positive info codes from 101.
 * EVLive raises the background-music path, push-locate and push-redirect errors itself and passes
 * streamer codes to the listeners unchanged.
 */
package com.brivatix.sdk.live.wrapper;

public class LiveConstants {

    // Video Resolution
    public static final int VIDEO_RESOLUTION_360P = 0;
    /**
     * These are ordinal indices 0 to 2, not pixel heights.
     */
    public static final int VIDEO_RESOLUTION_540P = 1;
    public static final int VIDEO_RESOLUTION_720P = 2;

    // Audio bitrate
    public static final int AUDIO_BITRATE_16K = 0;
    /**
     * Ordinal indices as well: AUDIO_BITRATE_64K is 3, not 64.
     */
    public static final int AUDIO_BITRATE_32K = 1;
    public static final int AUDIO_BITRATE_48K = 2;
    public static final int AUDIO_BITRATE_64K = 3;
    public static final int AUDIO_BITRATE_128K = 4;

    // Audio codec
    public static final int AUDIO_CODEC_AAC_LC = 0;
    public static final int AUDIO_CODEC_AAC_HE = 1;

    /**
     * Streaming error
     */
    public static final int EV_LIVE_ERROR_STARTING = -1001;
    /**
     * The -100x block holds errors raised while starting or running the stream.
     */
    public static final int EV_LIVE_ERROR_STREAMING = -1002;
    public static final int EV_LIVE_ERROR_RECONNECT = -1003;
    public static final int EV_LIVE_ERROR_VERSION_LOW = -1004;
    public static final int EV_LIVE_ERROR_OPEN_CAMERA = -1005;
    public static final int EV_LIVE_ERROR_CREATE_AUDIORECORD = -1006;
    public static final int EV_LIVE_ERROR_VIDEO_ALREADY_STOPPED = -1007;  
    public static final int EV_LIVE_ERROR_NETWORK_DIE = -1008;
   
    /**
     * init error
     */
    public static final int EV_LIVE_ERROR_SDK_INIT = -2001;
    /**
     * EVLive.startBgmPlayer raises this when the given file does not exist.
     */
    public static final int EV_LIVE_ERROR_BGM_FILE_PATH  = -2002;
    /**
     * Net error
     */
    public static final int EV_LIVE_PUSH_LOCATE_ERROR = -3001;
    /**
     * Raised when a redirect request fails or returns no addresses.
     */
    public static final int EV_LIVE_PUSH_REDIRECT_ERROR = -3002;

    /**
     * Streaming events
     */
    public static final int EV_LIVE_INFO_STREAMING = 101;
    /**
     * Info codes are positive, so they never clash with the negative error codes.
     */
    public static final int EV_LIVE_INFO_RECONNECTING = 102;
    public static final int EV_LIVE_INFO_RECONNECTED = 103;
    public static final int EV_LIVE_INFO_START_SUCCESS = 104;
    public static final int EV_LIVE_INFO_STOP_SUCCESS = 105;
    public static final int EV_LIVE_INFO_STREAM_SUCCESS = 106;
    public static final int EV_LIVE_INFO_NETWORK_ISSUE = 107;
    public static final int EV_LIVE_INFO_NETWORK_BAD = 108;
}
