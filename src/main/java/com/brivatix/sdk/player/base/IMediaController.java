package com.brivatix.sdk.player.base;

import android.view.View;

/**
 * Playback controls an app lays over an EVVideoView. The view anchors them to itself and enables
 * them while a stream is prepared.
 */
public interface IMediaController {
    void setAnchorView(View view);

    void setEnabled(boolean enabled);
}
