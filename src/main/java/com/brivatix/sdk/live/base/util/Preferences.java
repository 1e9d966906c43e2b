/*
 * Wraps one private SharedPreferences file behind a single process-wide instance, made on first
 * use. It holds the application context rather than the caller's. Writes use apply, which updates
 * the in-memory values at once and saves them to disk in the background.
 */
package com.brivatix.sdk.live.base.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The live streamer's settings (camera sizes, audio profile), kept in one SharedPreferences file.
 */
public class Preferences {
    private static final String NAME = "brivatix_live";
    private static Preferences mInstance;
    private final SharedPreferences mPrefs;

    private Preferences(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Preferences getInstance(Context context) {
        // Only the first call's context is used; later calls get the same instance, whatever
        // context they pass.
        if (mInstance == null) {
            mInstance = new Preferences(context);
        }
        return mInstance;
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        // A fresh editor per call, so each value is committed on its own.
        mPrefs.edit().putInt(key, value).apply();
    }

    /**
     * "" when the key is absent.
     */
    public String getString(String key) {
        return mPrefs.getString(key, "");
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }
}
