package com.brivatix.sdk.live.base;

/**
 * Registered through EVStreamer.setOnAudioDataListener, which ignores it before setParameter.
 */
public interface OnAudioDataListener {
    void onAudioData(short[] audioData, int resultSize);
}
