/*
 * Wraps a RecorderStreamer from RtmpStreamerFactory and one of two camera managers into a single
 * live-streaming controller, driven by the host's lifecycle calls. setParameter must run first: it
 * checks MediaCodec and audio support, then builds and configures the streamer, and the later
 * preview, stream and lifecycle methods depend on the fields it fills. Raw connection states and
 * streamer events come back through two callback objects. These turn them into OnInfoListener and
 * OnErrorListener codes, stop the streamer on fatal states, and track the reconnect and
 * first-success flags. Each notable moment is also reported to QualityMonitor with the lid and
 * URL.
 */
package com.brivatix.sdk.live.base;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;

import com.brivatix.sdk.core.EVSdk;
import com.brivatix.sdk.core.bean.StreamerStatistics;
import com.brivatix.sdk.core.stats.QualityMonitor;
import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.audio.AudioManager;
import com.brivatix.sdk.live.base.audio.EVBgmPlayer;
import com.brivatix.sdk.live.base.camera.CameraManagerRecorder;
import com.brivatix.sdk.live.base.camera.TextureCameraManager;
import com.brivatix.sdk.live.base.streamer.ConnectionNotifier;
import com.brivatix.sdk.live.base.streamer.RecorderStreamer;
import com.brivatix.sdk.live.base.streamer.RtmpStreamer;
import com.brivatix.sdk.live.base.streamer.RtmpStreamerFactory;
import com.brivatix.sdk.live.base.streamer.StreamerCallback;
import com.brivatix.sdk.live.base.view.CameraPreview;

public class EVStreamer {

    private static final String TAG = EVStreamer.class.getSimpleName();

    /**
     * Thresholds for StreamerStatistics.videoBufferLength, checked from largest to smallest in
     * reportStreamerStatistics: 9000, 15000 and 30000.
     */
    private static final int UPLOAD_STREAM_BUFFER_TIME_LENGTH_NOTICE = 9 * 1000;
    private static final int UPLOAD_STREAM_BUFFER_TIME_LENGTH_NORMAL = 15 * 1000;
    private static final int UPLOAD_STREAM_BUFFER_TIME_LENGTH_QUIT = 30 * 1000;

    private static final int WATERMARK_DEFAULT_MAIN_WIDTH = 720;
    private static final int WATERMARK_DEFAULT_MAIN_HEIGHT = 1280;

    private static final int VIDEO_BITRATE_DEFAULT = 500;
    /**
     * Upper and lower bounds passed to setBitRates together with the initial bitrate from the
     * parameters; startStream later enables adaptive bitrate.
     */
    private static final int VIDEO_BITRATE_MAX = 800;
    private static final int VIDEO_BITRATE_MIN = 100;

    private static final int KEY_FRAME_INTERVAL = 25;

    private Context mContext;
    /**
     * Stays null until setParameter passes all its checks, which is why almost every public method
     * guards on it and does nothing before then.
     */
    private RecorderStreamer mStreamer;
    /**
     * Normally only one of these two is set, by the matching createPreview overload; where both
     * exist, camera, flash, zoom, focus and release calls go to mCameraManager first.
     */
    private CameraManagerRecorder mCameraManager;
    private TextureCameraManager mTextureCameraManager;
    private EVStreamerParameter mParameters;

    private OnInfoListener mOnInfoListener;
    private OnErrorListener mOnErrorListener;
    /**
     * Set when connection state 100 arrives and cleared by 101, 200, 201 or stopStream, so
     * RECONNECTED is only sent after a RECONNECTING.
     */
    private boolean mIsNeedReconnect = false;
    /**
     * Set on the first connection state 102 and not cleared anywhere in this class, so success is
     * reported at most once; each fatal state before it reports a failed publish.
     */
    private boolean mStreamSuccess = false;
    /**
     * Last value passed to StreamerCallback.event, starting at 0; onPause and onResume test it to
     * decide whether to stop or restart.
     */
    private int mLiveStreamState;
    /**
     * Remembered so createPreview can reapply it after a preview is built or rebuilt.
     */
    private boolean mIsBeautyOn = false;

    private String mUrl;
    private boolean mStatisticsOn = true;
    private String mLid = "unknown";
    /**
     * Set in startStream; reportPublishStatus measures mStreamDelay from it. For example, a start
     * at 10000 and a state 102 at 12500 give 2500, which later statistics reports reuse.
     */
    private long mStartTime;
    private int mStreamDelay;

