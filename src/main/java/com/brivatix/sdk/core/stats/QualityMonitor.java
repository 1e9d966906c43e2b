/*
 * Static quality-reporting facade. init stores a Context once, and every method except the
 * playback ones does nothing (or returns null) until that Context is set. Live-streaming events go
 * straight to ApiHelper, and live statistics go to QualityDataHandler. The playback methods
 * forward to LogCollector without checking the Context, and reportInitSdk picks between an
 * immediate ApiHelper report and the log collector.
 */
package com.brivatix.sdk.core.stats;

import android.content.Context;

import com.brivatix.sdk.core.bean.StreamerStatistics;
import com.brivatix.sdk.core.net.ApiHelper;
import com.brivatix.sdk.core.stats.logcollector.LogCollector;
import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.core.util.NetworkUtil;

import java.net.URLEncoder;

public class QualityMonitor {

	private static final String TAG = QualityMonitor.class.getSimpleName();

	/**
	 * Shared by every guarded method; stays null until init receives a non-null Context, so until
	 * then those calls are no-ops.
	 */
	private static Context mContext;
	private static boolean isInit = false;

	public static void init(Context context) {
		if (context == null) {
			return ;
		}

		// Only the first non-null Context is kept, and later calls to init are ignored, so a
		// different Context cannot replace it; clear does not reset this flag.
		if (isInit) {
			return ;
		}

		mContext = context;
		isInit = true;
	}

	/**
	 * Empties the sample list held by QualityDataHandler but keeps the stored Context and init
	 * flag, so reporting keeps working afterwards.
	 */
	public static void clear() {
		if (mContext != null) {
			QualityDataHandler.getInstance(mContext).clearSampleList();
		}
	}

	// Sends the report right away when real-time, otherwise hands it to the log collector.
	public static void reportInitSdk(boolean isRealTime, String url, int delay, int errorCode, String errorMsg, boolean isSuccess){
		if(mContext != null){
			if(isRealTime){
				ApiHelper.getInstance(mContext).reportInitSdk(url, delay, errorCode, errorMsg, isSuccess);
			}else{
				LogCollector.initSdkLog(url, delay, errorCode, errorMsg, isSuccess);
			}

		}
	}

	public static void addInterfaceRequest(String url, int delay, int errorCode, String errorMsg, boolean isSuccess, String module, String action){
		if(mContext != null){
			ApiHelper.getInstance(mContext).reportInterfaceReq(url, delay, errorCode, errorMsg, isSuccess, module, action);
		}
	}

    /**
     * Goes to QualityDataHandler rather than ApiHelper, the same handler that clear and
     * getQualityStatistics use.
     */
    public static void addLiveStatistics(String lid, String url, int delayTime, String nid, StreamerStatistics statistics, String sip){
    	if(mContext != null){
            QualityDataHandler.getInstance(mContext).addLiveStatistics(lid, url, delayTime, nid, statistics, sip);
    	}
    }
    public static void reportStartLiveAction(String action,String url,String lid,int delaytime,String nid,int backCamWidth,int backCamHeight,int frontCamWidth,int frontCamHeight,String sip){
    	if(mContext != null){
    		NetworkUtil.getNetType(mContext);

    		// Stays empty if encoding throws, so the report is still sent with an empty url rather
    		// than being dropped.
    		String urlEncode="";
			try {
				urlEncode=URLEncoder.encode(url, "UTF-8");
			} catch (Exception e) {
				Logger.e(TAG, "reportStartLiveAction() Encode failed, url:"+url,e);
			}

			// Height comes before width: a front camera of width 1280 and height 720 gives
			// "720x1280".
			String cameraResolutionFront=String.format("%dx%d",frontCamHeight,frontCamWidth);
			String cameraResolutionBack=String.format("%dx%d",backCamHeight,backCamWidth);
			ApiHelper.getInstance(mContext).reportLiveStart(action, lid, urlEncode, sip, delaytime, nid, cameraResolutionFront, cameraResolutionBack);
    	}
    }

    public static void reportLiveInterrupt(String lid,String url,String sip,int delayTime,String nid,String type){
    	if(mContext != null){
			ApiHelper.getInstance(mContext).reportLiveInterrupt(lid, url, sip, delayTime, nid, type);
    	}
    }

    public static void reportPublishStatus(String lid,String url,String sip,int delayTime,String nid,String status){
    	if(mContext != null){
			ApiHelper.getInstance(mContext).reportPublishStatus(lid, url, sip, delayTime, nid, status);
    	}
    }

    public static void reportLiveStopReason(String lid,String url,String sip,int delayTime,String nid,String reason){
    	if(mContext != null){
    		ApiHelper.getInstance(mContext).reportLiveStop(lid, url, sip, delayTime, nid, reason);
    	}
    }

    public static void reportMsgError(String url, int code){
    	if(mContext != null){
			ApiHelper.getInstance(mContext).reportMsgError(url, code);
    	}
    }

    /**
     * Playback events need no prior init, since they reach LogCollector without the Context check
     * used elsewhere.
     */
    public static void playbackStart(String vid, String hwInfo, boolean isHW, String filePath, String url) {
		LogCollector.playbackStart(vid, hwInfo, isHW, filePath, url);
	}

	public static void playbackEvent(String vid, String hwInfo, int event, boolean isHW) {
		LogCollector.playbackEvent(vid, hwInfo, event, isHW);
	}

	public static void playbackBufferingEnd(String vid, String filePath, int bufDur, boolean isHW) {
		LogCollector.playbackBufferingEnd(vid, filePath, bufDur, isHW);
	}

	public static void playbackPrepared(String vid, String hwInfo, int afterOpenCostTime, int dur, boolean isHW) {
		LogCollector.playbackPrepared(vid, hwInfo, afterOpenCostTime, dur, isHW);
	}

	public static void playbackError(String vid, String filePath, int frameworkErr, int implErr, boolean isHW) {
		LogCollector.playbackError(vid, filePath, frameworkErr, implErr, isHW);
	}

	public static void playbackStatistics(String vid, String hwInfo, boolean isHW, String filePath, String url, int downloadSpeed, int delay, int dataLossRate) {
		LogCollector.playbackStatistics(vid, hwInfo, isHW, filePath, url, downloadSpeed, delay, dataLossRate);
	}

    /**
     * Returns null before init, so callers must handle a missing result.
     */
    public static QualityStatistics getQualityStatistics() {
        if (mContext != null) {
            return QualityDataHandler.getInstance(mContext).getQualityStatistics();
        } else {
            return null;
        }
    }
}
