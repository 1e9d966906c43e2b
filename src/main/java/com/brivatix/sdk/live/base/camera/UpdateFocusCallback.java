/*
 * Callback that ManualZoomFocus calls after starting a focus and when autofocus completes.
 */
package com.brivatix.sdk.live.base.camera;

public interface UpdateFocusCallback {
    void onFocusUpdated();
}
