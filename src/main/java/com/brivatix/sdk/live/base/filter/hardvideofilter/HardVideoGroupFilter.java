/*
 * Holds an ordered list of hard filters as one hard filter.
 */
package com.brivatix.sdk.live.base.filter.hardvideofilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Hard filters applied one after another.
 */
public class HardVideoGroupFilter extends BaseHardVideoFilter {
    private final List<BaseHardVideoFilter> filters;

    public HardVideoGroupFilter(List<BaseHardVideoFilter> filters) {
        // Copies the list, so later changes to the caller's list do not alter the group.
        this.filters = new ArrayList<BaseHardVideoFilter>(filters);
    }
}
