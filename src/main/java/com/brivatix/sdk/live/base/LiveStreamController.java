/*
 * Drives one live stream session by wiring camera capture, the streamer, listener callbacks and
 * quality reports together. prepare must run first: it checks codec and audio encoder support,
 * creates the streamer and applies the parameter. Later calls that touch the streamer do nothing
 * while it is null. One of two camera paths, startCamera or startPreview, is then started, and the
 * camera controls prefer the first one when both exist. Two anonymous callbacks turn streamer
 * status codes and statistics into error and info codes for the listeners. They also record the
 * reconnect, publish and state flags that pause and resume consult.
 */
package com.brivatix.sdk.live.base;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;

import com.brivatix.sdk.core.EVSdk;
import com.brivatix.sdk.core.bean.StreamerStatistics;
import com.brivatix.sdk.core.stats.QualityMonitor;
import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.audio.AacEncoder;
import com.brivatix.sdk.live.base.audio.EVBgmPlayer;
import com.brivatix.sdk.live.base.camera.CameraSource;
import com.brivatix.sdk.live.base.camera.PreviewCallbackCameraManager;
import com.brivatix.sdk.live.base.streamer.StreamListener;
import com.brivatix.sdk.live.base.streamer.StreamerCallback;
import com.brivatix.sdk.live.base.streamer.StreamerManager;
import com.brivatix.sdk.live.base.streamer.Streamer;
import com.brivatix.sdk.live.base.view.CameraPreview;

public class LiveStreamController {

    private static final String TAG = LiveStreamController.class.getSimpleName();
    /**
     * Video buffer thresholds checked in onStatistics with a strict greater-than: above 30000
     * raises error -1008, above 15000 info 108 and above 9000 info 107. For example, 20000 gives
     * 108, and exactly 9000 gives nothing.
     */
    private static final int BUFFER_LOW_MS = 9000;
    private static final int BUFFER_HIGH_MS = 15000;
    private static final int BUFFER_OVERFLOW_MS = 30000;
    /**
     * Fallback sizes that reportStart sends when no camera object exists yet.
     */
    private static final int DEFAULT_WIDTH = 1280; //width of video
    private static final int DEFAULT_HEIGHT = 720; //height of video
    private static final int DEFAULT_INIT_BITRATE = 500;
    private static final int MIN_VIDEO_BITRATE = 100;
    private static final int MAX_VIDEO_BITRATE = 800;
    private static final int FRAME_RATE = 25;

    private Streamer streamer;
    private Context context;
    private EVStreamerParameter parameter;

    /**
     * Set when status 100 arrives and cleared by 101, 200, 201 or startLive, so info 103 is sent
     * only after a reconnect has begun.
     */
    private boolean reconnecting = false;
    /**
     * Becomes true on the first status 102 and is never reset in this class. Success is therefore
     * reported once, and the error paths report a failed publish only while no success has been
     * seen.
     */
    private boolean publishReported = false;
    /**
     * Last state delivered to streamerCallback; resume acts only on 5 and pause only on 3.
     */
    private int streamerState;

    /**
     * Two alternative capture paths: startCamera fills this one and startPreview the next one.
     * Switch, torch, zoom, pause and release use this one whenever it is set.
     */
    private PreviewCallbackCameraManager cameraSource;
    private CameraSource camera2Source;
    /**
     * Taken from the parameter in prepare and changed by setBeautyOn; kept here so startPreview
     * can reapply it to the streamer.
     */
    private boolean beautyOn = false;

    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private boolean reportEnabled = true;
    private String streamId;
    /**
     * Set by startStreaming. reportPublish measures elapsedMs from it, and reportStatistics reuses
     * the stored elapsedMs, which stays 0 until a publish is reported.
     */
    private long startTime;
    private int elapsedMs;
    private String liveType = "unknown";


    public LiveStreamController(Context context) {
        this.context = context;
    }

