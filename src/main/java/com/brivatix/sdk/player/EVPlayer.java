/*
 * Resolves a stream address through the locate and redirect requests, then hands the final address
 * to the wrapped EVPlayerBase for playback. watchStart issues the locate request. A non-direct
 * answer goes to liveShowRedirect, which repeats the redirect request for each non-direct answer.
 * Once an answer is direct, startPlay sets the id and URL on the base player and starts it.
 * Listener setters store each listener here and forward it to the base player, so one listener
 * receives both resolution errors (-3001, -3002) and playback events. The timing and outcome of
 * each request are recorded through QualityMonitor.
 */
package com.brivatix.sdk.player;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.brivatix.sdk.core.bean.AddrEntity;
import com.brivatix.sdk.core.bean.HeaderEntity;
import com.brivatix.sdk.core.bean.LocateInfoEntity;
import com.brivatix.sdk.core.net.ApiHelper;
import com.brivatix.sdk.core.net.MyRequestCallBack;
import com.brivatix.sdk.core.stats.QualityMonitor;
import com.brivatix.sdk.player.base.EVPlayerBase;
import com.brivatix.sdk.player.base.EVPlayerParameter;
import com.brivatix.sdk.player.base.EVVideoView;
import com.brivatix.sdk.player.base.IMediaController;

import java.util.List;

public class EVPlayer {

    private static final String TAG = EVPlayer.class.getSimpleName();

    private Context mContext;
    private EVPlayerBase mBasePlayer;
    /**
     * Id sent with playback statistics. It is taken from the first address's lid, else its fid,
     * and is left unchanged when both are empty.
     */
    private String mLid;

    /**
     * Bound to the context's main looper, so error and info notifications posted from request
     * callbacks run on the main thread.
     */
    private Handler mHandler;

    /**
     * Kept so the notify methods here can call them; the same objects are also handed to the base
     * player.
     */
    private EVPlayerBase.OnPreparedListener mOnPreparedListener;
    private EVPlayerBase.OnCompletionListener mOnCompletionListener;
    private EVPlayerBase.OnInfoListener mOnInfoListener;
    private EVPlayerBase.OnErrorListener mOnErrorListener;
    private EVPlayerBase.OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    private long mStartPlayTime;        //开始播放
    private long mBufferingStartTime;   //缓冲开始

    /**
     * The base player is created at once, so parameters, views and listeners set later reach it by
     * forwarding.
     */
    public EVPlayer(Context context) {
        mContext = context;
        mBasePlayer = new EVPlayerBase(context);
        mHandler = new Handler(context.getMainLooper());
    }

    public void setParameter(EVPlayerParameter parameter) {
        mBasePlayer.setParameter(parameter);
    }

    public void setVideoView(EVVideoView videoview) {
        mBasePlayer.setVideoView(videoview);
    }

    public void setOnPreparedListener(EVPlayerBase.OnPreparedListener l) {
        mOnPreparedListener = l;
        mBasePlayer.setOnPreparedListener(l);
    }

    public void setOnCompletionListener(EVPlayerBase.OnCompletionListener l) {
        mOnCompletionListener = l;
        mBasePlayer.setOnCompletionListener(l);
    }

    public void setOnInfoListener(EVPlayerBase.OnInfoListener l) {
        mOnInfoListener = l;
        mBasePlayer.setOnInfoListener(l);
    }

    public void setOnErrorListener(EVPlayerBase.OnErrorListener l) {
        mOnErrorListener = l;
        mBasePlayer.setOnErrorListener(l);
    }

    public void setOnVideoSizeChangedListener(EVPlayerBase.OnVideoSizeChangedListener l) {
        mOnVideoSizeChangedListener = l;
        mBasePlayer.setOnVideoSizeChangedListener(l);
    }

    public void setMediaController(IMediaController controller) {
        mBasePlayer.setMediaController(controller);
    }

