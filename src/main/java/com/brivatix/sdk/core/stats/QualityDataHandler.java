/*
 * Collects CPU and memory samples in one process-wide list and reduces them to a single average
 * for each live heartbeat. addSample appends under the instance lock, getQualityStatistics
 * averages whatever the list holds at that moment, and addLiveStatistics hands that average to
 * ApiHelper with the stream details. Only clearSampleList empties the list, so each average spans
 * every sample since the last clear.
 */
package com.brivatix.sdk.core.stats;

import android.content.Context;

import com.brivatix.sdk.core.bean.StreamerStatistics;
import com.brivatix.sdk.core.net.ApiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the CPU and memory samples that ResourceMonitorService takes, and sends each live
 * heartbeat with their average.
 */
public class QualityDataHandler {
    private static QualityDataHandler mInstance;
    private final Context mContext;
    private final List<QualityStatistics> mSamples = new ArrayList<QualityStatistics>();

    private QualityDataHandler(Context context) {
        // The application context is stored, so this long-lived singleton does not hold the
        // Service or Activity that first asked for it.
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static synchronized QualityDataHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new QualityDataHandler(context);
        }
        return mInstance;
    }

    public synchronized void addSample(QualityStatistics sample) {
        mSamples.add(sample);
    }

    public synchronized void clearSampleList() {
        mSamples.clear();
    }

    /**
     * Not synchronized: the average is taken under the lock inside getQualityStatistics, and the
     * report call then runs outside it.
     */
    public void addLiveStatistics(String lid, String url, int delay, String nid,
                                  StreamerStatistics statistics, String sip) {
        ApiHelper.getInstance(mContext).reportLiveStatistics(lid, url, sip, delay, nid, statistics,
                getQualityStatistics());
    }

    /**
     * The average of the samples taken since the last clear; all zero when there are none.
     */
    public synchronized QualityStatistics getQualityStatistics() {
        int n = mSamples.size();
        if (n == 0) {
            return new QualityStatistics(0, 0, 0, 0, 0);
        }
        float cpuTotal = 0, cpuAM = 0, memUsed = 0, memAM = 0;
        for (QualityStatistics s : mSamples) {
            cpuTotal += s.getCpuTotal();
            cpuAM += s.getCpuAM();
            memUsed += s.getMemUsed();
            memAM += s.getMemAM();
        }
        // The four percentages are plain means, e.g. cpuTotal samples of 20 and 40 give 30, while
        // memTotal is copied from the newest sample rather than averaged.
        return new QualityStatistics(cpuTotal / n, cpuAM / n, memUsed / n, memAM / n,
                mSamples.get(n - 1).getMemTotal());
    }
}
