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
	
	private static EVSdk mInstance;
	
	private Context mContext;
	
	private static String mTraceId = "";
	
	private String mAppId;
    private String mSecretKey;
    private String mUserData;
    
    private Handler mHandler;
    
    private static boolean mIsOK = false;
    private static OnSDKInitListener mListener;
    
    private static final int MAX_TRY_COUNT = 5;
    private int mTryCount = 0;
    
    public interface OnSDKInitListener {
        abstract public void onSuccess();
        abstract public void onFailed(int errorCode, String errorInfo);
    }
	
	/**
	 * 初始化SDK
	 * @param context Android环境Context
     * @param appid 公钥
     * @param access 公密钥
     * @param secret 私钥
     * @param userdata 用户唯一标识
     */
    public static EVSdk init(Context context, String appid, String access, String secret, String userdata) {
        if (mInstance == null && context != null) {
            mInstance = new EVSdk(context, appid, access, secret, userdata);
        }
        return mInstance;
    }
    
    /**
     * 开启调试信息输出
     */
    public static void enableDebugLog() {
    	Logger.enableDebug();
    }
    
    /**
     * 查询是否初始化完成
     * @return true表示初始化完成
     */
    public static boolean isInitOK() {
    	return mIsOK;
    }

    /**
     * 如果SDK不工作时销毁
     */
    public static void destroy() {
    	mInstance = null;
    }
    
    public static void setInitListener(OnSDKInitListener listener) {
    	mListener = listener;
    }
    
    private EVSdk(Context context, String appid, String access, String secret, String userdata) {
    	if (userdata == null || TextUtils.isEmpty(userdata)) {
    		userdata = "anonymous";
    	}
    	mContext = context;
    	mAppId = appid;
    	mSecretKey = secret;
    	mUserData = userdata;
    	
    	mHandler = new Handler(context.getMainLooper());
    	
    	Preferences.getInstance(context).putString("key_sdk_trace_id", "");
    	Preferences.getInstance(context).putString("key_sdk_user_id", userdata);
    	
    	Preferences.getInstance(context).putString("key_sdk_app_id", appid);
        Preferences.getInstance(context).putString("key_sdk_access_key", access);
        Preferences.getInstance(context).putString("key_sdk_secret_key", secret);
        
        context.startService(new Intent(context, ResourceMonitorService.class));
        LogCollector.init(context);
        LogCollector.upload(false);
        
        QualityMonitor.init(context);
        
        mIsOK = false;
    	
    	initSdk(context, appid, secret, userdata);
    }
    
    private void initSdk(final Context context, final String appid, final String secret, String userdata) {
    	final long start = System.currentTimeMillis();
    	ApiHelper.getInstance(context).sdkManager_init(appid, secret, userdata, new MyRequestCallBack<SdkInitEntity>() {

			@Override
			public void onSuccess(String url, SdkInitEntity result) {
				mTraceId = result.getTraceid();
	    		if (mTraceId == null || TextUtils.isEmpty(mTraceId)) {
	    			startTryInit(-1, "trace id was empty!");
	    		} else {
	    			mIsOK = true;
	    			notifySuccess();
	    			mTryCount = 0;
	    		}
	    		Preferences.getInstance(context).putString("key_sdk_trace_id", mTraceId);
	    		
	    		QualityMonitor.addInterfaceRequest(url, (int) (System.currentTimeMillis() - start), 0, "", true, "sdk", "initsdk");
			}

			@Override
			public void onError(String url, int errorCode, String errorInfo) {
				super.onError(url, errorCode, errorInfo);
				Logger.w(TAG, "init sdk error: " + errorInfo);
				startTryInit(errorCode, errorInfo);
				
				QualityMonitor.addInterfaceRequest(url, (int) (System.currentTimeMillis() - start), errorCode, errorInfo, 
						false, "sdk", "initsdk");
			}

			@Override
			public void onFailure(String url, String msg) {
				Logger.w(TAG, "init sdk failed: " + msg);
				startTryInit(-1, msg);
				
				QualityMonitor.addInterfaceRequest(url, (int) (System.currentTimeMillis() - start), -1, msg, 
						false, "sdk", "initsdk");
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
    
    private void startTryInit(int errCode, String msg) {
    	if (mInstance == null) {
            return;
        }
    	mTryCount++;
    	if (mTryCount > MAX_TRY_COUNT) {
    		Logger.e(TAG, "init sdk failed after try " + MAX_TRY_COUNT + " times!");
    		Preferences.getInstance(mContext).putString("key_sdk_trace_id", "");
    		mIsOK = false;
    		mInstance = null;
    		notifyFail(errCode, msg);
    	} else {
    		tryInit();
    	}
    }
    
    private void tryInit() {
    	try {
    		Thread.sleep(1000 * mTryCount * mTryCount);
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
}