    /**
     * Returns at once; playback starts only from the locate callback. Only the first entry of the
     * returned address list is used.
     */
    public void watchStart(String uri) {

        // Start time for the reported delay: with start at t=1000 ms and the callback at t=1250
        // ms, the delay is 250.
        final long start = System.currentTimeMillis();
        ApiHelper.getInstance(mContext).videoLocate(uri, new MyRequestCallBack<LocateInfoEntity>() {
            @Override
            public void onSuccess(String url, LocateInfoEntity result) {
                // An empty list is reported to the error listener as -3001, yet the request itself
                // is still recorded below as successful.
                if (result.getAddrs().size() > 0) {
                    AddrEntity playSched = result.getAddrs().get(0);
                    if (!TextUtils.isEmpty(playSched.getLid())) {
                        mLid = playSched.getLid();
                    } else if (!TextUtils.isEmpty(playSched.getFid())) {
                        mLid = playSched.getFid();
                    }

                    // A non-direct address needs another resolution step, using the extra headers
                    // that the answer supplies.
                    if (!playSched.isDirect()) {
                        liveShowRedirect(playSched.getAddr(), playSched.getAdd_headers());
                    } else {
                        startPlay(playSched.getAddr());
                    }

                } else {
                    notifyErrorListener(-3001, 0);
                }

                reportLiveShow(url, (int) (System.currentTimeMillis() - start), 0, "", true);
            }

            @Override
            public void onError(String url, int errorCode, String errorInfo) {
                // Both failure paths send -3001 to the listener. onError records the server's
                // code, while onFailure records -1 with the message.
                notifyErrorListener(-3001, 0);
                reportLiveShow(url, (int) (System.currentTimeMillis() - start), errorCode, errorInfo, false);
                super.onError(url, errorCode, errorInfo);
            }

            public void onFailure(String url, String msg) {
                notifyErrorListener(-3001, 0);
                reportLiveShow(url, (int) (System.currentTimeMillis() - start), -1, msg, false);
            }
        });
    }

    public void watchStop() {
        mBasePlayer.watchStop();
    }

    public void onCreate() {
        mBasePlayer.onCreate();
    }

    public void onStart() {
        mBasePlayer.onStart();
    }

    public void onResume() {
        mBasePlayer.onResume();
    }

    public void onPause() {
        mBasePlayer.onPause();
    }

    public void onStop() {
        mBasePlayer.onStop();
    }

    public void onDestroy() {
        mBasePlayer.onDestroy();
    }

    /**
     * The listener field is read when the runnable runs, not when it is posted, so the listener
     * current at that moment is called.
     */
    private void notifyInfoListener(final int info, final int extra) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != mOnInfoListener) {
                    mOnInfoListener.onInfo(info, extra);
                }
            }
        });
    }

    private void notifyErrorListener(final int error, final int extra) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != mOnErrorListener) {
                    mOnErrorListener.onError(error, extra);
                }
            }
        });
    }

    /**
     * Resolves one redirect hop. Each non-direct answer calls this method again, so the chain ends
     * only at a direct address or a failure. Failures here report -3002 instead of -3001, and
     * unlike watchStart this path leaves mLid as it is.
     */
    private void liveShowRedirect(String addr, List<HeaderEntity> headers) {
        final long start = System.currentTimeMillis();
        ApiHelper.getInstance(mContext).liveShowRedirect(addr, headers, new MyRequestCallBack<LocateInfoEntity>() {
            @Override
            public void onSuccess(String url, LocateInfoEntity result) {
                if (result.getAddrs().size() > 0) {
                    AddrEntity videoSched = result.getAddrs().get(0);

                    if (!videoSched.isDirect()) {
                        liveShowRedirect(videoSched.getAddr(), videoSched.getAdd_headers());
                    } else {
                        startPlay(videoSched.getAddr());
                    }

                } else {
                    notifyErrorListener(-3002, 0);
                }

                // Recorded once per hop, each hop with its own start time.
                reportRedirect(url, (int) (System.currentTimeMillis() - start), 0, "", true);
            }

            @Override
            public void onError(String url, int errorCode, String errorInfo) {
                notifyErrorListener(-3002, 0);
                reportRedirect(url, (int) (System.currentTimeMillis() - start), errorCode, errorInfo, false);
                super.onError(url, errorCode, errorInfo);
            }

            public void onFailure(String url, String msg) {
                notifyErrorListener(-3002, 0);
                reportRedirect(url, (int) (System.currentTimeMillis() - start), -1, msg, false);
            }
        });
    }

    /**
     * The id set here replaces the base player's default, even when it is still null.
     */
    private void startPlay(String url) {
        if (mBasePlayer != null) {
            mBasePlayer.setLid(mLid);
            mBasePlayer.setPlayUrl(url);
            mBasePlayer.watchStart();
        }
    }

    /**
     * Both report methods tag the request with the same group and differ only in the step name.
     */
    private void reportRedirect(String url, int delay, int errCode, String msg, boolean success) {
        QualityMonitor.addInterfaceRequest(url, delay, errCode, msg, success, "livewatchsched", "redirect");
    }

    private void reportLiveShow(String url, int delay, int errCode, String msg, boolean success) {
        QualityMonitor.addInterfaceRequest(url, delay, errCode, msg, success, "livewatchsched", "liveshow");
    }
}
