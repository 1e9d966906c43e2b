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

    private static ApiHelper mInstance;

    private final Context mContext;

    private static RequestHelper sRequestHelper;

    private String mAppId;
    private String mAppKey;
    private String mAppSecret;

    private Preferences mPref;
    
    private static final int INTERVAL_GET_BEST_IP = 600000; // 10分钟
    
    private ApiHelper(Context context) {
        mContext = context.getApplicationContext();
        sRequestHelper = RequestHelper.getInstance(context);
        mPref = Preferences.getInstance(context);
        mAppId = mPref.getString("key_sdk_app_id", "");
        mAppKey = mPref.getString("key_sdk_access_key", "");
        mAppSecret = mPref.getString("key_sdk_secret_key", "");
    }

    public static ApiHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ApiHelper(context);
        }
        return mInstance;
    }
    
    public void cancelRequest() {
    	sRequestHelper.cancelRequest();
    }
    
    public void sdkManager_init(final String appid, final String secret, final String userdata,
    		MyRequestCallBack<SdkInitEntity> callBack) {
    	Map<String, String> param = new HashMap<String, String>();
        param.put("appid", appid);
        param.put("devid", Utils.getDeviceId(mContext));
        if (userdata != null && !TextUtils.isEmpty(userdata)) {
        	param.put("udata", userdata);
        }
        param.put("nettype", NetworkUtil.getNetType(mContext));
        Map<String, String> header = RequestUtil.getSafeHeaders("GET", param, appid, secret);
        sRequestHelper.getGsonSafely(Constants.MANAGER_HOST + "/sdk/initsdk" + "?"
        		, param, header, SdkInitEntity.class, callBack);
    }

    public void loginMessage(MyRequestCallBack<MessageSrvEntity> callBack) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("appid", mAppId);
        param.put("udata", mPref.getString("key_sdk_user_id", ""));
        Map<String, String> header = RequestUtil.getSafeHeaders("GET", param, mAppKey, mAppSecret);
        sRequestHelper.getGsonSafely(Constants.MESSAGE_SCHED_HOST + "/login/user" + "?"
        		, param, header, MessageSrvEntity.class, callBack);
    }
    
    public void getStream(MyRequestCallBack<StreamInfoEntity> callBack) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("appid", mAppId);
        Map<String, String> header = RequestUtil.getSafeHeaders("GET", param, mAppKey, mAppSecret);
        sRequestHelper.getGsonSafely(Constants.VIDEO_SCHED_HOST + "/genstream" + "?"
        		, param, header, StreamInfoEntity.class, callBack);
    }
    
    public void videoLocate(String uri, MyRequestCallBack<LocateInfoEntity> callBack) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("appid", mAppId);
    	param.put("udata", mPref.getString("key_sdk_user_id", ""));
        param.put("traceid", mPref.getString("key_sdk_trace_id", ""));
        sRequestHelper.getAsGson(Constants.VIDEO_SCHED_HOST + "/" + uri + "&"
        		, param, LocateInfoEntity.class, callBack);
    }
    
    public void pushLocate(int protoType, int support, MyRequestCallBack<LocateInfoEntity> callBack) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("appid", mAppId);
        param.put("udata", mPref.getString("key_sdk_user_id", ""));
        param.put("traceid", mPref.getString("key_sdk_trace_id", ""));
        param.put("proto", protoType + "");
        param.put("support", support + "");
        Map<String, String> header = RequestUtil.getSafeHeaders("GET", param, mAppKey, mAppSecret);
        sRequestHelper.getGsonSafely(Constants.VIDEO_SCHED_HOST + "/pushlocate" + "?"
        		, param, header, LocateInfoEntity.class, callBack);
    }
    
    public void getVid(MyRequestCallBack<VidEntity> callBack) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("appid", mAppId);
        Map<String, String> header = RequestUtil.getSafeHeaders("GET", param, mAppKey, mAppSecret);
        sRequestHelper.getGsonSafely(Constants.VIDEO_SERVICE_HOST + "/videoservice/service/getvid" + "?"
        		, param, header, VidEntity.class, callBack);
    }
    
    public void bindVideo(String vid, String lid, String key, MyRequestCallBack<String> callBack) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("appid", mAppId);
        param.put("vid", vid);
        param.put("lid", lid);
        param.put("key", key);
        Map<String, String> header = RequestUtil.getSafeHeaders("GET", param, mAppKey, mAppSecret);
        sRequestHelper.getStringSafely(Constants.VIDEO_SERVICE_HOST + "/videoservice/sdk/bindvideo" + "?"
        		, param, header, callBack);
    }
    
    public void watchLive(String vid, int support, int prototype, MyRequestCallBack<WatchVideoEntity> callBack) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("appid", mAppId);
        param.put("vid", vid);
        Map<String, String> args = new HashMap<String, String>();
        args.put("support", support + "");
        args.put("proto", prototype + "");
        param.put("args", RequestUtil.assembleUrlWithParams("", args));
        Map<String, String> header = RequestUtil.getSafeHeaders("GET", param, mAppKey, mAppSecret);
        sRequestHelper.getGsonSafely(Constants.VIDEO_SERVICE_HOST + "/videoservice/sdk/watchlive" + "?"
        		, param, header, WatchVideoEntity.class, callBack);
    }
    
    public void watchVod(String vid, int support, int prototype, MyRequestCallBack<WatchVideoEntity> callBack) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("appid", mAppId);
        param.put("vid", vid);
        Map<String, String> args = new HashMap<String, String>();
        args.put("support", support + "");
        args.put("proto", prototype + "");
        param.put("args", RequestUtil.assembleUrlWithParams("", args));
        Map<String, String> header = RequestUtil.getSafeHeaders("GET", param, mAppKey, mAppSecret);
        sRequestHelper.getGsonSafely(Constants.VIDEO_SERVICE_HOST + "/videoservice/sdk/watchvod" + "?"
        		, param, header, WatchVideoEntity.class, callBack);
    }

    public void liveShow(String lid, int protoType, int support, MyRequestCallBack<LocateInfoEntity> callBack) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("appid", mAppId);
        param.put("udata", mPref.getString("key_sdk_user_id", ""));
        param.put("traceid", mPref.getString("key_sdk_trace_id", ""));
        param.put("proto", protoType + "");
        param.put("support", support + "");
        param.put("lid", lid);
        Map<String, String> header = RequestUtil.getSafeHeaders("GET", param, mAppKey, mAppSecret);
        sRequestHelper.getGsonSafely(Constants.VIDEO_SCHED_HOST + "/liveshow" + "?"
        		, param, header, LocateInfoEntity.class, callBack);
    }

    public void vodShow(String fid, int protoType, int support, MyRequestCallBack<LocateInfoEntity> callBack) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("appid", mAppId);
        param.put("udata", mPref.getString("key_sdk_user_id", ""));
        param.put("traceid", mPref.getString("key_sdk_trace_id", ""));
        param.put("proto", protoType + "");
        param.put("support", support + "");
        param.put("fid", fid);
        Map<String, String> header = RequestUtil.getSafeHeaders("GET", param, mAppKey, mAppSecret);
        sRequestHelper.getGsonSafely(Constants.VIDEO_SCHED_HOST + "/vodshow" + "?"
        		, param, header, LocateInfoEntity.class, callBack);
    }

    public void liveRegister(String key, String lid, MyRequestCallBack<String> callBack) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("appid", mPref.getString("key_sdk_app_id", ""));
        param.put("udata", mPref.getString("key_sdk_user_id", ""));
        param.put("traceid", mPref.getString("key_sdk_trace_id", ""));
        param.put("key", key);
        param.put("lid", lid);
        Map<String, String> header = RequestUtil.getSafeHeaders("GET", param, mAppKey, mAppSecret);
        sRequestHelper.getStringSafely(Constants.VIDEO_SCHED_HOST + "/liveregister" + "?"
        		, param, header, callBack);
    }
    
    public void liveStartRedirect(String addr, List<HeaderEntity> headers, MyRequestCallBack<LocateInfoEntity> callBack) {
        Map<String, String> header = new HashMap<String, String>();
        for (int i = 0; i < headers.size(); i++) {
        	header.put(headers.get(i).getHeader(), headers.get(i).getValue());
        }
        sRequestHelper.getGsonSafely(addr, null, header, LocateInfoEntity.class, callBack);
    }
    
    public void liveShowRedirect(String addr, List<HeaderEntity> headers, MyRequestCallBack<LocateInfoEntity> callBack) {
        Map<String, String> header = new HashMap<String, String>();
        for (int i = 0; i < headers.size(); i++) {
        	header.put(headers.get(i).getHeader(), headers.get(i).getValue());
        }
        sRequestHelper.getGsonSafely(addr, null, header, LocateInfoEntity.class, callBack);
    }
    
    public void vodShowRedirect(String addr, List<HeaderEntity> headers, MyRequestCallBack<LocateInfoEntity> callBack) {
        Map<String, String> header = new HashMap<String, String>();
        for (int i = 0; i < headers.size(); i++) {
        	header.put(headers.get(i).getHeader(), headers.get(i).getValue());
        }
        sRequestHelper.getGsonSafely(addr, null, header, LocateInfoEntity.class, callBack);
    }
	
	public void reportInitSdk(String url, int delay, int errCode, String msg, boolean bSuccess) {
	    Map<String, String> param = getCommonParams("sdk", url, "", delay);
		if (!bSuccess) {
			param.put("success", "0");
			param.put("errcode", errCode + "");
			param.put("errmsg", msg);
		}
		param.put("action", "initsdk");
		
		sRequestHelper.getAsString("http://log.vendor.example/real?", param, stringCallBack);
	}
	
	public void reportInterfaceReq(String url, int delay, int errCode, String msg, boolean bSuccess, String module, String action) {
	    Map<String, String> param = getCommonParams(module, url, "", delay);
	    if (!bSuccess) {
			param.put("success", "0");
			param.put("errcode", errCode + "");
			param.put("errmsg", msg);
		} else {
			param.put("success", "1");
		}
		param.put("action", action);
		
		sRequestHelper.getAsString("http://log.vendor.example/real?", param, stringCallBack);
	}
	
	public void reportLiveStart(final String action,
            final String lid, final String url, final String sip, final int delay,
            final String nid,
            final String frontCameraResolution,
            final String backCameraResolution) {
	    Map<String, String> param = getCommonParams("livepush", url, sip, delay);
		param.put("nid", nid);
		param.put("lid", lid);
		param.put("action", action);
		param.put("frontcam", frontCameraResolution);
    	param.put("backcam", backCameraResolution);
    	
        sRequestHelper.getAsString("http://log.vendor.example/real?", param, stringCallBack);
	}
	
	public void reportLiveInterrupt(final String lid, final String url, final String sip, final int delay,
			final String nid, final String type) {
		Map<String, String> param = getCommonParams("livepush", url, sip, delay);
		param.put("nid", nid);
		param.put("lid", lid);
		param.put("action", "interrupt");
		param.put("type", type);
		
		sRequestHelper.getAsString("http://log.vendor.example/real?", param, stringCallBack);
	}
	
	public void reportPublishStatus(final String lid, final String url, final String sip, final int delay,
			final String nid, final String status) {
		Map<String, String> param = getCommonParams("livepush", url, sip, delay);
        param.put("nid", nid);
        param.put("lid", lid);
        param.put("action", "publish");
        param.put("status", status);
    	
        sRequestHelper.getAsString("http://log.vendor.example/real?", param, stringCallBack);
	}
	
	public void reportLiveStop(final String lid, final String url, final String sip, final int delay,
			final String nid, final String reason) {
		Map<String, String> param = getCommonParams("livepush", url, sip, delay);
        param.put("nid", nid);
        param.put("lid", lid);
        param.put("action", "livestop");
        param.put("reason", reason);
        
        sRequestHelper.getAsString("http://log.vendor.example/real?", param, stringCallBack);
	}
    
    private DecimalFormat formatPercent = new DecimalFormat("##0.0");
    public void reportLiveStatistics(String lid, String url, String sip, int delay, String nid, 
            StreamerStatistics statistics, QualityStatistics qualityStatistics) {
        Map<String, String> param = getCommonParams("livepush", url, sip, delay);
        param.put("nid", nid);
        param.put("lid", lid);
        
        param.put("action", "heartbeat");
        
        param.put("traffic", statistics.traffic + "");
        param.put("br", statistics.bitrate + "");
        param.put("fps", statistics.fps + "");
        param.put("encq", statistics.encodeQueueSize + "");
        param.put("abuff", statistics.audioBufferUse + "");
        param.put("vbuff", statistics.videoBufferUse + "");
        param.put("vps", statistics.totalVideoPackets + "");
        param.put("aps", statistics.totalAudioPackets + "");
        param.put("speed", formatPercent.format(statistics.speed));
        param.put("buffd", statistics.videoBufferLength + "");
        param.put("vpts", statistics.videopts + "");
        param.put("apts", statistics.audiopts + "");
        param.put("vbuffmax", statistics.videoBufferMax + "");
        param.put("abuffmax", statistics.audioBufferMax + "");
        
        param.put("cputotal", formatPercent.format(qualityStatistics.getCpuTotal()));
        param.put("cpucur", formatPercent.format(qualityStatistics.getCpuAM()));
        param.put("memused", formatPercent.format(qualityStatistics.getMemUsed()));
        param.put("memcur", formatPercent.format(qualityStatistics.getMemAM()));
        param.put("memtotal", qualityStatistics.getMemTotal() + "");
        
        sRequestHelper.getAsString("http://log.vendor.example/real?", param, stringCallBack);
    }
    
    public void reportMsgError(String url, int errCode) {
        Map<String, String> param = getCommonParams("msgevent", url, "", 0);
        param.put("err", errCode + "");
        param.put("action", "msgerror");
        
        sRequestHelper.getAsString("http://log.vendor.example/real?", param, stringCallBack);
    }
    
    public void postPatchLog(JSONObject log, boolean bGzip, MyRequestCallBack<String> callBack) {
        Map<String,String> param = new HashMap<String, String>();
        if (bGzip) {
        	sRequestHelper.postAsGzip("http://log.vendor.example/patch?", log, param, callBack);
        } else {
        	sRequestHelper.postAsString("http://log.vendor.example/patch?", log, param, callBack);
        }
    }
    
    private Map<String, String> getCommonParams(String module, String url, String sip, int delay) {
    	Map<String, String> param = new LinkedHashMap<String, String>();
		param.put("appid", mPref.getString("key_sdk_app_id", ""));
		param.put("userdata", mPref.getString("key_sdk_user_id", ""));
		param.put("devid", Utils.getDeviceId(mContext));
		param.put("traceid", mPref.getString("key_sdk_trace_id", ""));
		param.put("from", "android");
		param.put("pts", System.currentTimeMillis() + "");
		param.put("module", module);
		param.put("success", "1");
		param.put("url", url);
		param.put("sip", sip);
		param.put("delay", delay + "");
		param.put("nettype", NetworkUtil.getNetType(mContext));
		return param;
    }
    
    private MyRequestCallBack<String> stringCallBack = new MyRequestCallBack<String>() {

		@Override
		public void onSuccess(String url, String result) {
			
		}
		
		@Override
		public void onError(String url, int errorCode, String errorInfo) {
			super.onError(url, errorCode, errorInfo);
			Logger.e(TAG, "failed to request: " + errorInfo);
		}

		@Override
		public void onFailure(String url, String msg) {
			Logger.e(TAG, "failed to request: " + msg);
		}
    	
    };
}
