package com.brivatix.sdk.live.base;

/**
 * Receives the streamer's info codes (StreamerConstants.EV_STREAMER_INFO_*).
 */
public interface OnInfoListener {
    boolean onInfo(int info);
}
