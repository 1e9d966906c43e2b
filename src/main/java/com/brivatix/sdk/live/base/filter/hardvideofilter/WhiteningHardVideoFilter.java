package com.brivatix.sdk.live.base.filter.hardvideofilter;

/**
 * Whitening for the hard camera source.
 */
public class WhiteningHardVideoFilter extends BaseHardVideoFilter {
}