    /**
     * Register listeners before this call, since failures are reported only through notifyError.
     * On any early return, streamer stays null, so later streamer calls do nothing, while
     * startCamera and startPreview still read parameter.
     */
    public void prepare(EVStreamerParameter param) {
        this.parameter = param;

        try { // check MediaCodec package
            // Probes for the class by name so that a missing MediaCodec becomes error -1004 here.
            Class.forName("android.media.MediaCodec");
        } catch (ClassNotFoundException e) {
            Logger.e(TAG, "NoClassDefFoundError: android.media.MediaCodec");
            notifyError(-1004);
            return;
        }

        // Both audio checks map to -1006; selectProfile runs only after sample rate detection
        // succeeds.
        if (!AacEncoder.getInstance().detectSampleRate()) {
            Logger.e(TAG, "Failed to obtain valid audio recorder parameters");
            notifyError(-1006);
            return;
        }
        if (!AacEncoder.getInstance().selectProfile(context)) {
            Logger.e(TAG, "Failed to init audio encode profile");
            notifyError(-1006);
            return;
        }

        beautyOn = this.parameter.isBeautyOn();

        streamer = StreamerManager.getInstance().createStreamer(context);
        // Converts the parameter's level through the table below; for example, level 2 becomes 48.
        streamer.setBitrate(audioBitrateForLevel(parameter.getAudioBitrate()));
        streamer.setFrameRate(parameter.getAudioCodec());
        streamer.setVideoSize(parameter.getInitVideoBitrate(), MIN_VIDEO_BITRATE, MAX_VIDEO_BITRATE);
        // Both dimensions come from the same level; for example, level 1 gives 540 and 960.
        streamer.setResolution(heightForLevel(parameter.getVideoResolution()),
                widthForLevel(parameter.getVideoResolution()));
        streamer.setVolume(25);
        streamer.setZoom(parameter.getDisplayRotation());
        streamer.setStatusListener(stateListener);
        streamer.setErrorListener(streamerCallback);
        streamer.setFlashEnabled(false);
    }

    public void setLiveType(String type) {
        liveType = type;
    }

    public void startCamera(CameraPreview cPreview) {
        cameraSource = new PreviewCallbackCameraManager();
        cameraSource.setPreviewView(cPreview);
        // Short-circuit order: loadConfig runs only when openCamera returned a camera. Either
        // failure sends -1005 without attaching the camera to the streamer.
        if (null == cameraSource.openCamera(parameter.isUseFrontCamera()) || !cameraSource.loadConfig(context)) {
            Logger.e(TAG, "Failed to open camera");
            notifyError(-1005);
            return;
        }
        // Without a streamer from prepare, the camera stays open but is never attached as the
        // callback.
        if (null != streamer) {
            streamer.setCallback(cameraSource);
        }
    }

    public void startPreview(SurfaceTexture surfaceTexture, int textureWidth, int textureHeight) {
        // The first call creates and opens the camera and fully wires the streamer. Later calls
        // restart the camera and only re-point the preview texture and reapply the beauty flag.
        if (camera2Source == null) {
            camera2Source = new CameraSource();
            if (null == camera2Source.openCamera(parameter.isUseFrontCamera()) || !camera2Source.init(context)) {
                Logger.e(TAG, "Failed to open camera");
                notifyError(-1005);
                return;
            }
            if (null != streamer) {
                streamer.setCallback(camera2Source);
                streamer.setRecording(true);
                streamer.setPreviewTexture(surfaceTexture, textureWidth, textureHeight);
                streamer.setAutoFocus(beautyOn);
            }
        } else {
            camera2Source.restartCamera();
            if (null != streamer) {
                streamer.setPreviewTexture(surfaceTexture, textureWidth, textureHeight);
                streamer.setAutoFocus(beautyOn);
            }
        }
    }

    public void setPreviewSize(int width, int height) {
        if (streamer != null) {
            streamer.setPreviewSize(width, height);
        }
    }

    public void stopCapture() {
        if (null != streamer) {
            streamer.reset();
        }
    }

