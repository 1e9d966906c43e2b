/*
 * Wraps an EVStreamer for live pushing. Camera, preview, audio, background-music and lifecycle
 * calls pass straight through to the streamer. startStreaming first asks ApiHelper to locate a
 * push address, then uses the first address of the result. A direct address starts the streamer at
 * once; any other is resolved through a chain of redirect requests until a direct address comes
 * back. Streamer errors and infos, and locate or redirect failures, are posted to the main looper
 * before reaching the app's listeners, and each locate or redirect request reports its elapsed
 * time and outcome to QualityMonitor.
 */
package com.brivatix.sdk.live.wrapper;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;

import com.brivatix.sdk.core.bean.AddrEntity;
import com.brivatix.sdk.core.bean.LocateInfoEntity;
import com.brivatix.sdk.core.net.ApiHelper;
import com.brivatix.sdk.core.net.MyRequestCallBack;
import com.brivatix.sdk.core.stats.QualityMonitor;
import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.EVStreamerParameter;
import com.brivatix.sdk.live.base.OnErrorListener;
import com.brivatix.sdk.live.base.OnInfoListener;
import com.brivatix.sdk.live.base.EVStreamer;
import com.brivatix.sdk.live.base.audio.EVBgmPlayer;
import com.brivatix.sdk.live.base.util.FileUtil;
import com.brivatix.sdk.live.base.view.CameraPreview;

import java.util.List;

/**
 * Description：Live control
 */
public class EVLive {

    private static final String TAG = EVLive.class.getSimpleName();

    private Context mContext;
    /**
     * Bound to the main looper, so listener callbacks run on the main thread whichever thread the
     * streamer or network callback fired on.
     */
    private Handler mHandler;

    private EVStreamer mEVStreamer;

    /**
     * Taken only from the first address of the locate result; redirect hops never change it, and
     * startStreamer hands it to the streamer.
     */
    private String mLid; // live id
    /**
     * Holds the last locate result that had at least one address; liveStart reads its first entry.
     */
    private LocateInfoEntity mPushLocList;
    /**
     * The app listeners are read when the posted runnable runs, not when it is posted, so a
     * listener set in between still gets the event and a null one drops it.
     */
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;

    public EVLive(Context context) {
        mContext = context;
        mEVStreamer = new EVStreamer(mContext);
        // Wiring the internal listeners here routes every streamer error and info through the
        // main-thread handler.
        mEVStreamer.setOnErrorListener(mErrorListener);
        mEVStreamer.setOnInfoListener(mInfoListener);

        mHandler = new Handler(mContext.getMainLooper());
    }

    /**
     * Set up live push paramters
     *
     * @param parameter Stream parameters
     */
    public void setParameter(EVStreamerParameter parameter) {
        mEVStreamer.setParameter(parameter);
    }

    /**
     * Set the camera for preview and live streaming
     *
     * @param previewView the view to show camera
     */
    public void setCameraPreview(CameraPreview previewView) {
        mEVStreamer.createPreview(previewView);
    }

    /**
     * Create preview camera
     */
    public void createPreview(SurfaceTexture surfaceTexture, int width, int height) {
        mEVStreamer.createPreview(surfaceTexture, width, height);
    }

    public void updatePreview(int width, int height) {
        mEVStreamer.updatePreview(width, height);
    }

