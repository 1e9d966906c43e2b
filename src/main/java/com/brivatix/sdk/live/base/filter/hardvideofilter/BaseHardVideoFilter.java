package com.brivatix.sdk.live.base.filter.hardvideofilter;

/**
 * A filter for the GL (hard) camera source. RtmpStreamer builds these, but its camera source is
 * always the soft one, so nothing runs them.
 */
public abstract class BaseHardVideoFilter {
}
