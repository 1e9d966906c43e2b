package com.brivatix.sdk.live.base.source;

import android.content.Context;

import com.brivatix.sdk.live.base.filter.hardvideofilter.BaseHardVideoFilter;

/**
 * The camera source for filter mode 1 (hard filters). RtmpStreamer's filter mode is always 2, so
 * it is never built; it captures as the soft source does and keeps the filter it is given.
 */
public class HardCameraSource extends SoftCameraSource {
    private BaseHardVideoFilter hardVideoFilter;

    public HardCameraSource(Context context) {
        super(context);
    }

    public void setVideoFilter(BaseHardVideoFilter filter) {
        this.hardVideoFilter = filter;
    }
}
