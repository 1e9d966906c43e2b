package com.brivatix.sdk.live.base.source;

/**
 * Told when the microphone starts delivering samples and when it stops.
 */
public interface AudioRunningListener {
    void IsRunning(boolean isRunning);
}
