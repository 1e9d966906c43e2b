/*
 * Plays nothing and decodes nothing, unlike ijkplayer's native player: it only steps through the
 * states and fires listeners.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for ijkplayer's native player, which no registry serves. It decodes nothing: it walks
 * a player's states for the data source it is given and fires the listeners as a player does, on
 * the looper of the thread that made it. A source it can open (rtmp, rtsp, http(s) with a path, or
 * an existing file) opens, finds its stream info, reports a 1280x720 picture and is prepared; any
 * other source ends in onError. The SDK compiles against it and never packages it.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private static final List<String> SCHEMES = Arrays.asList("rtmp", "rtsp", "http", "https");
    private static final int INFO_OPEN_INPUT = 20001;
    private static final int INFO_FIND_STREAM_INFO = 20002;

    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, ERROR, END }

    private final Handler mHandler;
    private State mState = State.IDLE;
    private String mPath;
    private OnPreparedListener mOnPrepared;
    private OnCompletionListener mOnCompletion;
    private OnBufferingUpdateListener mOnBufferingUpdate;
    private OnInfoListener mOnInfo;
    private OnErrorListener mOnError;
    private OnVideoSizeChangedListener mOnVideoSizeChanged;

    public IjkMediaPlayer() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** The native libraries: there are none to load. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    /**
     * The profiling calls are empty here, where the real ones are native methods.
     */
    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    @Override
    public void setDataSource(String path) {
        if (mState != State.IDLE) {
            throw new IllegalStateException("setDataSource in state " + mState);
        }
        mPath = path;
        mState = State.INITIALIZED;
    }

    @Override
    public void prepareAsync() {
        if (mState != State.INITIALIZED && mState != State.STOPPED) {
            throw new IllegalStateException("prepareAsync in state " + mState);
        }
        mState = State.PREPARING;
        mHandler.post(() -> {
            if (mState != State.PREPARING) {
                return;
            }
            info(INFO_OPEN_INPUT);
            // Opening is judged from the URI's form or the file's existence alone; no connection
            // is made, unlike the real player.
            if (!canOpen(mPath)) {
                mState = State.ERROR;
                if (mOnError == null || !mOnError.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO)) {
                    if (mOnCompletion != null) {
                        mOnCompletion.onCompletion(this);
                    }
                }
                return;
            }
            info(INFO_FIND_STREAM_INFO);
            mState = State.PREPARED;
            if (mOnVideoSizeChanged != null) {
                // The size is fixed at 1280x720 for every source, where the real player reports
                // the stream's own size.
                mOnVideoSizeChanged.onVideoSizeChanged(this, 1280, 720, 1, 1);
            }
            if (mOnBufferingUpdate != null) {
                mOnBufferingUpdate.onBufferingUpdate(this, 100);
            }
            if (mOnPrepared != null) {
                mOnPrepared.onPrepared(this);
            }
        });
    }

    @Override
    public void start() {
        if (mState == State.PREPARED || mState == State.PAUSED) {
            boolean first = mState == State.PREPARED;
            mState = State.STARTED;
            if (first) {
                mHandler.post(() -> info(MEDIA_INFO_VIDEO_RENDERING_START));
            }
        }
    }

    @Override
    public void pause() {
        if (mState == State.STARTED) {
            mState = State.PAUSED;
        }
    }

    @Override
    public void stop() {
        if (mState != State.IDLE && mState != State.END) {
            mState = State.STOPPED;
        }
    }

    @Override
    public void release() {
        mState = State.END;
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isPlaying() {
        return mState == State.STARTED;
    }

    private void info(int what) {
        if (mOnInfo != null) {
            mOnInfo.onInfo(this, what, 0);
        }
    }

    private static boolean canOpen(String path) {
        try {
            URI uri = URI.create(path);
            if (uri.getScheme() == null || uri.getScheme().equals("file")) {
                return new File(uri.getScheme() == null ? path : uri.getPath()).isFile();
            }
            return SCHEMES.contains(uri.getScheme()) && uri.getHost() != null
                    && uri.getPath() != null && uri.getPath().length() > 1;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletion = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdate = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfo = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnError = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChanged = listener;
    }

    /**
     * The listener is dropped, so it never fires, where the real player calls it after a seek.
     */
    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
    }

    @Override
    public void setOnStatisticsUpdateListener(OnStatisticsUpdateListener listener) {
    }
}