    public void setOnErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setOnInfoListener(OnInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    public void setVideoDataListener(VideoDataListener listener) {
        // The listener is handed straight to the streamer and not kept, so registering it before
        // prepare has no effect.
        if (null != streamer) {
            streamer.setEventListener(listener);
        }
    }

    public void setAudioDataListener(AudioDataListener listener) {
        // Same rule as the video listener: it is ignored while streamer is null.
        if (null != streamer) {
            streamer.setPacketListener(listener);
        }
    }

    public void stopStreaming() {
        if (null != streamer) {
            streamer.clearCache();
        }
    }

    public void switchCamera() {
        // Checks cameraSource first, so when both paths are set, only cameraSource is switched.
        if (cameraSource != null) {
            cameraSource.switchCamera();
        } else if (camera2Source != null) {
            camera2Source.switchCamera();
        }
    }

    public void toggleTorch() {
        if (cameraSource != null) {
            cameraSource.toggleFlash();
        } else if (camera2Source != null) {
            camera2Source.toggleFlash();
        }
    }

    public void setBeautyOn(boolean on) {
        // The flag is stored even without a streamer, so a later startPreview can apply it.
        beautyOn = on;
        if (streamer != null) {
            streamer.setAutoFocus(on);
        }
    }

    public void setZoom(int zoom) {
        if (cameraSource != null) {
            cameraSource.setCaptureMode(zoom);
        } else if (camera2Source != null) {
            camera2Source.setZoom(zoom);
        }
    }

    public void setBgmPlayer(EVBgmPlayer player) {
        if (null != streamer) {
            streamer.setBgmPlayer(player);
        }
    }

    public boolean playBgm(String filePath, boolean needVolDown) {
        boolean ret = false;
        if (streamer == null) return ret;
        return streamer.playBgm(filePath, needVolDown);
    }

    public boolean isStreaming() {
        if (streamer == null) return false;
        return streamer.isStreaming();
    }

    public void setAudioMute(boolean isMute) {
        if (null != streamer) {
            streamer.setMirror(isMute);
        }
    }

    public void addWatermark(String text, int color, int size, int x, int y, int alpha) {
        Logger.w(TAG, "There was no permission to add watermark");
    }

    public void setStreamId(String streamId) {
        // Always stored for quality reports. If this is called before prepare, the streamer never
        // receives the id, because prepare does not reapply it.
        this.streamId = streamId;
        if (null != streamer) {
            streamer.setStreamUrl(streamId);
        }
    }

    public void startStreaming() {
        if (camera2Source != null) {
            Logger.w(TAG, "filterdebug, camera start preview");
            camera2Source.startCapture();
        }

        if (null != streamer) {
            // Recorded before the start report, so later publish reports measure their elapsed
            // time from this moment.
            startTime = System.currentTimeMillis();
            reportStart();
            streamer.switchMode();
            streamer.stop();
        }
    }

    public void startLive() {
        // Clearing the flag here keeps a late status 101 from sending info 103 for an earlier
        // reconnect.
        reconnecting = false;
        if (null != streamer) {
            reportStopReason("normal");
            streamer.setAudioEnabled(true);
        }
    }

    public void checkInit() {
        String traceId = EVSdk.getTraceId();
        // A null or empty trace id only sends error -2001; nothing is thrown, and the caller
        // continues.
        if (null == traceId || TextUtils.isEmpty(traceId)) {
            Logger.e(TAG, "sdk was not init or init failed");
            notifyError(-2001);
        }
    }

    public void onInit() {

    }

    public void resume() {
        // Guarded by the last reported streamer state, so resume does nothing until onStateChanged
        // has delivered 5.
        if (streamerState == 5 && null != streamer) {
            streamer.start();
            streamer.stop();
            streamer.resetEncoder();
        }
    }

    public void pause() {
        // Streamer work and the interrupt report run only in state 3, but the camera below is
        // reset in every state.
        if (streamerState == 3 && null != streamer) {
            streamer.switchCamera();
            reportInterrupt();
            streamer.toggleFlash();
        }
        if (cameraSource != null) {
            cameraSource.resetState();
        } else if (camera2Source != null) {
            camera2Source.resetFocus();
        }
    }

    public void onDestroy() {
    }

    public void release() {
        if (null != cameraSource) {
            cameraSource.releaseCamera();
        } else if (camera2Source != null) {
            camera2Source.releaseCamera();
        }
        if (null != streamer) {
            streamer.resume();
        }
    }


    /**
     * Uses 1280 by 720 for both cameras unless a camera object exists, and reads that camera's
     * sizes when one does. Rear values are passed to the report before front ones.
     */
    private void reportStart() {
        if (reportEnabled) {
            int frontH = DEFAULT_HEIGHT;
            int frontW = DEFAULT_WIDTH;
            int rearW = DEFAULT_WIDTH;
            int rearH = DEFAULT_HEIGHT;
            if (cameraSource != null) {
                frontW = cameraSource.getFrontWidth();
                frontH = cameraSource.getFrontHeight();
                rearW = cameraSource.getRearWidth();
                rearH = cameraSource.getRearHeight();
            } else if (camera2Source != null) {
                frontW = camera2Source.getFrontWidth();
                frontH = camera2Source.getFrontHeight();
                rearW = camera2Source.getRearSize();
                rearH = camera2Source.getRearWidth();
            }
            QualityMonitor.reportStartLiveAction("livestart", streamId, liveType, 0, "", rearW, rearH, frontW, frontH, "");
        }
    }

    private void reportInterrupt() {
        if (reportEnabled) {
            QualityMonitor.reportLiveInterrupt(liveType, streamId, "", 0, "", "bkg");
        }
    }

    private void notifyInfo(int code) {
        // The listener runs on whichever thread called this method; nothing is sent when no
        // listener is set.
        if (null != infoListener) {
            infoListener.onInfo(code);
        }
    }

    private void notifyError(int code) {
        if (null != errorListener) {
            errorListener.onError(code);
        }
    }

    /**
     * Levels 0 to 4 give 16, 32, 48, 64 and 128; any other value, such as 7, gives 32.
     */
    private int audioBitrateForLevel(int levelOfBitrate) {
        int ret = -1;
        switch (levelOfBitrate) {
            case 0:
                ret = 16;
                break;
            case 1:
                ret = 32;
                break;
            case 2:
                ret = 48;
                break;
            case 3:
                ret = 64;
                break;
            case 4:
                ret = 128;
                break;
            default:
                ret = 32;
                break;
        }
        return ret;
    }

    /**
     * Levels 0, 1 and 2 give 360, 540 and 720, paired with 640, 960 and 1280 from widthForLevel.
     * Unknown levels fall back to level 0 in both, so width and height stay a matching pair.
     */
    private int heightForLevel(int levelOfResolution) {
        int ret = -1;
        switch (levelOfResolution) {
            case 0:
                ret = 360;
                break;
            case 1:
                ret = 540;
                break;
            case 2:
                ret = 720;
                break;
            default:
                ret = 360;
                break;
        }
        return ret;
    }

    private int widthForLevel(int levelOfResolution) {
        int ret = -1;
        switch (levelOfResolution) {
            case 0:
                ret = 640;
                break;
            case 1:
                ret = 960;
                break;
            case 2:
                ret = 1280;
                break;
            default:
                ret = 640;
                break;
        }
        return ret;
    }

    /**
     * Status 12 and 13 stop the stream with errors -1006 and -1005, and 200 and 201 with -1003.
     * 100 and 101 bracket a reconnect with infos 102 and 103, and 102 marks the first successful
     * publish.
     */
    private StreamListener stateListener = new StreamListener() {
        @Override
        public void onStatus(int i) {
            if (i == 12) {
                Logger.e("StreamDebug", "State error create AudioRecord");
                // Each failure path reports a failed publish first, then the stop reason, then
                // stops the streamer, and notifies the listener last.
                if (!publishReported) {
                    reportPublish(false);
                }
                if (null != streamer) {
                    streamer.setAudioEnabled(true);
                    Logger.e("StreamDebug", "stopStreamer() by AudioRecord error");
                    reportStopReason("audiorecorderror");
                    streamer.pause();
                }
                notifyError(-1006);
            } else if (i == 13) {
                Logger.e("StreamDebug", "State error called camera method");
                if (!publishReported) {
                    reportPublish(false);
                }
                if (null != streamer) {
                    streamer.setAudioEnabled(true);
                    Logger.e("StreamDebug", "stopStreamer() by call camera method error");
                    reportStopReason("cameraerror");
                    streamer.pause();
                }
                notifyError(-1005);
            } else if (i == 100) {
                notifyInfo(102);
                reconnecting = true;
            } else if (i == 101) {
                if (reconnecting) {
                    reconnecting = false;
                    notifyInfo(103);
                }
            } else if (i == 200 || i == 201) {
                Logger.e("StreamDebug", "net state: failed reconnect");
                reconnecting = false;
                if (!publishReported) {
                    reportPublish(false);
                }
                if (null != streamer) {
                    streamer.setAudioEnabled(true);
                    Logger.e("StreamDebug", "stopStreamer() by error_reconnect");
                    String reason = "reconfail";
                    // Both codes share this path and differ only in the stop reason: 200 reports
                    // reconfail and 201 sendfail.
                    if (i == 201)
                        reason = "sendfail";
                    reportStopReason(reason);
                    streamer.pause();
                }
                notifyError(-1003);
            } else if (i == 102) {
                // first successful publish is reported only once
                if (!publishReported) {
                    reportPublish(true);
                    notifyInfo(106);
                    publishReported = true;
                }
            }
        }
    };

    private StreamerCallback streamerCallback = new StreamerCallback() {
        @Override
        public void onStateChanged(int state) {
            // Info 101 is sent before the state is stored, so a listener that calls pause or
            // resume at that moment still sees the previous state.
            if (state == 3) {
                notifyInfo(101);
            }
            streamerState = state;
        }

        @Override
        public void onStatistics(StreamerStatistics statistics) {
            reportStatistics(statistics);
            long videoBufferMs = statistics.videoBufferLength;
            if (videoBufferMs > BUFFER_OVERFLOW_MS) {
                notifyError(-1008);
            } else if (videoBufferMs > BUFFER_HIGH_MS) {
                notifyInfo(108);
            } else if (videoBufferMs > BUFFER_LOW_MS) {
                notifyInfo(107);
            }
        }

        @Override
        public void onDataReceived(byte[] buffer) {
        }
    };

    private void reportPublish(boolean status) {
        if (reportEnabled) {
            // Stores the elapsed time so later statistics reports carry it; the difference is
            // narrowed to int milliseconds.
            elapsedMs = (int) (System.currentTimeMillis() - startTime);
            QualityMonitor.reportPublishStatus(liveType, streamId, "", elapsedMs, "", status ? "success" : "fail");
        }
    }

    private void reportStopReason(String reason) {
        if (reportEnabled) {
            QualityMonitor.reportLiveStopReason(liveType, streamId, "", 0, "", reason);
        }
    }

    private void reportStatistics(StreamerStatistics statistics) {
        if (reportEnabled) {
            QualityMonitor.addLiveStatistics(liveType, streamId, elapsedMs, "", statistics, "");
        }
    }
}
