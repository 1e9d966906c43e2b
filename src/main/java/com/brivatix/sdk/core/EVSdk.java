/*
 * Sets up one process-wide SDK instance: it stores the app credentials and user data in
 * Preferences, starts ResourceMonitorService, starts log collection and quality monitoring, then
 * asks the server to initialise through ApiHelper. On success the returned trace id is saved,
 * mIsOK becomes true and the listener is called on the main thread. An error, a failure or an
 * empty trace id leads to another attempt after a growing sleep. After five retries the stored
 * trace id is cleared, the instance is dropped and the listener gets onFailed. mIsOK, mTraceId and
 * mListener are static, so they outlive any single instance.
 */
package com.brivatix.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.brivatix.sdk.core.bean.SdkInitEntity;
import com.brivatix.sdk.core.net.ApiHelper;
import com.brivatix.sdk.core.net.MyRequestCallBack;
import com.brivatix.sdk.core.service.ResourceMonitorService;
import com.brivatix.sdk.core.stats.QualityMonitor;
import com.brivatix.sdk.core.stats.logcollector.LogCollector;
import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.core.util.Preferences;

public class EVSdk {

    private static final String TAG = EVSdk.class.getSimpleName();
    private static EVSdk mInstance = null;
    private Context mContext;
    private Handler mHandler;
    private static String mTraceId = "";
    private static boolean mIsOK = false;
    private static OnSDKInitListener mListener;
    private String mAppId;
    private String mSecretKey;
    private String mUserData;

    private final static int MAX_TRY_COUNT = 5;
    private int mTryCount = 0;

    /**
     * Only the first call with a non-null context builds the instance; later calls return it and
     * ignore their arguments, and a null context with no instance returns null.
     */
    public static EVSdk init(Context context, String appId, String appAccessKey,
            String appSecretKey, String userData) {
        if (mInstance == null && context != null) {
            mInstance = new EVSdk(context, appId, appAccessKey, appSecretKey, userData);
        }

        return mInstance;
    }

    public static void enableDebugLog() {
        Logger.enableDebug();
    }

    public static boolean isInitOK() {
        return mIsOK;
    }

    /**
     * Only the reference is cleared; mIsOK, mTraceId and the listener keep their values. The
     * cleared reference also makes startTryInit stop retrying.
     */
    public static void destroy() {
        mInstance = null;
    }

    /**
     * The listener is read when the posted callback runs, so one set at any point before then
     * still receives the result.
     */
    public static void setInitListener(OnSDKInitListener listener) {
        mListener = listener;
    }

    private EVSdk(Context context, String appId, String appAccessKey, String appSecretKey,
            String userData) {

        // Null or empty user data is stored and sent as "anonymous".
        if (userData == null || TextUtils.isEmpty(userData)) {
            userData = "anonymous";
        }

        mContext = context;
        mAppId = appId;
        mSecretKey = appSecretKey;
        mUserData = userData;

        // Bound to the main looper, so both listener callbacks run on the main thread whatever
        // thread the request callback uses.
        mHandler = new Handler(mContext.getMainLooper());
        // The stored trace id stays empty until the server returns one.
        Preferences.getInstance(context).putString("key_sdk_trace_id", "");
        Preferences.getInstance(context).putString("key_sdk_user_id", userData);
        Preferences.getInstance(context).putString("key_sdk_app_id", appId);
        Preferences.getInstance(context).putString("key_sdk_access_key", appAccessKey);
        Preferences.getInstance(context).putString("key_sdk_secret_key", appSecretKey);

        Intent intent = new Intent(context, ResourceMonitorService.class);
        context.startService(intent);

        LogCollector.init(context);
        LogCollector.upload(false);

        QualityMonitor.init(context);

        // Reset because the static flag may still be true from an instance dropped by destroy().
        mIsOK = false;

        initSdk(context, appId, appSecretKey, userData);
    }


    private void initSdk(final Context context, String appId, String appSecretKey, String userData) {
        // Taken once per attempt, so each latency reported to QualityMonitor covers only its own
        // request.
        final long start = System.currentTimeMillis();
        ApiHelper.getInstance(context).sdkManager_init(appId, appSecretKey, userData, new MyRequestCallBack<SdkInitEntity>() {
            @Override
            public void onSuccess(String url, SdkInitEntity entity) {

                mTraceId = entity.getTraceid();
                // A response without a trace id counts as a failed attempt with code -1.
                if (mTraceId == null || TextUtils.isEmpty(mTraceId)) {
                    startTryInit(-1, "trace id was empty!");
                } else {
                    mIsOK = true;
                    notifySuccess();
                    // Resetting the counter gives any later retry sequence the full five retries.
                    mTryCount = 0;
                }
                // Written in both branches, so the stored value always matches mTraceId after a
                // response.
                Preferences.getInstance(context).putString("key_sdk_trace_id", mTraceId);
                QualityMonitor.addInterfaceRequest(url, (int) (System.currentTimeMillis() - start), 0, "", true, "sdk", "initsdk");
            }

            @Override
            public void onError(String url, int status, String content) {
                super.onError(url, status, content);
                Logger.w(TAG, "init sdk error: " + content);
                startTryInit(status, content);
                QualityMonitor.addInterfaceRequest(url, (int) (System.currentTimeMillis() - start), status, content, false, "sdk", "initsdk");
            }

            @Override
            public void onFailure(String url, String content) {
                Logger.w(TAG, "init sdk failed: " + content);
                startTryInit(-1, content);
                QualityMonitor.addInterfaceRequest(url, (int) (System.currentTimeMillis() - start), -1, content, false, "sdk", "initsdk");
            }
        });
    }

    public static String getTraceId() {
        return mTraceId;
    }


    private void notifySuccess() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onSuccess();
                    }
                }
            });
        }
    }

    private void startTryInit(int code, String msg) {
        // No retry once destroy() has run or retries have run out.
        if (mInstance == null) {
            return;
        }

        mTryCount++;

        // The counter is raised before this check, so a sixth failed response trips it: one first
        // attempt plus five retries.
        if (mTryCount > MAX_TRY_COUNT) {
            Logger.e(TAG, "init sdk failed after try " + MAX_TRY_COUNT + " times!");
            Preferences.getInstance(mContext).putString("key_sdk_trace_id", "");
            mIsOK = false;
            // Dropping the instance lets a later init() build a fresh one and start over.
            mInstance = null;
            notifyFail(code, msg);
        } else {
            tryInit();
        }
    }

    private void tryInit() {
        try {
            // The sleep grows with the square of the count: 1, 4, 9, 16, then 25 seconds, 55
            // seconds in all. It blocks whichever thread delivered the failed response.
            Thread.sleep(mTryCount * mTryCount * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "init sdk failed, trying..." + mTryCount);
        initSdk(mContext, mAppId, mSecretKey, mUserData);
    }

    private void notifyFail(final int code, final String msg) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onFailed(code, msg);
                    }
                }
            });
        }
    }

    /**
     * Exactly one of these is called per init sequence, on the main thread, unless destroy() stops
     * the retries first.
     */
    public interface OnSDKInitListener {
        public void onSuccess();

        public void onFailed(int code, String msg);
    }
}
