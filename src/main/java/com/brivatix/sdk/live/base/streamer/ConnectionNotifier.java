package com.brivatix.sdk.live.base.streamer;

/**
 * Status callback registered through RecorderStreamer.setConnectionNotifier. Codes are plain ints.
 */
public interface ConnectionNotifier {
    void reconnectState(int status);
}
