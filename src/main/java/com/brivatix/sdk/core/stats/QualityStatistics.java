package com.brivatix.sdk.core.stats;

/**
 * CPU and memory use: percentages of the whole device and of this app, and the device's memory
 * in MB.
 */
public class QualityStatistics {
    private final float cpuTotal;
    private final float cpuAM;
    private final float memUsed;
    private final float memAM;
    private final long memTotal;

    public QualityStatistics(float cpuTotal, float cpuAM, float memUsed, float memAM, long memTotal) {
        this.cpuTotal = cpuTotal;
        this.cpuAM = cpuAM;
        this.memUsed = memUsed;
        this.memAM = memAM;
        this.memTotal = memTotal;
    }

    public float getCpuTotal() {
        return cpuTotal;
    }

    public float getCpuAM() {
        return cpuAM;
    }

    public float getMemUsed() {
        return memUsed;
    }

    public float getMemAM() {
        return memAM;
    }

    public long getMemTotal() {
        return memTotal;
    }
}
