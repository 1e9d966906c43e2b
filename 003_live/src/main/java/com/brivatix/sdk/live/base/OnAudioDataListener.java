package com.brivatix.sdk.live.base;

/**
 * Registered through LiveStreamController.setAudioDataListener, which ignores it before prepare.
 */
public interface OnAudioDataListener {
    void onAudioData(short[] audioData, int resultSize);
}
