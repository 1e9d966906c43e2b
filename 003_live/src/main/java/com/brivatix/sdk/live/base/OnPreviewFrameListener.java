package com.brivatix.sdk.live.base;

/**
 * Registered through LiveStreamController.setVideoDataListener, which ignores it before prepare.
 */
public interface OnPreviewFrameListener {
    void onPreviewFrame(byte[] nal, int arrayOffset, int length, boolean keyframe);
}