    public EVStreamer(Context context) {
        mContext = context;
    }

    /**
     * Stores the parameters before any check, and createPreview reads them unguarded, so this must
     * be called first. Each failed check sends one error code and returns with mStreamer still
     * null.
     */
    public void setParameter(EVStreamerParameter parameter) {
        mParameters = parameter;

        // Hardware encoding needs MediaCodec
        try {
            Class.forName("android.media.MediaCodec");
        } catch (ClassNotFoundException e) {
            Logger.e(TAG, "NoClassDefFoundError: android.media.MediaCodec");
            notifyErrorListener(StreamerConstants.EV_STREAMER_ERROR_VERSION_LOW);
            return;
        }
        if (!AudioManager.getInstance().obtainAudioRecordParameters()) {
            Logger.e(TAG, "Failed to obtain valid audio recorder parameters");
            notifyErrorListener(StreamerConstants.EV_STREAMER_ERROR_CREATE_AUDIORECORD);
            return;
        }
        if (!AudioManager.getInstance().initAudioProfile(mContext)) {
            Logger.e(TAG, "Failed to init audio encode profile");
            notifyErrorListener(StreamerConstants.EV_STREAMER_ERROR_CREATE_AUDIORECORD);
            return;
        }
        mIsBeautyOn = mParameters.isBeautyOn();
        mStreamer = RtmpStreamerFactory.getInstance().getStreamerInstance(mContext);
        // Option indexes from the parameters become concrete values here, e.g. AUDIO_BITRATE_48K
        // becomes 48 and VIDEO_RESOLUTION_540P becomes 540 by 960.
        mStreamer.setAudioBitrate(getAudioBitrate(mParameters.getAudioBitrate()));
        mStreamer.setAudioCodec(mParameters.getAudioCodec());
        mStreamer.setBitRates(mParameters.getInitVideoBitrate(), VIDEO_BITRATE_MIN, VIDEO_BITRATE_MAX);
        mStreamer.setEncodeResolution(getEncodeWidth(mParameters.getVideoResolution()),
                getEncodeHeight(mParameters.getVideoResolution()));
        mStreamer.setKeyFrameInterval(KEY_FRAME_INTERVAL);
        mStreamer.setDisplayOrientation(mParameters.getDisplayRotation());
        mStreamer.setConnectionNotifier(mConnectionNotifier);
        mStreamer.setStreamerCallback(mStreamerCallback);
        mStreamer.initRecord(false);
    }

    public void setLid(String lid) {
        mLid = lid;
    }

    /**
     * On camera failure this sends OPEN_CAMERA and returns with mCameraManager set but not
     * attached to the streamer.
     */
    public void createPreview(CameraPreview preview) {
        mCameraManager = new CameraManagerRecorder();

        mCameraManager.initWithCameraView(preview);
        // Failure means either a null camera or a false initImageSize; the || short-circuits, so
        // initImageSize runs only after a camera is acquired.
        if (mCameraManager.acquireCamera(mParameters.isUseFrontCamera())
                == null || !mCameraManager.initImageSize(mContext)) {
            Logger.e(TAG, "Failed to open camera");
            notifyErrorListener(StreamerConstants.EV_STREAMER_ERROR_OPEN_CAMERA);
            return;
        }
        if (mStreamer != null) {
            mStreamer.setCameraManager(mCameraManager);
            mStreamer.setDisplayOrientation(mParameters.getDisplayRotation());
        }
    }

