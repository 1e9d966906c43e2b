package com.brivatix.sdk.core.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class Utils {
    private static final String KEY_DEVICE_ID = "key_sdk_device_id";

    /**
     * The device's ANDROID_ID, or, where it has none, an id made once and kept in the settings.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        Preferences pref = Preferences.getInstance(context);
        id = pref.getString(KEY_DEVICE_ID, "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            pref.putString(KEY_DEVICE_ID, id);
        }
        return id;
    }

    /**
     * Reads ASCII decimal digits. Returns -1 for an empty or malformed number, or one past
     * Integer.MAX_VALUE.
     */
    public static int toInt(byte[] digits) {
        if (digits == null || digits.length == 0) {
            return -1;
        }
        long value = 0;
        for (byte b : digits) {
            if (b < '0' || b > '9') {
                return -1;
            }
            value = value * 10 + (b - '0');
            if (value > Integer.MAX_VALUE) {
                return -1;
            }
        }
        return (int) value;
    }
}
