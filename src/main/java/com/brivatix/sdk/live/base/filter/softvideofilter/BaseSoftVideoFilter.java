package com.brivatix.sdk.live.base.filter.softvideofilter;

/**
 * A filter the soft camera source runs on each I420 frame before it is shown and encoded.
 */
public abstract class BaseSoftVideoFilter {
    protected int width;
    protected int height;

    /**
     * The size of the frames to come, in pixels (I420, so width * height * 3 / 2 bytes).
     */
    public void onInit(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Filters in into out; returns false when out was left unwritten and in is to be used as it
     * is.
     */
    public abstract boolean onFrame(byte[] in, byte[] out, long presentationTimeMs, int sequenceNum);

    public void onDestroy() {
    }
}
