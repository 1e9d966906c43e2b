/*
 * Singleton wrapper over one app-private SharedPreferences file; the first call's context opens
 * the file, and later calls share that instance.
 */
package com.brivatix.sdk.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, kept in one SharedPreferences file.
 */
public class Preferences {
    private static final String NAME = "brivatix_sdk";
    private static Preferences mInstance;
    private final SharedPreferences mPrefs;

    private Preferences(Context context) {
        // The application context is used so the singleton does not pin the caller, and
        // MODE_PRIVATE keeps the file readable only by this app.
        mPrefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Preferences getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Preferences(context);
        }
        return mInstance;
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but a getString right after it already returns
        // the new value.
        mPrefs.edit().putString(key, value).apply();
    }
}
