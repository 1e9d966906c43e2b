/*
 * Wraps every HTTP call the SDK makes to its management, message, scheduling, video-service and
 * log hosts. Each request method builds a parameter map, derives headers from that map and a pair
 * of credential strings through RequestUtil, and hands the URL, parameters, headers, target bean
 * class and callback to the shared RequestHelper. The report methods start from getCommonParams,
 * add event-specific fields and send to the log host's real-time endpoint with a callback that
 * only logs errors. The credentials are read from Preferences once, when the singleton is built,
 * while user id, trace id and app id for logs are re-read on each call.
 */
package com.brivatix.sdk.core.net;

import android.content.Context;
import android.text.TextUtils;

import com.brivatix.sdk.core.bean.HeaderEntity;
import com.brivatix.sdk.core.bean.LocateInfoEntity;
import com.brivatix.sdk.core.bean.MessageSrvEntity;
import com.brivatix.sdk.core.bean.SdkInitEntity;
import com.brivatix.sdk.core.bean.StreamInfoEntity;
import com.brivatix.sdk.core.bean.StreamerStatistics;
import com.brivatix.sdk.core.bean.VidEntity;
import com.brivatix.sdk.core.bean.WatchVideoEntity;
import com.brivatix.sdk.core.stats.QualityStatistics;
import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.core.util.NetworkUtil;
import com.brivatix.sdk.core.util.Preferences;
import com.brivatix.sdk.core.util.Utils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ApiHelper {
    private static final String TAG = ApiHelper.class.getSimpleName();
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
     */
    private static final int INTERVAL_GET_BEST_IP = 10 * 60 * 1000; // 10min
    /**
     * Single instance handed out by getInstance; it is built on the first call and kept for the
     * life of the process.
     */
    private static ApiHelper mInstance = null;
    /**
     * Static because the constructor assigns it and every instance method sends through it; it is
     * set again only if a new ApiHelper is constructed.
     */
    private static RequestHelper sRequestHelper = null;
    /**
     * Holds the application context, so the long-lived singleton does not keep a shorter-lived
     * caller context such as an Activity alive.
     */
    private final Context mContext;
    private Preferences mPref;
    /**
     * One fractional digit, at least one integer digit and no grouping: 45.67 becomes "45.7", 0.04
     * becomes "0.0", 1234.5 stays "1234.5".
     */
    private DecimalFormat formatPercent = new DecimalFormat("##0.0");
    // app id and key
    private String mAppId;
    /**
     * mAppKey and mAppSecret are the credential pair passed to getSafeHeaders by every signed call
     * except sdkManager_init.
     */
    private String mAppKey;
    private String mAppSecret;

    /**
     * Reads the stored app id, access key and secret key once; values written to Preferences
     * afterwards are not seen by these fields until a new instance is built.
     */
    private ApiHelper(Context context) {
        mContext = context.getApplicationContext();
        sRequestHelper = RequestHelper.getInstance(context);
        mPref = Preferences.getInstance(context);
        mAppId = mPref.getString("key_sdk_app_id", "");
        mAppKey = mPref.getString("key_sdk_access_key", "");
        mAppSecret = mPref.getString("key_sdk_secret_key", "");
    }

    /**
     * Only the context from the first call is used; later calls return the existing instance and
     * ignore their argument.
     */
    public static ApiHelper getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new ApiHelper(context);
        }
        return mInstance;
    }

    public void cancelRequest() {
        sRequestHelper.cancelRequest();
    }

    /**
     * Unlike the other calls, this one takes its app id and key as arguments instead of from the
     * cached fields, since it runs before they are stored; appKey fills the second credential slot
     * of getSafeHeaders.
     */
    public void sdkManager_init(String appId, String appKey, String userdata,
                                MyRequestCallBack<SdkInitEntity> callBack) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", appId);
        params.put("devid", Utils.getDeviceId(mContext));
        // udata is sent only when user data is non-empty, so an empty string leaves the key out of
        // both the query and the header input.
        if (userdata != null && !TextUtils.isEmpty(userdata)) {
            params.put("udata", userdata);
        }
        params.put("nettype", NetworkUtil.getNetType(mContext));

        // Called after every parameter is in the map, so the headers are derived from the complete
        // set that is sent.
        Map<String, String> headers = RequestUtil.getSafeHeaders("GET", params, appId, appKey);

        sRequestHelper.getGsonSafely(Constants.MANAGER_HOST
                + "/sdk/initsdk?", params,
            headers, SdkInitEntity.class, callBack);
    }

    /**
     * Requests the message server for the current user; udata is read from Preferences on each
     * call, so it reflects the latest stored user id.
     */
    public void loginMessage(MyRequestCallBack<MessageSrvEntity> callBack) {
        Map<String, String> params = new HashMap<String, String>();
		params.put("appid", mAppId);
        params.put("udata", mPref.getString("key_sdk_user_id", ""));

        Map<String, String> headers = RequestUtil.getSafeHeaders("GET", params, mAppKey, mAppSecret);

        sRequestHelper.getGsonSafely(Constants.MESSAGE_SCHED_HOST
                + "/login/user?", params,
            headers, MessageSrvEntity.class, callBack);
    }

    public void getStream(MyRequestCallBack<StreamInfoEntity> callBack) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", mAppId);

        Map<String, String> headers = RequestUtil.getSafeHeaders("GET", params, mAppKey, mAppSecret);

        sRequestHelper.getGsonSafely(Constants.VIDEO_SCHED_HOST
            + "/genstream?", params,
            headers, StreamInfoEntity.class, callBack);
    }

    /**
     * Unlike the other calls, the URL ends in "&" rather than "?", no headers are built, and the
     * request goes through getAsGson instead of getGsonSafely; protoString sits directly after the
     * host.
     */
    public void videoLocate(String protoString,
                            MyRequestCallBack<LocateInfoEntity> callBack) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", mAppId);
        params.put("udata", mPref.getString("key_sdk_user_id", ""));
        params.put("traceid", mPref.getString("key_sdk_trace_id", ""));

        sRequestHelper.getAsGson(Constants.VIDEO_SCHED_HOST
                + "/" + protoString + "&", params,
                LocateInfoEntity.class, callBack);
    }

    /**
     * protoFlag and supportFlag are sent as their decimal strings, e.g. 3 becomes "3", and are
     * included in the header input like every other parameter.
     */
    public void pushLocate(int protoFlag, int supportFlag,
                           MyRequestCallBack<LocateInfoEntity> callBack) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", mAppId);
        params.put("udata", mPref.getString("key_sdk_user_id", ""));
        params.put("traceid", mPref.getString("key_sdk_trace_id", ""));
        params.put("proto", String.valueOf(protoFlag));
        params.put("support", String.valueOf(supportFlag));

        Map<String, String> headers = RequestUtil.getSafeHeaders("GET", params, mAppKey, mAppSecret);

        sRequestHelper.getGsonSafely(Constants.VIDEO_SCHED_HOST
                + "/pushlocate?", params,
            headers, LocateInfoEntity.class, callBack);
    }

    public void getVid(MyRequestCallBack<VidEntity> callBack) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", mAppId);

        Map<String, String> headers = RequestUtil.getSafeHeaders("GET", params, mAppKey, mAppSecret);

        sRequestHelper.getGsonSafely(Constants.VIDEO_SERVICE_HOST
                + "/videoservice/service/getvid?", params,
            headers, VidEntity.class, callBack);
    }

    /**
     * The response is delivered as a raw string rather than a parsed bean.
     */
    public void bindVideo(String vid, String lid, String key,
                          MyRequestCallBack<String> callBack) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", mAppId);
        params.put("vid", vid);
        params.put("lid", lid);
        params.put("key", key);

        Map<String, String> headers = RequestUtil.getSafeHeaders("GET", params, mAppKey, mAppSecret);

        sRequestHelper.getStringSafely(Constants.VIDEO_SERVICE_HOST
                + "/videoservice/sdk/bindvideo?",
            params, headers, callBack);
    }

    /**
     * support and proto are packed into a single "args" parameter by assembleUrlWithParams with an
     * empty base, so the server receives them nested inside one value; their order follows HashMap
     * iteration and is not fixed.
     */
    public void watchLive(String vid, int support, int protoFlag,
                          MyRequestCallBack<WatchVideoEntity> callBack) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", mAppId);
        params.put("vid", vid);
        Map<String, String> value = new HashMap<String, String>();
        value.put("support", String.valueOf(support));
        value.put("proto", String.valueOf(protoFlag));
        params.put("args", RequestUtil.assembleUrlWithParams("", value));

        Map<String, String> headers = RequestUtil.getSafeHeaders("GET", params, mAppKey, mAppSecret);

        sRequestHelper.getGsonSafely(Constants.VIDEO_SERVICE_HOST
                + "/videoservice/sdk/watchlive?", params,
            headers, WatchVideoEntity.class, callBack);
    }

    /**
     * Same parameter layout as watchLive, differing only in the endpoint path.
     */
    public void watchVod(String vid, int support, int protoFlag,
                         MyRequestCallBack<WatchVideoEntity> callBack) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", mAppId);
        params.put("vid", vid);
        Map<String, String> value = new HashMap<String, String>();
        value.put("support", String.valueOf(support));
        value.put("proto", String.valueOf(protoFlag));
        params.put("args", RequestUtil.assembleUrlWithParams("", value));

        Map<String, String> headers = RequestUtil.getSafeHeaders("GET", params, mAppKey, mAppSecret);

        sRequestHelper.getGsonSafely(Constants.VIDEO_SERVICE_HOST
                + "/videoservice/sdk/watchvod?", params,
            headers, WatchVideoEntity.class, callBack);
    }

    /**
     * The lid identifies the live stream to show; proto and support are sent as separate
     * parameters here, not nested in "args".
     */
    public void liveShow(String lid, int protoFlag, int supportFlag,
                         MyRequestCallBack<LocateInfoEntity> callBack) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", mAppId);
        params.put("udata", mPref.getString("key_sdk_user_id", ""));
        params.put("traceid", mPref.getString("key_sdk_trace_id", ""));
        params.put("proto", String.valueOf(protoFlag));
        params.put("support", String.valueOf(supportFlag));
        params.put("lid", lid);

        Map<String, String> headers = RequestUtil.getSafeHeaders("GET", params, mAppKey, mAppSecret);

        sRequestHelper.getGsonSafely(Constants.VIDEO_SCHED_HOST
                + "/liveshow?", params,
            headers, LocateInfoEntity.class, callBack);
    }

    /**
     * Same as liveShow but keyed by fid and sent to the vodshow endpoint.
     */
    public void vodShow(String fid, int protoFlag, int supportFlag,
                        MyRequestCallBack<LocateInfoEntity> callBack) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", mAppId);
        params.put("udata", mPref.getString("key_sdk_user_id", ""));
        params.put("traceid", mPref.getString("key_sdk_trace_id", ""));
        params.put("proto", String.valueOf(protoFlag));
        params.put("support", String.valueOf(supportFlag));
        params.put("fid", fid);

        Map<String, String> headers = RequestUtil.getSafeHeaders("GET", params, mAppKey, mAppSecret);

        sRequestHelper.getGsonSafely(Constants.VIDEO_SCHED_HOST
            + "/vodshow?", params,
            headers, LocateInfoEntity.class, callBack);
    }

    /**
     * The appid parameter is read from Preferences on each call, not taken from mAppId, while the
     * header credentials still come from the cached fields.
     */
    public void liveRegister(String key, String lid,
                             MyRequestCallBack<String> callBack) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", mPref.getString("key_sdk_app_id", ""));
        params.put("udata", mPref.getString("key_sdk_user_id", ""));
        params.put("traceid", mPref.getString("key_sdk_trace_id", ""));
        params.put("key", key);
        params.put("lid", lid);

        Map<String, String> headers = RequestUtil.getSafeHeaders("GET", params, mAppKey, mAppSecret);

        sRequestHelper.getStringSafely(
                Constants.VIDEO_SCHED_HOST
                        + "/liveregister?", params,
            headers, callBack);
    }

    // live start redirect
    public void liveStartRedirect(String url, List<HeaderEntity> headers,
                                  MyRequestCallBack<LocateInfoEntity> callBack) {
        // The header list becomes a map of name to value; when two entries share a name the later
        // one wins, an empty list gives an empty map, and a null list throws NullPointerException.
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < headers.size(); i++) {
            params.put(headers.get(i).getHeader(), headers.get(i).getValue());
        }
        // Parameters are null and the map built above goes in the headers position, so the
        // redirect URL is requested as given with only those headers.
        sRequestHelper.getGsonSafely(url, null, params, LocateInfoEntity.class, callBack);
    }

    // live show redirect
    public void liveShowRedirect(String url, List<HeaderEntity> headers,
                                 MyRequestCallBack<LocateInfoEntity> callBack) {
        // Same conversion and request as liveStartRedirect; duplicates resolve to the last value.
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < headers.size(); i++) {
            params.put(headers.get(i).getHeader(), headers.get(i).getValue());
        }
        sRequestHelper.getGsonSafely(url, null, params, LocateInfoEntity.class, callBack);
    }

    // vod show redirect
    public void vodShowRedirect(String url, List<HeaderEntity> headers,
                                MyRequestCallBack<LocateInfoEntity> callBack) {
        // Same conversion and request as liveStartRedirect.
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < headers.size(); i++) {
            params.put(headers.get(i).getHeader(), headers.get(i).getValue());
        }
        sRequestHelper.getGsonSafely(url, null, params, LocateInfoEntity.class, callBack);
    }

    // just for logs
    private MyRequestCallBack<String> stringCallBack = new MyRequestCallBack<String>() {
        // Success responses from log reports carry nothing the SDK uses, so they are dropped.
        @Override
        public void onSuccess(String urlTag, String data) {
        }

        @Override
        public void onError(String urlTag, int code, String msg) {
            // Delegates to the base behaviour before logging, unlike onFailure, which only logs.
            super.onError(urlTag, code, msg);
            Logger.e(TAG, "failed to request: " + msg);
        }

        @Override
        public void onFailure(String urlTag, String msg) {
            Logger.e(TAG, "failed to request: " + msg);
        }
    };

    /**
     * success stays "1" from getCommonParams unless initialisation failed; because the map is a
     * LinkedHashMap, overwriting it keeps its original position in the query.
     */
    public void reportInitSdk(String url, int delay, int errorCode,
                              String errorMsg, boolean isInitSuccess) {
        Map<String, String> params = getCommonParams("sdk", url, "", delay);
        if (!isInitSuccess) {
            params.put("success", "0");
            params.put("errcode", errorCode + "");
            params.put("errmsg", errorMsg);
        }
        params.put("action", "initsdk");
        sRequestHelper.getAsString(Constants.LOG_HOST + "/real?",
                params, stringCallBack);
    }

    /**
     * requestModule becomes the "module" field and action names the interface; success is written
     * explicitly either way, so the outcome reflects isReqSuccess.
     */
    public void reportInterfaceReq(String url, int delay, int errorCode,
                                   String errorMsg, boolean isReqSuccess,
                                   String requestModule, String action) {
        Map<String, String> params = getCommonParams(requestModule, url, "",
                delay);
        if (!isReqSuccess) {
            params.put("success", "0");
            params.put("errcode", errorCode + "");
            params.put("errmsg", errorMsg);
        } else {
            params.put("success", "1");
        }
        params.put("action", action);
        sRequestHelper.getAsString(Constants.LOG_HOST + "/real?",
                params, stringCallBack);
    }

    // video logs
    public void reportLiveStart(String action, String lid, String url, String sip,
                                int delay, String nid, String front_camera, String back_camera) {
        Map<String, String> params = getCommonParams("livepush", url, sip, delay);
        params.put("nid", nid);
        params.put("lid", lid);
        params.put("action", action);
        params.put("frontcam", front_camera);
        params.put("backcam", back_camera);
        sRequestHelper.getAsString(Constants.LOG_HOST + "/real?", params, stringCallBack);
    }

    /**
     * Fixed action "interrupt" with the interruption type in "type".
     */
    public void reportLiveInterrupt(String lid, String url, String sip,
                                    int delay, String nid, String type) {
        Map<String, String> params = getCommonParams("livepush",
                url, sip, delay);
        params.put("nid", nid);
        params.put("lid", lid);
        params.put("action", "interrupt");
        params.put("type", type);
        sRequestHelper.getAsString(Constants.LOG_HOST + "/real?",
                params, stringCallBack);
    }

    /**
     * The source argument fills the common "url" field; the publish state is sent as "status".
     */
    public void reportPublishStatus(String lid, String source, String sip,
                                    int delay, String nid, String type) {
        Map<String, String> params = getCommonParams("livepush",
                source, sip, delay);
        params.put("nid", nid);
        params.put("lid", lid);
        params.put("action", "publish");
        params.put("status", type);
        sRequestHelper.getAsString(Constants.LOG_HOST + "/real?",
                params, stringCallBack);
    }

    /**
     * Fixed action "livestop" with the stop reason.
     */
    public void reportLiveStop(String lid, String url, String sip, int delay,
                               String nid, String reason) {
        Map<String, String> params = getCommonParams("livepush",
                url, sip, delay);
        params.put("nid", nid);
        params.put("lid", lid);
        params.put("action", "livestop");
        params.put("reason", reason);
        sRequestHelper.getAsString(Constants.LOG_HOST + "/real?",
                params, stringCallBack);
    }

    /**
     * Heartbeat report: raw counters are turned into strings by concatenation, while speed and the
     * CPU and memory ratios pass through formatPercent, so 12.34 is sent as "12.3"; memtotal is
     * sent unformatted. Null stats or qualityStats throws NullPointerException.
     */
    public void reportLiveStatistics(String lid, String url, String sip,
                                     int delay, String nid, StreamerStatistics stats,
                                     QualityStatistics qualityStats) {
        Map<String, String> params = getCommonParams("livepush",
                url, sip, delay);
        params.put("nid", nid);
        params.put("lid", lid);
        params.put("action", "heartbeat");
        params.put("traffic", stats.traffic + "");
        params.put("br", stats.bitrate + "");
        params.put("fps", stats.fps + "");
        params.put("encq", stats.encodeQueueSize + "");
        params.put("abuff", stats.audioBufferUse + "");
        params.put("vbuff", stats.videoBufferUse + "");
        params.put("vps", stats.totalVideoPackets + "");
        params.put("aps", stats.totalAudioPackets + "");

        params.put("speed", formatPercent.format(stats.speed) + "");
        params.put("buffd", stats.videoBufferLength + "");
        params.put("vpts", stats.videopts + "");
        params.put("apts", stats.audiopts + "");
        params.put("vbuffmax", stats.videoBufferMax + "");
        params.put("abuffmax", stats.audioBufferMax + "");

        params.put("cputotal", formatPercent.format(qualityStats.getCpuTotal()) + "");
        params.put("cpucur", formatPercent.format(qualityStats.getCpuAM()) + "");
        params.put("memused", formatPercent.format(qualityStats.getMemUsed()) + "");
        params.put("memcur", formatPercent.format(qualityStats.getMemAM()) + "");
        params.put("memtotal", qualityStats.getMemTotal() + "");

        sRequestHelper.getAsString(Constants.LOG_HOST + "/real?", params, stringCallBack);
    }

    /**
     * Message-channel errors carry no server ip or delay, so sip is empty and delay is 0.
     */
    public void reportMsgError(String url, int type) {
        Map<String, String> params = getCommonParams("msgevent",
                url, "", 0);
        params.put("err", type + "");
        params.put("action", "msgerror");
        sRequestHelper.getAsString(Constants.LOG_HOST + "/real?",
                params, stringCallBack);
    }

    /**
     * The header map is empty; isGzip only chooses between postAsGzip and postAsString, and both
     * post the JSON root to the same patch endpoint.
     */
    public void postPatchLog(JSONObject root, boolean isGzip,
                             MyRequestCallBack<String> callBack) {
        HashMap<String, String> headers = new HashMap<String, String>();
        if (isGzip) {
            sRequestHelper.postAsGzip(Constants.LOG_HOST + "/patch?", root, headers,
                    callBack);
        } else {
            sRequestHelper.postAsString(Constants.LOG_HOST + "/patch?", root, headers,
                    callBack);
        }
    }

    /**
     * A LinkedHashMap keeps the fields in insertion order, so every report starts with the same
     * leading keys and event-specific fields follow. Identity values come from Preferences and the
     * device on each call, pts is the current time in milliseconds, and success defaults to "1"
     * for callers to overwrite.
     */
    private Map<String, String> getCommonParams(String module, String url,
                                                String sip, int delay) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("appid", mPref.getString("key_sdk_app_id", "")); // APP ID
        params.put("userdata", mPref.getString("key_sdk_user_id", "")); // USER ID
        params.put("devid", Utils.getDeviceId(mContext));  // DEVICE ID
        params.put("traceid", mPref.getString("key_sdk_trace_id", ""));
        params.put("from", "android");
        params.put("pts", System.currentTimeMillis() + "");
        params.put("module", module);
        params.put("success", "1");
        params.put("url", url);
        params.put("sip", sip);
        params.put("delay", delay + "");
        // Network type is sampled when the report is built, not when the event happened.
        params.put("nettype", NetworkUtil.getNetType(mContext));

        return params;
    }

}
