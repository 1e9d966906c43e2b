/*
 * Rendering contract: create binds a SurfaceTexture with encode sizes, view sizes and orientation,
 * update resizes, rendering draws a byte frame, destroy releases.
 */
package com.brivatix.sdk.live.base.render;

import android.graphics.SurfaceTexture;

public interface IRender {
    void create(SurfaceTexture surface, int videoEncodeWidth, int videoEncodeHeight, int width, int height, int outputOrientation);

    void update(int width, int height);

    void rendering(byte[] buff, boolean needFlipHorizontally);

    void destroy();
}
