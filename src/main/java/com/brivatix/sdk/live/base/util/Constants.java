/*
 * Shared constants for the live-streaming code, declared in an interface so every field is
 * implicitly public, static and final. They cover action codes and string keys, pixel formats,
 * frame rates and buffer levels, video bitrates, and the frame-duration thresholds that
 * TrafficObserver compares against the native buffered video duration.
 */
package com.brivatix.sdk.live.base.util;

public interface Constants {
    String SCOPE = "action";
    String STREAM_INDEX = "stream_index";

    final int ACTION_STOP_STREAMER      = 0;
    final int ACTION_START_STREAMER     = 1;
    final int ACTION_CHANGE_BITRATE     = 2;
    final int ACTION_TAKE_PIC           = 7;
    String AUDIO_FILE = "audio_file";
    String VIDEO_FILE = "video_file";
    String MOVIE_FILE = "movie_file";

    final int PIX_FMT_NV21 = 0;
    final int PIX_FMT_YV12 = 1;
    final int PIX_FMT_NV21_TU = 2;
    final int VIDEO_BUFFER_DURATION_LEVEL_1 = 200;
    final int VIDEO_BUFFER_DURATION_LEVEL_2 = 2000;
    final int VIDEO_BUFFER_DURATION_LEVEL_3 = 4000;
    final int VIDEO_FPS_DEFAULT = 15;
    /**
     * Bitrates that TrafficObserver passes to setBitrate, descending from MAX (500) through
     * DEFAULT (300) and BAD (100) to MIN (50).
     */
    final int VIDEO_BIT_RATE_MAX = 0x1f4;
    final int VIDEO_BIT_RATE_DEFAULT = 0x12c;
    final int VIDEO_BIT_RATE_BAD = 0x64;  // 100
    final int VIDEO_BIT_RATE_MIN = 0x32;  //50
    final int ENCODE_FPS_HIGH = 20;
    final int ENCODE_FPS_NORMAL = 15;
    final int ENCODE_FPS_MID = 12;
    final int ENCODE_FPS_LOW = 10;
    final int ENCODE_BUFFER_FULL = 15;
    final int ENCODE_BUFFER_NORMAL = 10;
    final int ENCODE_BUFFER_FREE = 5;
    /**
     * These are used by TrafficObserver.updateBitrate against FfmpegNdk.getVideoFrameDuration: at
     * or above HIGH, MID and LOW it picks the min, bad and default bitrates, and below LOW it
     * picks the max. TO_UP_2 and TO_UP_3 gate raising the bitrate when the duration falls into a
     * lower band.
     */
    final int VIDEO_FRAME_DURATION_HIGH = 4000;
    final int VIDEO_FRAME_DURATION_TO_UP_1 = 2000;
    final int VIDEO_FRAME_DURATION_MID = 2000;
    final int VIDEO_FRAME_DURATION_TO_UP_2 = 1000;
    final int VIDEO_FRAME_DURATION_LOW = 200;
    final int VIDEO_FRAME_DURATION_TO_UP_3 = 50;
    final int VIDEO_FPS_POLICY_DELAY = 2000;
    final int CAMERA_FPS_CACULATE_DURATION = 2000;

    final int DEGREE_90 = 90;
    final int DEGREE_270 = 270;

    final int VIDEO_QUEUE_NUM = 5;
    /**
     * Each direction flag is a distinct single bit from 0x10 to 0x80, so flags can be combined and
     * tested bitwise.
     */
    final int FLAG_DIRECTION_ROATATION_0 = 0x10;
    final int FLAG_DIRECTION_ROATATION_90 = 0x20;
    final int FLAG_DIRECTION_ROATATION_180 = 0x40;
    final int FLAG_DIRECTION_ROATATION_270 = 0x80;

}
