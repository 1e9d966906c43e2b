/*
 * Counts calls and, once at least a second has passed since the period began, turns the count into
 * a rate and starts a new period. getFps returns 0 until the first period ends.
 */
package com.brivatix.sdk.live.base.util;

/**
 * Counts frames and gives their rate over the last full second.
 */
public class EVFrameRateMeter {
    private static final long PERIOD_MS = 1000;
    private long mPeriodStart = -1;
    private int mCount;
    private float mFps;

    public synchronized void count() {
        long now = System.currentTimeMillis();
        if (mPeriodStart < 0) {
            mPeriodStart = now;
        }
        mCount++;
        if (now - mPeriodStart >= PERIOD_MS) {
            // Example: 45 calls with the last one 1500 ms after the period began give 45 * 1000 /
            // 1500 = 30 fps.
            mFps = mCount * 1000f / (now - mPeriodStart);
            mCount = 0;
            mPeriodStart = now;
        }
    }

    public synchronized float getFps() {
        return mFps;
    }
}
