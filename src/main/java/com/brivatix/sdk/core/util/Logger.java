/*
 * Thin wrapper over android.util.Log: v and d print only when the debug switch is on, while i, w
 * and e always print.
 */
package com.brivatix.sdk.core.util;

import android.util.Log;

/**
 * The SDK's log. Debug and verbose lines are written only after {@link #enableDebug()}.
 */
public class Logger {
    /**
     * Static and never reset, so once enableDebug runs, debug and verbose output stays on for the
     * rest of the process.
     */
    private static boolean sDebug = false;

    public static void enableDebug() {
        sDebug = true;
    }

    public static void v(String tag, String msg) {
        if (sDebug) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
