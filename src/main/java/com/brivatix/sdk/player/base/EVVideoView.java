/*
 * Wraps one IjkMediaPlayer at a time, replacing it on each setVideoPath and dropping it on
 * release. A start request made before the player is prepared is remembered and carried out in the
 * prepared callback, and pause or release can cancel it. Background play is tracked by two flags
 * that stopPlayback checks before stopping.
 */
package com.brivatix.sdk.player.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The view a stream plays in. It creates its player in initVideoView, opens a URL with
 * setVideoPath and forwards the player's events to the listeners set on it.
 */
public class EVVideoView extends View {
    private IMediaPlayer mMediaPlayer;
    private IMediaController mMediaController;
    private boolean mBackgroundPlayEnabled;
    private boolean mInBackground;
    private boolean mPrepared;
    /**
     * Pending start: set by autoStart or by start() before preparation, cleared by pause() and
     * release(true), and read when onPrepared fires.
     */
    private boolean mStartWhenPrepared;
    private int mBufferedPercent;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private IMediaPlayer.OnStatisticsUpdateListener mOnStatisticsUpdateListener;
    private IMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;

    public EVVideoView(Context context) {
        super(context);
    }

    public EVVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EVVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Makes the view ready to play; with background play, stopPlayback in the background keeps
     * nothing from playing until stopBackgroundPlay.
     */
    public void initVideoView(Context context, boolean backgroundPlay) {
        mBackgroundPlayEnabled = backgroundPlay;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Opens path in a new player; with autoStart, playback starts once it is prepared.
     */
    public void setVideoPath(String path, boolean autoStart) {
        // Any earlier player is released before the new one is made, so at most one exists. The
        // pending start is then taken from autoStart.
        release(false);
        mStartWhenPrepared = autoStart;
        IjkMediaPlayer player = new IjkMediaPlayer();
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // mPrepared gates start() and pause(). Until it is true, those calls only change
                // mStartWhenPrepared or do nothing.
                mPrepared = true;
                if (mMediaController != null) {
                    mMediaController.setEnabled(true);
                }
                // This listener is read when the event fires, so one set after setVideoPath still
                // gets it.
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
                if (mStartWhenPrepared) {
                    start();
                }
            }
        });
        player.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                mBufferedPercent = percent;
            }
        });
        // These six listeners are copied when the player is made. Setting one later reaches only
        // the next player created by setVideoPath.
        player.setOnCompletionListener(mOnCompletionListener);
        player.setOnInfoListener(mOnInfoListener);
        player.setOnErrorListener(mOnErrorListener);
        player.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
        player.setOnStatisticsUpdateListener(mOnStatisticsUpdateListener);
        player.setOnSeekCompleteListener(mOnSeekCompleteListener);
        mMediaPlayer = player;
        player.setDataSource(path);
        player.prepareAsync();
    }

    public void setMediaController(IMediaController controller) {
        mMediaController = controller;
        if (controller != null) {
            controller.setAnchorView(this);
            // A controller attached before preparation starts disabled. onPrepared enables it and
            // release disables it.
            controller.setEnabled(mPrepared);
        }
    }

    /**
     * Starts a prepared player, or starts it once it is prepared.
     */
    public void start() {
        if (mMediaPlayer != null && mPrepared) {
            mMediaPlayer.start();
        } else {
            // Without a prepared player the request is kept, so setVideoPath(path, false) followed
            // by start() still plays once preparation ends.
            mStartWhenPrepared = true;
        }
    }

    public void pause() {
        // Clearing first also cancels a start still waiting for preparation.
        mStartWhenPrepared = false;
        if (mMediaPlayer != null && mPrepared) {
            mMediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * Stops and drops the player; with background play in the background, it keeps playing.
     */
    public void stopPlayback() {
        // This returns without stopping only when background play is enabled and enterBackground
        // was called since the last stopBackgroundPlay.
        if (mMediaPlayer != null && !(mBackgroundPlayEnabled && mInBackground)) {
            mMediaPlayer.stop();
            release(true);
        }
    }

    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        // Buffering and prepared state start over for the next player.
        mBufferedPercent = 0;
        // setVideoPath passes false because it sets the pending start itself right after.
        // stopPlayback passes true so nothing restarts later.
        if (clearTargetState) {
            mStartWhenPrepared = false;
        }
        if (mMediaController != null) {
            mMediaController.setEnabled(false);
        }
    }

    public boolean isBackgroundPlayEnabled() {
        return mBackgroundPlayEnabled;
    }

    public void enterBackground() {
        mInBackground = true;
    }

    public void stopBackgroundPlay() {
        mInBackground = false;
    }

    /**
     * How much of the stream is buffered, in percent.
     */
    public int getBufferedState() {
        // The last percent the current player reported, which reads 0 after release until new
        // buffering updates arrive.
        return mBufferedPercent;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener l) {
        mOnVideoSizeChangedListener = l;
    }

    public void setOnStatisticsUpdateListener(IMediaPlayer.OnStatisticsUpdateListener l) {
        mOnStatisticsUpdateListener = l;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }
}
