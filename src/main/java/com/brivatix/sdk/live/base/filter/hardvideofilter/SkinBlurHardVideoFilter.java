package com.brivatix.sdk.live.base.filter.hardvideofilter;

/**
 * Skin smoothing for the hard camera source, at the given level.
 */
public class SkinBlurHardVideoFilter extends BaseHardVideoFilter {
    private final int level;

    public SkinBlurHardVideoFilter(int level) {
        this.level = level;
    }
}
