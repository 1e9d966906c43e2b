package com.brivatix.sdk.live.base;

/**
 * Receives the streamer's error codes (StreamerConstants.EV_STREAMER_ERROR_*).
 */
public interface OnErrorListener {
    boolean onError(int error);
}