    /**
     * The first call creates the texture camera manager, attaches it with hardware encoding and
     * builds the preview. Later calls reuse the manager, restart its camera and rebuild the
     * preview on the new surface. Both paths reapply mIsBeautyOn, so a setting made while no
     * preview existed carries over.
     */
    public void createPreview(SurfaceTexture surfaceTexture, int visualWidth, int visualHeight) {
        if (mTextureCameraManager == null) {
            mTextureCameraManager = new TextureCameraManager();

            if (mTextureCameraManager.acquireCamera(mParameters.isUseFrontCamera())
                    == null || !mTextureCameraManager.initImageSize(mContext)) {
                Logger.e(TAG, "Failed to open camera");
                notifyErrorListener(StreamerConstants.EV_STREAMER_ERROR_OPEN_CAMERA);
                return;
            }
            if (mStreamer != null) {
                mStreamer.setCameraManager(mTextureCameraManager);
                mStreamer.setDisplayOrientation(mParameters.getDisplayRotation());
                mStreamer.setIsEncodeByHardware(true);
                mStreamer.createPreview(surfaceTexture, visualWidth, visualHeight);
                mStreamer.switchBeauty(mIsBeautyOn);
            }
        } else {
            mTextureCameraManager.restartCamera();
            if (mStreamer != null) {
                mStreamer.createPreview(surfaceTexture, visualWidth, visualHeight);
                mStreamer.switchBeauty(mIsBeautyOn);
            }
        }
    }

    public void updatePreview(int visualWidth, int visualHeight) {
        if (mStreamer != null) {
            mStreamer.updatePreview(visualWidth, visualHeight);
        }
    }

