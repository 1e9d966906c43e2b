/*
 * Drives an EVVideoView playback session, relays its player events to app listeners on the main
 * thread, and records quality events through QualityMonitor. onCreate loads the native player
 * libraries. When the SDK trace id is present, onCreate also attaches the media-player listeners
 * in initVideoView. watchStart then opens the URL and id given by setPlayUrl and setLid. The
 * lifecycle methods map activity states to pause, stop, background play or release. mStartPlayTime
 * and mBufferingStartTime are shared between the start calls and the listener callbacks to compute
 * prepare and buffering durations.
 */
package com.brivatix.sdk.player.base;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.brivatix.sdk.core.EVSdk;
import com.brivatix.sdk.core.stats.QualityMonitor;
import com.brivatix.sdk.core.stats.logcollector.utils.LogConstants;
import com.brivatix.sdk.core.util.Logger;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class EVPlayerBase {

    private static final String TAG = EVPlayerBase.class.getSimpleName();

    private Context mContext;
    private Handler mHandler;

    private String mUrl;
    /**
     * Default id for statistics until setLid is called. setLid may replace it with any value,
     * including null.
     */
    private String mLid = "unknown";

    /**
     * Never changed in this class, so every guarded QualityMonitor call below is made.
     */
    private boolean mStatisticsOn = true;

    private EVPlayerParameter mParameter;
    private EVVideoView mVideoView;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnInfoListener mOnInfoListener;
    private OnErrorListener mOnErrorListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    /**
     * Set in watchStart; the prepared callback reports the time elapsed since then.
     */
    private long mStartPlayTime;        //开始播放
    /**
     * Overwritten on each buffering start; the buffering end event measures from the most recent
     * one.
     */
    private long mBufferingStartTime;   //缓冲开始

    /**
     * The boolean results of these listeners are never read by this class.
     */
    public interface OnPreparedListener {
        boolean onPrepared();
    }

    public interface OnCompletionListener {
        boolean onCompletion();
    }

    public interface OnInfoListener {
        boolean onInfo(int info, int extra);
    }

    public interface OnErrorListener {
        boolean onError(int error, int extra);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height);
    }

    public EVPlayerBase(Context context) {
        mContext = context;
        // Listener calls are posted here so that app code runs on the main thread.
        mHandler = new Handler(context.getMainLooper());
    }

    public void setParameter(EVPlayerParameter parameter) {
        mParameter = parameter;
    }

    public void setVideoView(EVVideoView videoview) {
        mVideoView = videoview;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        mOnVideoSizeChangedListener = l;
    }

    /**
     * Has effect only if setVideoView was called first; otherwise the controller is dropped.
     */
    public void setMediaController(IMediaController controller) {
        if (mVideoView != null) {
            mVideoView.setMediaController(controller);
        }
    }

    public void setPlayUrl(String url) {
        mUrl = url;
    }

    public void setLid(String lid) {
        mLid = lid;
    }

    /**
     * Requires setParameter, setVideoView and onCreate beforehand. mParameter and mVideoView are
     * used without checks, and the prepared listener that starts playback is attached in onCreate.
     */
    public void watchStart() {

        mStartPlayTime = System.currentTimeMillis();
        if (mStatisticsOn) {
            QualityMonitor.playbackStart(mLid, "", mParameter.isLive(), "", mUrl);
        }

        mVideoView.setVideoPath(mUrl, false);
        mVideoView.requestFocus();
    }

    /**
     * Records a close event before stopping; does nothing when no video view is set.
     */
    public void watchStop() {
        if (mVideoView != null) {
            if (mStatisticsOn) {
                QualityMonitor.playbackEvent(mLid, "", LogConstants.PLAYBACK_CLOSE, mParameter.isLive());
            }
            mVideoView.stopPlayback();
        }
    }

    /**
     * Must run before watchStart. If EVSdk has no trace id, the error listener gets -2000 and the
     * view is left without any attached listeners.
     */
    public void onCreate() {
        IjkMediaPlayer.loadLibrariesOnce(null);
        // Paired with native_profileEnd in onDestroy.
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        final String traceId = EVSdk.getTraceId();
        if (traceId == null || TextUtils.isEmpty(traceId)) {
            Logger.e(TAG, "sdk was not init or init failed");
            notifyErrorListener(-2000, 0);
        } else {
            initVideoView();
        }
    }

    public void onStart() {
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    public void onResume() {

    }

    public void onPause() {

    }

    /**
     * With background play disabled, a playing video is only paused, while one that is not playing
     * is closed and recorded. With background play enabled, the view enters background mode
     * instead.
     */
    public void onStop() {
        if (mVideoView != null) {
            if (!mVideoView.isBackgroundPlayEnabled()) {
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                } else {
                    Logger.d(TAG, "playback event: close");
                    if (mStatisticsOn) {
                        QualityMonitor.playbackEvent(mLid, "", LogConstants.PLAYBACK_CLOSE, mParameter.isLive());
                    }
                    mVideoView.stopPlayback();
                }
            } else {
                mVideoView.enterBackground();
            }
        }
    }

    /**
     * Records the close, stops playback and background play, then releases the view. Profiling
     * ends even when no view is set.
     */
    public void onDestroy() {
        if (mVideoView != null) {
            if (mStatisticsOn) {
                QualityMonitor.playbackEvent(mLid, "", LogConstants.PLAYBACK_CLOSE, mParameter.isLive());
            }

            mVideoView.stopPlayback();
            mVideoView.stopBackgroundPlay();
            mVideoView.release(true);
        }

        IjkMediaPlayer.native_profileEnd();
    }

    /**
     * Setup is skipped when the view or context is missing, and then no player events reach the
     * app or QualityMonitor.
     */
    private void initVideoView() {
        if (null == mVideoView || null == mContext) {
            return;
        }

        mVideoView.initVideoView(mContext, false);
        mVideoView.setVisibility(View.VISIBLE);

        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {

                // Posted to the main thread; playback starts below whatever the listener returns.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mOnPreparedListener) {
                            mOnPreparedListener.onPrepared();
                        }
                    }
                });

                mVideoView.start();
                Logger.d(TAG, "playback event: prepared");
                if (mStatisticsOn) {
                    // Prepare time is measured from watchStart: watchStart at t=5000 ms and
                    // prepared at t=5800 ms gives 800.
                    QualityMonitor.playbackPrepared(mLid, "", 3, (int) (System.currentTimeMillis() - mStartPlayTime), mParameter.isLive());
                }
            }
        });

        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mOnCompletionListener) {
                            mOnCompletionListener.onCompletion();
                        }
                    }
                });
            }
        });

        mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {

                // Every info code is forwarded to the app, including codes the switch ignores.
                notifyInfoListener(what, extra);

                switch (what) {
                    case 20001: // open input started
                        Logger.d(TAG, "playback event: start open input");
                        if (mStatisticsOn) {
                            QualityMonitor.playbackEvent(mLid, "", LogConstants.PLAYBACK_OPEN_INPUT, mParameter.isLive());
                        }
                        break;
                    case 20002: // find stream info started
                        Logger.d(TAG, "playback event: start find stream info");
                        if (mStatisticsOn) {
                            QualityMonitor.playbackEvent(mLid, "", LogConstants.PLAYBACK_FIND_STREAM_INFO, mParameter.isLive());
                        }
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        Logger.d(TAG, "playback event: buffering start");
                        mBufferingStartTime = System.currentTimeMillis();
                        if (mStatisticsOn) {
                            QualityMonitor.playbackEvent(mLid, "", LogConstants.PLAYBACK_BUFFERING_START, mParameter.isLive());
                        }
                        break;
                    // A start at t=10000 ms and an end at t=10350 ms yields a reported duration of
                    // 350.
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        Logger.d(TAG, "playback event: buffering end");
                        if (mStatisticsOn) {
                            QualityMonitor.playbackBufferingEnd(mLid, "", (int) (System.currentTimeMillis() - mBufferingStartTime), mParameter.isLive());
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {

                // Every player error goes both to the app listener and to QualityMonitor, with the
                // raw codes.
                notifyErrorListener(what, extra);

                if (mStatisticsOn) {
                    QualityMonitor.playbackError(mLid, "", what, extra, mParameter.isLive());
                }

                return true;
            }
        });

        mVideoView.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, final int width, final int height, int sar_num, int sar_den) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnVideoSizeChangedListener != null) {
                            mOnVideoSizeChangedListener.onVideoSizeChanged(width, height);
                        }
                    }
                });
            }
        });

        mVideoView.setOnStatisticsUpdateListener(new IMediaPlayer.OnStatisticsUpdateListener() {
            @Override
            public void onStatisticsUpdateListener(IMediaPlayer mp, int rate, int extra) {
                // The cast to int happens before multiplying by 8, so rate 12345 becomes 12.345,
                // then 12, then 96.
                int download_rate = (int) (rate / 1000f) * 8;
                int download_size = extra;
                // The buffered state is read from the view at each statistics update.
                int percentage = mVideoView.getBufferedState();
                if (mStatisticsOn) {
                    QualityMonitor.playbackStatistics(mLid, "", mParameter.isLive(), mUrl, "", download_rate, download_size, percentage);
                }
            }
        });

        // Every completed seek is recorded as a drag event.
        mVideoView.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                Logger.d(TAG, "playback event: drag");
                if (mStatisticsOn) {
                    QualityMonitor.playbackEvent(mLid, "", LogConstants.PLAYBACK_DRAG, mParameter.isLive());
                }
            }
        });
    }

    /**
     * The listener is read when the runnable runs, so a listener set between the post and the run
     * is the one called.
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

}