    public void destroyPreview() {
        mEVStreamer.destroyPreview();
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * Switch the audio mute state
     */
    public void switchAudioMute() {
        mEVStreamer.switchAudioMute();
    }

    /**
     * Switch the camera between front and back
     */
    public void switchCamera() {
        mEVStreamer.switchCamera();
    }

    /**
     * turn camera flashlight on/off
     */
    public void switchFlashlight() {
        mEVStreamer.switchFlashlight();
    }

    /**
     * turn the beauty on/off
     */
    public void switchBeauty(boolean beautyOn) {
        if (mEVStreamer != null) {
            mEVStreamer.switchBeauty(beautyOn);
        }
    }

    /**
     * set the zoom parameter for the camera
     *
     * @param zoomRatio Zoom ratio to use.
     */
    public void setCameraZoom(int zoomRatio) {
        mEVStreamer.setCameraZoom(zoomRatio);
    }

    public void addWaterMarkLogo(String path, int x, int y, int width, int height, int alpha) {
        mEVStreamer.addWaterMarkLogo(path, x, y, width, height, alpha);
    }

    public void setBgmPlayer(EVBgmPlayer bgmPlayer) {
        if (mEVStreamer != null) {
            mEVStreamer.setBgmPlayer(bgmPlayer);
        }
    }

    /**
     * start playing a background music
     */
    public boolean startBgmPlayer(String localFile, boolean repeat) {
        // When the file is missing, the error code is posted asynchronously and false is returned
        // at once, so the caller sees both outcomes.
        if (mEVStreamer == null) return false;
        if (FileUtil.isFileExist(localFile)) {
            return mEVStreamer.startBgmPlayer(localFile, repeat);
        } else {
            notifyErrorListener(LiveConstants.EV_LIVE_ERROR_BGM_FILE_PATH);
        }
        return false;
    }

    /**
     * to stop the playing background music
     */
    public boolean stopBgmPlayer() {
        if (mEVStreamer == null) return false;
        return mEVStreamer.stopBgmPlayer();
    }

    /**
     * Notify whether a headset is plugged in
     */
    public void setHeadsetPlugged(boolean headsetPlugged) {
        if (mEVStreamer != null) {
            mEVStreamer.setHeadsetPlugged(headsetPlugged);
        }
    }

    /**
     * Begin to live stream
     */
    public void startStreaming(String liveUrl) {
        // Captured before the request so that cost covers the whole round trip; for example, a
        // start of 1000 and a callback at 1350 give a cost of 350 ms.
        final long start = System.currentTimeMillis();
        ApiHelper.getInstance(mContext).videoLocate(liveUrl, new MyRequestCallBack<LocateInfoEntity>() {

            @Override
            public void onSuccess(String url, LocateInfoEntity obj) {
                // Only a non-empty address list is stored and started; an empty list reaches the
                // listener as a push-locate error.
                if (obj.getAddrs().size() > 0) {
                    mPushLocList = obj;
                    mLid = mPushLocList.getAddrs().get(0).getLid();
                    liveStart();
                } else {
                    notifyErrorListener(LiveConstants.EV_LIVE_PUSH_LOCATE_ERROR);
                }
                // report the push locate result and elapsed time
                int cost = (int) (System.currentTimeMillis() - start);
                // Reported with errcode 0 and success true whichever branch ran above.
                reportPushLocate(url, cost, 0, "", true);
            }

            @Override
            public void onError(String url, int errorCode, String errorMsg) {
                notifyErrorListener(LiveConstants.EV_LIVE_PUSH_LOCATE_ERROR);
                int cost = (int) (System.currentTimeMillis() - start);
                reportPushLocate(url, cost, errorCode, errorMsg, false);
                // The parent callback runs only after the error has been posted and reported.
                super.onError(url, errorCode, errorMsg);
            }

            // A transport failure carries no server code, so it is reported with -1 and the raw
            // error text.
            public void onFailure(String url, String error) {
                Logger.e(TAG, "failed to live start: " + error);
                notifyErrorListener(LiveConstants.EV_LIVE_PUSH_LOCATE_ERROR);
                int cost = (int) (System.currentTimeMillis() - start);
                reportPushLocate(url, cost, -1, error, false);
            }
        });
    }

    /**
     * terminate live streaming
     */
    public void stopLive() {
        // Only the stream is stopped; mLid and the stored locate result stay as they are.
        if (mEVStreamer != null) {
            mEVStreamer.stopStream();
        }
    }

    public void onCreate() {
        if (mEVStreamer != null) {
            mEVStreamer.onCreate();
        }
    }

    public void onStart() {
        if (mEVStreamer != null) {
            mEVStreamer.onStart();
        }
    }

    public void onResume() {
        if (mEVStreamer != null) {
            mEVStreamer.onResume();
        }
    }

    public void onPause() {
        if (mEVStreamer != null) {
            mEVStreamer.onPause();
        }
    }
    public void onStop(){
        if (mEVStreamer != null) {
            mEVStreamer.onStop();
        }
    }
    public void onDestroy() {
        if (mEVStreamer != null) {
            mEVStreamer.onDestroy();
        }
    }

    /**
     * Only the first address is used: a non-direct entry is resolved through a redirect request
     * carrying its extra headers, and a direct one starts the streamer.
     */
    private void liveStart() {
        if (mPushLocList.getAddrs().size() > 0) {
            AddrEntity entity = mPushLocList.getAddrs().get(0);
            if (!entity.isDirect()) {
                liveStartRedirect(entity.getAddr(), entity.getAdd_headers());
            } else {
                startStreamer(entity.getAddr());
            }
        }
    }

    /**
     * Both report helpers use the "livepushsched" category and differ only in the step name.
     */
    private void reportPushLocate(String url, int cost, int errcode, String errMsg, boolean success) {
        QualityMonitor.addInterfaceRequest(url, cost, errcode, errMsg, success,
                "livepushsched",
                "pushlocate");
    }

    private void reportRedirect(String url, int cost, int errcode, String errMsg, boolean success) {
        QualityMonitor.addInterfaceRequest(url, cost, errcode, errMsg, success,
                "livepushsched",
                "redirect");
    }

    private void notifyInfoListener(final int info) {
        // Posting rather than calling directly moves the callback off the network or streamer
        // thread onto the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != mOnInfoListener) {
                    mOnInfoListener.onInfo(info);
                }
            }
        });
    }

    private void notifyErrorListener(final int error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != mOnErrorListener) {
                    mOnErrorListener.onError(error);
                }
            }
        });
    }

    /**
     * Each hop is a new request with its own start time and its own report; it recurses while the
     * first returned entry is not direct. For example, A (not direct) then B (direct) gives two
     * redirect reports and then startStreamer(B).
     */
    private void liveStartRedirect(final String pushRedirectURL, final List heads) {
        final long start = System.currentTimeMillis();
        ApiHelper.getInstance(mContext).liveStartRedirect(pushRedirectURL, heads, new MyRequestCallBack<LocateInfoEntity>() {
            @Override
            public void onSuccess(final String url, LocateInfoEntity obj) {
                if (obj.getAddrs().size() > 0) {
                    AddrEntity entity = obj.getAddrs().get(0);
                    if (!entity.isDirect()) {
                        liveStartRedirect(entity.getAddr(), entity.getAdd_headers()); // 此处为递归
                    } else {
                        startStreamer(entity.getAddr());
                    }
                } else {
                    notifyErrorListener(LiveConstants.EV_LIVE_PUSH_REDIRECT_ERROR);
                }
                // Success is reported after the next hop's request has already been issued, so the
                // recorded cost of this hop includes that call.
                int cost = (int) (System.currentTimeMillis() - start);
                reportRedirect(url, cost, 0, "", true);
            }

            @Override
            public void onError(String url, int code, String e) {
                notifyErrorListener(LiveConstants.EV_LIVE_PUSH_REDIRECT_ERROR);
                int cost = (int) (System.currentTimeMillis() - start);
                reportRedirect(url, cost, code, e, false);
                super.onError(url, code, e);
            }

            // Reported with -1 because a transport failure carries no server code.
            public void onFailure(String url, String error) {
                notifyErrorListener(LiveConstants.EV_LIVE_PUSH_REDIRECT_ERROR);
                int cost = (int) (System.currentTimeMillis() - start);
                reportRedirect(url, cost, -1, error, false);
            }
        });
    }

    /**
     * The lid and url are set before startStream, so the stream starts with both.
     */
    private void startStreamer(String addr) {
        if (mEVStreamer != null) {
            mEVStreamer.setLid(mLid);
            mEVStreamer.setUrl(addr);
            mEVStreamer.startStream();
        }
    }

    /**
     * Returns true to the streamer whether or not an app listener is set.
     */
    private OnErrorListener mErrorListener = new OnErrorListener() {
        @Override
        public boolean onError(int error) {
            notifyErrorListener(error);
            return true;
        }
    };

    private OnInfoListener mInfoListener = new OnInfoListener() {
        @Override
        public boolean onInfo(int info) {
            notifyInfoListener(info);
            return true;
        }
    };
}