    public void destroyPreview() {
        if (mStreamer != null) {
            mStreamer.destroyPreview();
        }
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * Takes effect only once setParameter has created the streamer; earlier calls are ignored, as
     * with the audio data listener below.
     */
    public void setOnPreviewFrameListener(OnPreviewFrameListener listener) {
        if (mStreamer != null) {
            mStreamer.setPreviewFrameCallback(listener);
        }
    }

    public void setOnAudioDataListener(OnAudioDataListener listener) {
        if (mStreamer != null) {
            mStreamer.setAudioDataCallback(listener);
        }
    }

    public void switchAudioMute() {
        if (mStreamer != null) {
            mStreamer.switchAudioMute();
        }
    }

    /**
     * Goes to whichever camera manager exists, preferring the CameraPreview one; with neither,
     * nothing happens. Flash and zoom below follow the same rule.
     */
    public void switchCamera() {
        if (mCameraManager != null) {
            mCameraManager.toggleCamera();
        } else if (mTextureCameraManager != null) {
            mTextureCameraManager.toggleCamera();
        }
    }

    public void switchFlashlight() {
        if (mCameraManager != null) {
            mCameraManager.toggleFlashlight();
        } else if (mTextureCameraManager != null) {
            mTextureCameraManager.toggleFlashlight();
        }
    }

    /**
     * The flag is stored even without a streamer, so a later createPreview still applies it.
     */
    public void switchBeauty(boolean isBeautyOn) {
        mIsBeautyOn = isBeautyOn;
        if (mStreamer != null) {
            mStreamer.switchBeauty(isBeautyOn);
        }
    }

    public void setCameraZoom(int zoom) {
        if (mCameraManager != null) {
            mCameraManager.zoomEvent(zoom);
        } else if (mTextureCameraManager != null) {
            mTextureCameraManager.zoomEvent(zoom);
        }
    }

    public void setBgmPlayer(EVBgmPlayer player) {
        if (mStreamer != null) {
            mStreamer.setBgmPlayer(player);
        }
    }

    /**
     * Returns false when no streamer exists, otherwise the streamer's own result.
     */
    public boolean startBgmPlayer(String path, boolean continuously) {
        if (mStreamer == null) {
            return false;
        }
        return mStreamer.startBgmPlayer(path, continuously);
    }

    public boolean stopBgmPlayer() {
        if (mStreamer == null) {
            return false;
        }
        return mStreamer.stopBgmPlayer();
    }

    public void setHeadsetPlugged(boolean plugged) {
        if (mStreamer != null) {
            mStreamer.setHeadsetPlugged(plugged);
        }
    }

    public void addWaterMarkLogo(String path, int where, int top, int bottom, int left, int right) {
        Logger.w(TAG, "There was no permission to add watermark");
    }

    public void setUrl(String url) {
        mUrl = url;
        if (mStreamer != null) {
            mStreamer.setUrl(url);
        }
    }

    /**
     * Starts the texture camera preview before streaming. The start time is taken before
     * reportStartLive and before the streamer starts, so the publish delay covers the whole
     * connect.
     */
    public void startStream() {
        if (mTextureCameraManager != null) {
            Logger.w(TAG, "filterdebug, camera start preview");
            mTextureCameraManager.startPreview();
        }
        if (mStreamer != null) {
            mStartTime = System.currentTimeMillis();
            reportStartLive();
            mStreamer.enableAdaptiveBitRate();
            mStreamer.startStreamer();
        }
    }


    /**
     * Clearing mIsNeedReconnect first stops a later state 101 from sending RECONNECTED after a
     * deliberate stop; the stop reason is reported before the streamer stops.
     */
    public void stopStream() {
        mIsNeedReconnect = false;
        if (mStreamer != null) {
            reportLiveStopReason("normal");
            mStreamer.setReturnInstance(true);
            mStreamer.stopStreamer();
        }
    }

    /**
     * Sends SDK_INIT when the trace id from EVSdk is null or empty; nothing here blocks later
     * calls.
     */
    public void onCreate() {
        String traceId = EVSdk.getTraceId();
        if (traceId == null || TextUtils.isEmpty(traceId)) {
            Logger.e(TAG, "sdk was not init or init failed");
            notifyErrorListener(StreamerConstants.EV_STREAMER_ERROR_SDK_INIT);
        }
    }

    public void onStart() {
    }

    /**
     * Acts only when the last streamer event was NEW_STATE_STOPPED. It resets the streamer before
     * restarting it and then resumes background music, reversing onPause.
     */
    public void onResume() {
        // Restart a stream that was stopped in onPause
        if (mLiveStreamState == RtmpStreamer.NEW_STATE_STOPPED && mStreamer != null) {
            mStreamer.reset();
            mStreamer.startStreamer();
            mStreamer.bgmResume();
        }
    }

    /**
     * Stops only a stream whose last event was NEW_STATE_STREAMING, pausing background music and
     * reporting a "bkg" interrupt first. It uses stop() rather than stopStreamer() and does not
     * call setReturnInstance; autofocus is cancelled either way.
     */
    public void onPause() {
        // State 3: streaming
        if (mLiveStreamState == RtmpStreamer.NEW_STATE_STREAMING && mStreamer != null) {
            mStreamer.bgmPause();
            reportLiveInterrupt();
            mStreamer.stop();
        }
        if (mCameraManager != null) {
            mCameraManager.cancelAutoFocus();
        } else if (mTextureCameraManager != null) {
            mTextureCameraManager.cancelAutoFocus();
        }
    }

    public void onStop() {

    }

    /**
     * Releases only one camera manager, preferring the CameraPreview one, then leaves teardown of
     * the streamer to destroyIfNotStart.
     */
    public void onDestroy() {
        if (null != mCameraManager) {
            mCameraManager.releaseCamera();
        } else if (mTextureCameraManager != null) {
            mTextureCameraManager.releaseCamera();
        }
        if (null != mStreamer) {
            mStreamer.destroyIfNotStart();
        }
    }

    private void notifyInfoListener(int info) {
        if (null != mOnInfoListener) {
            mOnInfoListener.onInfo(info);
        }
    }

    private void notifyErrorListener(int error) {
        if (null != mOnErrorListener) {
            mOnErrorListener.onError(error);
        }
    }

    /**
     * Maps an AUDIO_BITRATE_* option index to its value, and unknown options fall back to 32: 4
     * gives 128, 9 gives 32.
     */
    private int getAudioBitrate(int brOption) {
        int bitrate;
        switch (brOption) {
            case StreamerConstants.AUDIO_BITRATE_16K:
                bitrate = StreamerConstants.AUDIO_BITRATE_16K_VALUE;
                break;
            case StreamerConstants.AUDIO_BITRATE_32K:
                bitrate = StreamerConstants.AUDIO_BITRATE_32K_VALUE;
                break;
            case StreamerConstants.AUDIO_BITRATE_48K:
                bitrate = StreamerConstants.AUDIO_BITRATE_48K_VALUE;
                break;
            case StreamerConstants.AUDIO_BITRATE_64K:
                bitrate = StreamerConstants.AUDIO_BITRATE_64K_VALUE;
                break;
            case StreamerConstants.AUDIO_BITRATE_128K:
                bitrate = StreamerConstants.AUDIO_BITRATE_128K_VALUE;
                break;
            default:
                bitrate = StreamerConstants.AUDIO_BITRATE_32K_VALUE;
                break;
        }
        return bitrate;
    }

    /**
     * Width and height come from separate switches with the same cases, so both fall back to 360P
     * together; for example, option 7 gives 360 by 640.
     */
    private int getEncodeWidth(int resOption) {
        int w;
        switch (resOption) {
            case StreamerConstants.VIDEO_RESOLUTION_360P:
                w = StreamerConstants.VIDEO_RESOLUTION_360P_W;
                break;
            case StreamerConstants.VIDEO_RESOLUTION_540P:
                w = StreamerConstants.VIDEO_RESOLUTION_540P_W;
                break;
            case StreamerConstants.VIDEO_RESOLUTION_720P:
                w = StreamerConstants.VIDEO_RESOLUTION_720P_W;
                break;
            default:
                w = StreamerConstants.VIDEO_RESOLUTION_360P_W;
                break;
        }
        return w;
    }

    private int getEncodeHeight(int resOption) {
        int h;
        switch (resOption) {
            case StreamerConstants.VIDEO_RESOLUTION_360P:
                h = StreamerConstants.VIDEO_RESOLUTION_360P_H;
                break;
            case StreamerConstants.VIDEO_RESOLUTION_540P:
                h = StreamerConstants.VIDEO_RESOLUTION_540P_H;
                break;
            case StreamerConstants.VIDEO_RESOLUTION_720P:
                h = StreamerConstants.VIDEO_RESOLUTION_720P_H;
                break;
            default:
                h = StreamerConstants.VIDEO_RESOLUTION_360P_H;
                break;
        }
        return h;
    }

    /**
     * Turns raw connection states into listener codes. For 12, 13, 200 and 201 it reports a failed
     * publish if none succeeded yet, reports a stop reason, stops the streamer and sends one error
     * code. Beyond those, only 100, 101 and 102 are handled; other states are ignored.
     */
    private ConnectionNotifier mConnectionNotifier = new ConnectionNotifier() {
        @Override
        public void reconnectState(int state) {
            if (state == 12) {
                Logger.e("StreamDebug", "State error create AudioRecord");
                // Checked so that a stream which already published logs only its stop reason, not
                // a failed publish.
                if (!mStreamSuccess) {
                    reportPublishStatus(false);
                }
                if (mStreamer != null) {
                    mStreamer.setReturnInstance(true);
                    Logger.e("StreamDebug", "stopStreamer() by AudioRecord error");
                    reportLiveStopReason("audiorecorderror");
                    mStreamer.stopStreamer();
                }
                notifyErrorListener(StreamerConstants.EV_STREAMER_ERROR_CREATE_AUDIORECORD);
            } else if (state == 13) {
                Logger.e("StreamDebug", "State error called camera method");
                if (!mStreamSuccess) {
                    reportPublishStatus(false);
                }
                if (mStreamer != null) {
                    mStreamer.setReturnInstance(true);
                    Logger.e("StreamDebug", "stopStreamer() by call camera method error");
                    reportLiveStopReason("cameraerror");
                    mStreamer.stopStreamer();
                }
                notifyErrorListener(StreamerConstants.EV_STREAMER_ERROR_OPEN_CAMERA);
            } else if (state == 100) {
                notifyInfoListener(StreamerConstants.EV_STREAMER_INFO_RECONNECTING);
                mIsNeedReconnect = true;
            } else if (state == 101) {
                // Sent only if RECONNECTING went out earlier, and the flag is cleared, so repeated
                // 101 states send it once.
                if (mIsNeedReconnect) {
                    mIsNeedReconnect = false;
                    notifyInfoListener(StreamerConstants.EV_STREAMER_INFO_RECONNECTED);
                }
            } else if (state == 200 || state == 201) {
                // 200: reconnecting failed, 201: sending failed
                Logger.e("StreamDebug", "net state: failed reconnect");
                mIsNeedReconnect = false;

                if (!mStreamSuccess) {
                    reportPublishStatus(false);
                }
                if (mStreamer != null) {
                    mStreamer.setReturnInstance(true);
                    Logger.e("StreamDebug", "stopStreamer() by error_reconnect");
                    String stopReason = "reconfail";
                    // Both failure states share this path; only the reported reason differs,
                    // "reconfail" for 200 and "sendfail" for 201.
                    if (state == 201) {
                        stopReason = "sendfail";
                    }
                    reportLiveStopReason(stopReason);
                    mStreamer.stopStreamer();
                }
                notifyErrorListener(StreamerConstants.EV_STREAMER_ERROR_RECONNECT);
            } else if (state == 102) {
                // The first 102 reports a successful publish with the delay since startStream and
                // sends STREAM_SUCCESS; later 102 states do nothing.
                if (!mStreamSuccess) {
                    reportPublishStatus(true);
                    notifyInfoListener(StreamerConstants.EV_STREAMER_INFO_STREAM_SUCCESS);
                    mStreamSuccess = true;
                }
            }
        }
    };

    private StreamerCallback mStreamerCallback = new StreamerCallback() {
        @Override
        public void event(int msg) {
            // STREAMING is forwarded on every such event, and every event, handled or not, becomes
            // mLiveStreamState.
            if (msg == RtmpStreamer.NEW_STATE_STREAMING) {
                notifyInfoListener(StreamerConstants.EV_STREAMER_INFO_STREAMING);
            }
            mLiveStreamState = msg;
        }

        @Override
        public void pictureTaken(byte[] data) {
        }

        @Override
        public void reportStreamerStatistics(StreamerStatistics statistics) {
            reportLiveStatistics(statistics);

            // Statistics are reported first. The else-if chain then sends only the highest
            // threshold crossed, using strict comparisons: 12000 gives NETWORK_ISSUE, 20000
            // NETWORK_BAD, 31000 the NETWORK_DIE error, and exactly 9000 nothing.
            long bufferLength = statistics.videoBufferLength;
            if (bufferLength > UPLOAD_STREAM_BUFFER_TIME_LENGTH_QUIT) {
                notifyErrorListener(StreamerConstants.EV_STREAMER_ERROR_NETWORK_DIE);
            } else if (bufferLength > UPLOAD_STREAM_BUFFER_TIME_LENGTH_NORMAL) {
                notifyInfoListener(StreamerConstants.EV_STREAMER_INFO_NETWORK_BAD);
            } else if (bufferLength > UPLOAD_STREAM_BUFFER_TIME_LENGTH_NOTICE) {
                notifyInfoListener(StreamerConstants.EV_STREAMER_INFO_NETWORK_ISSUE);
            }
        }
    };

    /**
     * Falls back to 1280 by 720 when no camera manager exists; the "Rare" size is passed to
     * QualityMonitor before the front size.
     */
    private void reportStartLive() {
        if (mStatisticsOn) {
            int fwidth = 1280;
            int fheight = 720;
            int rwidth = 1280;
            int rheight = 720;
            if (mCameraManager != null) {
                fwidth = mCameraManager.getFrontImageWidth();
                fheight = mCameraManager.getFrontImageHeight();
                rwidth = mCameraManager.getRareImageWidth();
                rheight = mCameraManager.getRareImageHeight();
            } else if (mTextureCameraManager != null) {
                fwidth = mTextureCameraManager.getFrontImageWidth();
                fheight = mTextureCameraManager.getFrontImageHeight();
                rwidth = mTextureCameraManager.getRareImageWidth();
                rheight = mTextureCameraManager.getRareImageHeight();
            }
            QualityMonitor.reportStartLiveAction("livestart", mUrl, mLid,
                    0, "", rwidth, rheight, fwidth, fheight, "");
        }
    }

    private void reportLiveInterrupt() {
        if (mStatisticsOn) {
            QualityMonitor.reportLiveInterrupt(mLid, mUrl,"",
                    0, "", "bkg");
        }
    }

    private void reportPublishStatus(boolean success) {
        if (mStatisticsOn) {
            // Elapsed time since startStream, cast to int. It stays 0 until the first publish
            // result and is then reused by reportLiveStatistics.
            mStreamDelay = (int)(System.currentTimeMillis() - mStartTime);
            QualityMonitor.reportPublishStatus(mLid, mUrl, "",
                    mStreamDelay, "", success ? "success" : "fail");
        }
    }

    private void reportLiveStopReason(String reason) {
        if (mStatisticsOn) {
            QualityMonitor.reportLiveStopReason(mLid, mUrl, "", 0, "", reason);
        }
    }

    private void reportLiveStatistics(StreamerStatistics statistics) {
        if (mStatisticsOn) {
            QualityMonitor.addLiveStatistics(mLid, mUrl, mStreamDelay, "", statistics, "");
        }
    }
}
