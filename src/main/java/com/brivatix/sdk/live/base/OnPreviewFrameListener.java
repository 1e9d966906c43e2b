package com.brivatix.sdk.live.base;

/**
 * Registered through EVStreamer.setOnPreviewFrameListener, which ignores it before setParameter.
 */
public interface OnPreviewFrameListener {
    void onPreviewFrame(byte[] nal, int arrayOffset, int length, boolean keyframe);
}
