/*
 * Buffers JSON log entries in one static list and sends them as a single batch through
 * ApiHelper.postPatchLog. Each logging method builds an Entry with module, action, vid and a
 * millisecond timestamp plus its own fields, then appends it under the sLogs lock. upload
 * snapshots and empties the list, wraps it with the app, user and trace ids from Preferences, and
 * on an error or failure callback puts the batch back at the front. Nothing is sent until init has
 * stored a context.
 */
package com.brivatix.sdk.core.stats.logcollector;

import android.content.Context;

import com.brivatix.sdk.core.net.ApiHelper;
import com.brivatix.sdk.core.net.MyRequestCallBack;
import com.brivatix.sdk.core.stats.logcollector.utils.LogConstants;
import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.core.util.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects log entries (SDK start-up, playback stages) and uploads them in one batch to the log
 * server's patch endpoint. Entries made before init() wait for the first upload; a playback that
 * closes or fails uploads its entries at once, gzipped.
 */
public class LogCollector {
    private static final String TAG = LogCollector.class.getSimpleName();
    /**
     * A name's position in this array is the event code that playback() maps to it, so reordering
     * it changes which action each code is logged as.
     */
    private static final String[] PLAYBACK_ACTIONS = {LogConstants.START, LogConstants.OPEN_INPUT,
            LogConstants.FIND_STREAM_INFO, LogConstants.PREPARED, LogConstants.BUFFERING_START,
            LogConstants.BUFFERING_END, LogConstants.STATISTICS, LogConstants.CLOSE,
            LogConstants.ERROR, LogConstants.DRAG};

    private static Context sContext;
    /**
     * Guarded by synchronizing on the list itself; add, keep and the snapshot in upload all take
     * this lock.
     */
    private static final List<JSONObject> sLogs = new ArrayList<JSONObject>();

    public static void init(Context context) {
        // Only the first non-null context is kept; later calls change nothing.
        if (context != null && sContext == null) {
            sContext = context.getApplicationContext();
        }
    }

    /**
     * Sends every entry collected so far, gzipped or as plain JSON; entries whose upload fails
     * are kept for the next one.
     */
    public static void upload(boolean isGzip) {
        final List<JSONObject> batch;
        synchronized (sLogs) {
            // Without a context the entries simply stay queued, so entries logged before init go
            // out with the first upload after it.
            if (sContext == null || sLogs.isEmpty()) {
                return;
            }
            // Copy and clear happen under the same lock, so an entry added concurrently lands in
            // exactly one batch, either this one or the next.
            batch = new ArrayList<JSONObject>(sLogs);
            sLogs.clear();
        }
        Preferences pref = Preferences.getInstance(sContext);
        JSONObject root = new JSONObject();
        try {
            // A missing setting is sent as an empty string, so the keys are always present in the
            // payload.
            root.put("appid", pref.getString("key_sdk_app_id", ""));
            root.put("userdata", pref.getString("key_sdk_user_id", ""));
            root.put("traceid", pref.getString("key_sdk_trace_id", ""));
            root.put("from", "android");
            root.put("logs", new JSONArray(batch));
        } catch (JSONException e) {
            Logger.e(TAG, "failed to build log batch", e);
            // The batch has already been taken out of sLogs and is not put back on this path.
            return;
        }
        ApiHelper.getInstance(sContext).postPatchLog(root, isGzip, new MyRequestCallBack<String>() {
            @Override
            public void onSuccess(String url, String result) {
            }

            @Override
            public void onError(String url, int errCode, String msg) {
                // The base class's onError runs first, then the batch is queued again for the next
                // upload.
                super.onError(url, errCode, msg);
                keep(batch);
            }

            @Override
            public void onFailure(String url, String msg) {
                Logger.w(TAG, "log upload failed: " + msg);
                keep(batch);
            }
        });
    }

    public static void initSdkLog(String url, int delay, int errorCode, String errorMsg, boolean success) {
        add(entry(LogConstants.LOG_MODULE_SDK, LogConstants.LOG_ACTION_INIT_SDK, null)
                .put("url", url).put("delay", delay).put("errcode", errorCode)
                .put("errmsg", errorMsg).put("success", success ? 1 : 0));
    }

    public static void playbackStart(String vid, String hwInfo, boolean isHW, String filePath, String url) {
        add(playback(vid, LogConstants.PLAYBACK_START, isHW).put("hwinfo", hwInfo)
                .put("path", filePath).put("url", url));
    }

    public static void playbackEvent(String vid, String hwInfo, int event, boolean isHW) {
        add(playback(vid, event, isHW).put("hwinfo", hwInfo));
        // Only the close event uploads here; every other event stays queued until a later upload.
        if (event == LogConstants.PLAYBACK_CLOSE) {
            upload(true);
        }
    }

    public static void playbackBufferingEnd(String vid, String filePath, int bufDur, boolean isHW) {
        add(playback(vid, LogConstants.PLAYBACK_BUFFERING_END, isHW).put("path", filePath)
                .put("bufdur", bufDur));
    }

    public static void playbackPrepared(String vid, String hwInfo, int afterOpenCostTime, int dur, boolean isHW) {
        add(playback(vid, LogConstants.PLAYBACK_PREPARED, isHW).put("hwinfo", hwInfo)
                .put("cost", afterOpenCostTime).put("dur", dur));
    }

    public static void playbackError(String vid, String filePath, int frameworkErr, int implErr, boolean isHW) {
        add(playback(vid, LogConstants.PLAYBACK_ERROR, isHW).put("path", filePath)
                .put("err", frameworkErr).put("implerr", implErr));
        // Every error uploads at once, gzipped, so the error entry goes out together with whatever
        // was queued before it.
        upload(true);
    }

    public static void playbackStatistics(String vid, String hwInfo, boolean isHW, String filePath, String url,
                                          int downloadSpeed, int delay, int dataLossRate) {
        add(playback(vid, LogConstants.PLAYBACK_STATISTICS, isHW).put("hwinfo", hwInfo)
                .put("path", filePath).put("url", url).put("speed", downloadSpeed)
                .put("delay", delay).put("loss", dataLossRate));
    }

    private static Entry playback(String vid, int event, boolean isHW) {
        // Any code outside the array becomes "unknown", e.g. -1 or 10 with the ten names above.
        String action = event >= 0 && event < PLAYBACK_ACTIONS.length ? PLAYBACK_ACTIONS[event] : "unknown";
        return entry(LogConstants.LOG_MODULE_LIVE_WATCH, action, vid).put("hw", isHW ? 1 : 0);
    }

    private static Entry entry(String module, String action, String vid) {
        // SDK entries pass a null vid, which Entry.put leaves out, so those entries have no vid
        // key.
        return new Entry().put("module", module).put("action", action).put("vid", vid)
                .put("pts", System.currentTimeMillis());
    }

    private static void add(Entry entry) {
        synchronized (sLogs) {
            sLogs.add(entry.json);
        }
    }

    private static void keep(List<JSONObject> batch) {
        synchronized (sLogs) {
            // Inserted at index 0 so the returned entries stay ahead of any added while the upload
            // was in flight, keeping their original order.
            sLogs.addAll(0, batch);
        }
    }

    /** A JSON object whose put takes any value and leaves out nulls. */
    private static class Entry {
        final JSONObject json = new JSONObject();

        Entry put(String key, Object value) {
            try {
                // putOpt skips a null value; a JSONException, e.g. from a NaN double, drops only
                // this field, and put still returns this for chaining.
                json.putOpt(key, value);
            } catch (JSONException e) {
                Logger.w(TAG, "log field dropped: " + key);
            }
            return this;
        }
    }
}
