package com.brivatix.sdk.live.base;

/**
 * Registered through LiveStreamController.setVideoDataListener, which ignores it before prepare.
 */
public interface VideoDataListener {
    void onVideoData(byte[] nal, int arrayOffset, int length, boolean keyframe);
}
