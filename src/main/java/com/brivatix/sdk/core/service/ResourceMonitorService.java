package com.brivatix.sdk.core.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.os.IBinder;

import com.brivatix.sdk.core.stats.QualityDataHandler;
import com.brivatix.sdk.core.stats.QualityStatistics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Samples the device's and this app's CPU and memory use every few seconds while it runs, for
 * the live heartbeat reports.
 */
public class ResourceMonitorService extends Service {
    private static final int PERIOD_MS = 5000;
    private Timer mTimer;
    private long mLastTotal = -1;
    private long mLastIdle;
    private long mLastApp;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mTimer == null) {
            mTimer = new Timer("ResourceMonitor", true);
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sample();
                }
            }, 0, PERIOD_MS);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void sample() {
        // /proc/stat's first line: "cpu user nice system idle iowait irq softirq ..." in jiffies;
        // fields 14 and 15 of /proc/self/stat are this process's user and system jiffies.
        long[] cpu = readNumbers("/proc/stat", 1, Integer.MAX_VALUE);
        long[] self = readNumbers("/proc/self/stat", 13, 2);
        if (cpu.length < 4 || self.length < 2) {
            return;
        }
        long total = 0;
        for (long v : cpu) {
            total += v;
        }
        long idle = cpu[3] + (cpu.length > 4 ? cpu[4] : 0);
        long app = self[0] + self[1];
        float cpuTotal = 0, cpuAM = 0;
        if (mLastTotal >= 0 && total > mLastTotal) {
            cpuTotal = 100f * (total - mLastTotal - (idle - mLastIdle)) / (total - mLastTotal);
            cpuAM = 100f * (app - mLastApp) / (total - mLastTotal);
        }
        mLastTotal = total;
        mLastIdle = idle;
        mLastApp = app;

        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mem);
        float memUsed = mem.totalMem > 0 ? 100f * (mem.totalMem - mem.availMem) / mem.totalMem : 0;
        float memAM = mem.totalMem > 0 ? 100f * Debug.getPss() * 1024 / mem.totalMem : 0;
        QualityDataHandler.getInstance(this).addSample(
                new QualityStatistics(cpuTotal, cpuAM, memUsed, memAM, mem.totalMem / (1024 * 1024)));
    }

    /**
     * At most count numbers of a file's first line from the given space-separated field on.
     */
    private static long[] readNumbers(String path, int from, int count) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            String[] fields;
            if (line.startsWith("cpu")) {
                fields = line.trim().split("\\s+");
            } else {
                // the process name in /proc/self/stat is in parentheses and may hold spaces: the
                // fields after it start at field 3
                fields = line.substring(line.lastIndexOf(')') + 1).trim().split("\\s+");
                from -= 2;
            }
            long[] numbers = new long[Math.max(0, Math.min(count, fields.length - from))];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Long.parseLong(fields[from + i]);
            }
            return numbers;
        } catch (IOException | RuntimeException e) {
            return new long[0];
        }
    }
}
