/*
 * Drives one live stream. It holds a camera source and a microphone source, builds fresh audio and
 * video encoders on every start, and hands their output to the native FfmpegNdk layer, which
 * pushes it to the RTMP URL. The public start, stop, picture and bitrate calls only post an intent
 * to StreamerService carrying an action code and this streamer's index; the work itself is in
 * start, stop/stopAsync, doTakePicture and changeVideoBitRate. A string state moves from READY
 * through STARTING to STREAMING or ERROR_STARTING, then STOPPING and STOPPED, and each change is
 * reported to the callback as an integer event. Encoders signal their first packets so stream
 * headers are written once, the native layer reports connection status, and a timer polls native
 * buffers for statistics while background music can be mixed into microphone audio.
 */
package com.brivatix.sdk.live.base.streamer;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;

import com.brivatix.sdk.core.bean.StreamerStatistics;
import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.OnAudioDataListener;
import com.brivatix.sdk.live.base.OnPreviewFrameListener;
import com.brivatix.sdk.live.base.StreamerConstants;
import com.brivatix.sdk.live.base.audio.BgmMixerSync;
import com.brivatix.sdk.live.base.audio.EVBgmPlayer;
import com.brivatix.sdk.live.base.audio.OnBgmMixerListener;
import com.brivatix.sdk.live.base.camera.CameraManagerRecorder;
import com.brivatix.sdk.live.base.camera.ICameraManager;
import com.brivatix.sdk.live.base.camera.TextureCameraManager;
import com.brivatix.sdk.live.base.encoder.AudioEncoder;
import com.brivatix.sdk.live.base.encoder.VideoEncoder;
import com.brivatix.sdk.live.base.encoder.VideoHardEncoder;
import com.brivatix.sdk.live.base.filter.hardvideofilter.BaseHardVideoFilter;
import com.brivatix.sdk.live.base.filter.hardvideofilter.HardVideoGroupFilter;
import com.brivatix.sdk.live.base.filter.hardvideofilter.SkinBlurHardVideoFilter;
import com.brivatix.sdk.live.base.filter.hardvideofilter.WhiteningHardVideoFilter;
import com.brivatix.sdk.live.base.filter.softvideofilter.BaseSoftVideoFilter;
import com.brivatix.sdk.live.base.filter.softvideofilter.SkinBlurFilterSoft;
import com.brivatix.sdk.live.base.source.AudioRunningListener;
import com.brivatix.sdk.live.base.source.HardCameraSource;
import com.brivatix.sdk.live.base.source.ICameraSource;
import com.brivatix.sdk.live.base.source.MicSource;
import com.brivatix.sdk.live.base.source.SoftCameraSource;
import com.brivatix.sdk.live.base.util.AudioUtil;
import com.brivatix.sdk.live.base.util.Preferences;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class RtmpStreamer implements RecorderStreamer, OnBgmMixerListener {
    private static final String TAG = RtmpStreamer.class.getSimpleName();
    public static final int NEW_STATE_READY = 1; // ready to start
    public static final int NEW_STATE_STARTING = 2; // starting to stream
    public static final int NEW_STATE_STREAMING = 3; // streaming has started
    public static final int NEW_STATE_STOPPING = 4; // stopping streaming
    public static final int NEW_STATE_STOPPED = 5; // stop streaming finished
    public static final int NEW_STATE_INVALID = 6; // initialization failed
    public static final int ERROR_STARTING = 7; // error starting
    public static final int ERROR_STREAMING = 8; // error during streaming
    public static final int NEW_STATE_RECONNECTING = 9;
    public static final int NEW_STATE_RECONNECTED = 10;
    public static final int ERROR_RECONNECT = 11;
    public static final int ERROR_CREATE_AUDIO_RECORD = 12;
    public static final int ERROR_CALL_CAMERA_METHOD = 13;


    // ready to start streaming.
    public static final String STATE_READY = "STATE_READY";
    // starting of the streaming has begun
    public static final String STATE_STARTING = "STATE_STARTING";
    // streaming has started.
    public static final String STATE_STREAMING = "STATE_STREAMING";
    // stopping of the streaming has started
    public static final String STATE_STOPPING = "STATE_STOPPING";
    // streaming has stopped.
    public static final String STATE_STOPPED = "STATE_STOPPED";
    // conditions for initializing the streamer are not met
    public static final String STATE_INVALID = "STATE_INVALID";
    // failed starting the streaming
    public static final String STATE_ERROR_STARTING = "STATE_ERROR_STARTING";
    // error during streaming.
    public static final String STATE_ERROR_STREAMING = "STATE_ERROR_STREAMING";
    // reconnect
    public static final String STATE_RECONNECTING = "STATE_RECCONNECTING";
    public static final String STATE_RECONNECTED = "STATE_RECCONNECTED";
    public static final String STATE_ERROR_RECONNECT = "STATE_ERROR_RECCONNECT";

    /**
     * Connection codes sent to connectionNotifier.reconnectState by notifyConnectionStatus and
     * notifyBufferFulled; they travel through the same method as the start-time codes 9 to 13 but
     * use the separate 100 and 200 ranges.
     */
    public static final int RTMPOUT_INFO_RECONNECTING = 100;
    public static final int RTMPOUT_INFO_RECONNECTED = 101;
    public static final int RTMPOUT_INFO_STREAMING = 102;
    public static final int RTMPOUT_ERROR_RECONNECT = 200;
    public static final int RTMPOUT_ERROR_LOW_SPEED = 201;



    // Color conversion constants for YUV
    // assume no color conversion
    public final static int CONVERSION_NONE = 0;
    public final static int CONVERSION_NV21_TO_NV16 = 1;
    public final static int CONVERSION_NV16_TO_NV21 = 1;// same value of
    // CONVERSION_NV21_TO_NV16
    public final static int CONVERSION_YV12_TO_NV21 = 2;
    public final static int CONVERSION_YV12_TO_NV12 = 3;
    public final static int CONVERSION_NV21_TO_YUV420 = 4;

    private final static int EXP_YEAR = 2014;
    private final static int EXP_MONTH = 10;
    private final static int EXP_DAY = 30;

    /**
     * Translates each state string into the integer event code that setState hands to the
     * callback; it covers the eleven state strings above, so setState must only be given one of
     * them.
     */
    private static Map<String, Integer> stateToEvent = new HashMap<String, Integer>();

    static {
        stateToEvent.put(STATE_READY, NEW_STATE_READY);
        stateToEvent.put(STATE_STARTING, NEW_STATE_STARTING);
        stateToEvent.put(STATE_STREAMING, NEW_STATE_STREAMING);
        stateToEvent.put(STATE_STOPPING, NEW_STATE_STOPPING);
        stateToEvent.put(STATE_STOPPED, NEW_STATE_STOPPED);
        stateToEvent.put(STATE_INVALID, NEW_STATE_INVALID);
        stateToEvent.put(STATE_ERROR_STARTING, ERROR_STARTING);
        stateToEvent.put(STATE_ERROR_STREAMING, ERROR_STREAMING);
        stateToEvent.put(STATE_RECONNECTING, NEW_STATE_RECONNECTING);
        stateToEvent.put(STATE_RECONNECTED, NEW_STATE_RECONNECTED);
        stateToEvent.put(STATE_ERROR_RECONNECT, ERROR_RECONNECT);
    }

    /**
     * Number of consecutive status-1 reports from the native connection that
     * notifyConnectionStatus tolerates before raising RTMPOUT_ERROR_RECONNECT.
     */
    private final static int MAX_RECONNECT_COUNT = 30;
    /**
     * Seconds: used as the statistics timer's first delay and as the pause before a start-time
     * reconnect notice.
     */
    private final static int TASK_DELAY = 2;
    /**
     * Seconds between statistics timer runs; also the divisor that turns the pushed-frame
     * difference into frames per second.
     */
    private final static int TASK_PERIOD = 2;
    private final static int KEY_FRAME_INTERVAL = 45;

    /**
     * Static, so the native initOnce runs once per process for all streamers, using the encode
     * size of whichever instance initializes first.
     */
    private static boolean wasInitialized = false;

    private static int encodeColorFormat = 0;

    private String rtmpUrl;
    private String ffmpegLink;
    /**
     * Frame rate handed to each newly built encoder in startRecording.
     */
    private int frameRate = 25;
    private int keyFrameInterval = KEY_FRAME_INTERVAL;
    /**
     * Reset to 10 on every successful start and passed with the bitrate to changeBitrate in
     * changeVideoBitRate.
     */
    private int avgFrameRate = 15;
    private int curFrameRate = 15;
    /**
     * Pushed-frame count seen at the previous timer run; curFrameRate is computed from the
     * difference.
     */
    private long lastPushedFrames = 0L;

    private int bitrate;
    private int audioBitrate = 32;
    private int audioCodec = 0;
    private VideoEncoder videoEncoder;
    private AudioEncoder audioEncoder;


    // state to notify the main controller that the streamer state has changed,
    // and also to store the state internally
    private String state;

    private StreamerCallback streamerCallback;
    private Context context;

    private int minBitRate, maxBitRate;
    private BitRateMonitor bitrateMonitor = null;
    private int previousBitRate;
    /**
     * Read only once, at the end of a successful start, to decide whether the traffic observer
     * begins monitoring; changing it mid-stream has no effect until the next start.
     */
    private AtomicBoolean isAdaptiveBitRateEnabled = new AtomicBoolean(false);
    private TrafficObserver trafficObserver;
    /**
     * Bitrate captured at the start of each start attempt; stopRecording restores bitrate to it,
     * so a change made during the session does not carry into the next one.
     */
    private int baseBitRate;
    /**
     * Track whether the first video and first audio packet of the current session have arrived;
     * together they decide when codec headers are written.
     */
    private AtomicBoolean hadFirstVideo = new AtomicBoolean(false);
    private AtomicBoolean hadFirstAudio = new AtomicBoolean(false);

    public interface BitRateMonitor {
        public void bitrateChanged(int previousBitRate, int newBitrate);
    }

    /**
     * Volatile because it is read from other threads; set true at the very beginning of each start
     * attempt and cleared only in stopRecording.
     */
    private volatile boolean sendPackets = false;

    private ConnectionNotifier connectionNotifier;

    private Timer printDebugInfoTimer;
    private boolean isEncodeByHardware = false;
    /**
     * Shared counter: startRecording counts failed native starts with it and
     * notifyConnectionStatus counts status-1 reports with it, and each path resets it.
     */
    private int reconnectCounter = 0;
    /**
     * -1 until a native start fails; NEW_STATE_RECONNECTING marks a pending retry so the next
     * successful start reports NEW_STATE_RECONNECTED.
     */
    private int reconnectState = -1;

    /**
     * Index of this streamer; -1 means none assigned, in which case destroyIfNotStart does
     * nothing.
     */
    private int streamerIndex = -1;
    /**
     * When true, stopRecording hands this streamer back to the factory by its index once it
     * reaches STOPPED.
     */
    private boolean returnInstance = false;
    public void setStreamerIndex(int streamerIndex) {
        this.streamerIndex = streamerIndex;
    }

    public int getStreamerIndex() {
        return streamerIndex;
    }

    private int encodePicWidth = 360;
    private int encodePicHeight = 640;
    private boolean isAudioOnlyMode = false;
    /**
     * Last status passed to notifyConnectionStatus; -1 means none has arrived yet.
     */
    private int rtmpOutConnStatus = -1;

    //Camera
    private CameraManagerRecorder cameraManager;
    private TextureCameraManager textureCameraManager;
    private ICameraSource cameraSource;

    //Mic
    private MicSource micSource;



    /**
     * Requires a non-null state, so it is only meaningful after initRecord has set one.
     */
    protected boolean hasStopped() {
        return state.equals(STATE_STOPPED) || state.equals(STATE_STOPPING);
    }

    @Override
    public void enableAdaptiveBitRate() {
        isAdaptiveBitRateEnabled.set(true);
    }

    public void disableAdaptiveBitRate() {
        isAdaptiveBitRateEnabled.set(false);
    }

    @Override
    public void setCameraManager(ICameraManager iCameraManager) {
        // Only these two manager types are kept locally for orientation, pixel format and camera
        // sizes; any other type reaches only the camera source. The source is always built in the
        // constructor, so the last call is never made on null.
        if(iCameraManager instanceof CameraManagerRecorder) {
            cameraManager = (CameraManagerRecorder)iCameraManager;
        } else if(iCameraManager instanceof TextureCameraManager) {
            textureCameraManager = (TextureCameraManager) iCameraManager;
        }
        // The same manager is also given to the camera source, which does the capture.
        cameraSource.setCameraManager(iCameraManager);
    }

    @Override
    public void setIsEncodeByHardware(boolean isEncodeByHardware) {
        this.isEncodeByHardware = isEncodeByHardware;
    }

    /**
     * set the URL where to stream the video to.
     */
    @Override
    public void setUrl(String url) {
        this.rtmpUrl = url;
        // Keeps ffmpegLink in step with the URL; startStreaming reads ffmpegLink, not rtmpUrl.
        updateFfmpegLink();
    }

    @Override
    public void setBitRates(int bitrate, int minBitRate, int maxBitRate) {
        // Only bitrate is used by the encoders; minBitRate and maxBitRate are just stored here.
        this.bitrate = bitrate;
        this.minBitRate = minBitRate;
        this.maxBitRate = maxBitRate;
    }
    @Override
    public void setEncodeResolution(int encodeWidth, int encodeHeight) {
        this.encodePicWidth = encodeWidth;
        this.encodePicHeight = encodeHeight;
    }

    @Override
    public void setStreamerCallback(StreamerCallback callback) {
        streamerCallback = callback;
        // Must be called before initRecord or any state change, because setState calls the
        // callback without a null check.
        cameraSource.setStreamerCallback(callback);
    }

    @Override
    public void setPreviewFrameCallback(OnPreviewFrameListener callback) {
        cameraSource.setPreviewFrameListener(callback);
    }

    @Override
    public void setAudioDataCallback(OnAudioDataListener callback) {
        micSource.setAudioDataListener(callback);
    }

    @Override
    public void setConnectionNotifier(ConnectionNotifier connectionNotifier) {
        this.connectionNotifier = connectionNotifier;
    }

    //Watermark
    private int watermarkEnable=0;
    private String filterDescription="";
    @Override
    public void setWatermarkOptions(int watermarkEnable, String filterDescription) {
        this.watermarkEnable = watermarkEnable;
        this.filterDescription = filterDescription;
    }

    //BGM
    private EVBgmPlayer mBgmPlayer;
    private boolean mHeadsetPlugged = false;
    private BgmMixerSync mBgmMixerSync;


    @Override
    public void setBgmPlayer(EVBgmPlayer bgmPlayer) {
        mBgmPlayer = bgmPlayer;
    }

    @Override
    public boolean startBgmPlayer(String file, boolean repeat) {
        // Without a player nothing is set up and false is returned.
        if(mBgmPlayer == null){
            return false;
        }
        // The mixer buffer is created once, at the native audio sample rate or the default when
        // that is not positive, and is reused by later starts; stopBgmPlayer flushes it but keeps
        // it.
        if(mBgmMixerSync == null){
            mBgmMixerSync = new BgmMixerSync(getAudioSampleRate());
        }
        mBgmPlayer.setOnBgmPcmListener(new EVBgmPlayer.OnBgmPcmListener() {
            @Override
            public void onPcm(short[] buffer, long timestamp) {
                // Music PCM is queued only while a headset is plugged, which matches onBgmMixer,
                // which mixes only in that case.
                if (mHeadsetPlugged && mBgmMixerSync != null) {
                    mBgmMixerSync.put(buffer);
                }
            }
        });
        if(micSource != null){
            // Registers this object so the microphone asks onBgmMixer to blend music into each
            // captured buffer.
            micSource.setBgmMixerListener(this);
        }
        return mBgmPlayer.start(file, repeat);
    }

    @Override
    public boolean stopBgmPlayer() {
        if(mBgmPlayer == null){
            return false;
        }
        // The listener is removed before release so no PCM is queued from a released player; the
        // flush then drops any samples left in the mixer buffer.
        mBgmPlayer.setOnBgmPcmListener(null);
        mBgmPlayer.release();
        if(mBgmMixerSync != null){
            mBgmMixerSync.flush();
        }
        return true;
    }

    @Override
    public void bgmPause() {
        if(mBgmPlayer == null){
            return;
        }
        mBgmPlayer.pause();

    }

    @Override
    public void bgmResume() {
        if(mBgmPlayer == null){
            return;
        }
        mBgmPlayer.resume();
    }

    @Override
    public void setHeadsetPlugged(boolean plugged) {
        mHeadsetPlugged = plugged;
    }

    @Override
    public void switchBeauty(boolean enable) {
        if(cameraSource != null){
            // Mode 2 uses the SoftCameraSource that the constructor builds; mode 1 needs a
            // HardCameraSource, which a later setFilterMode does not build. Disabling passes null.
            if(filterMode == StreamerConstants.FILTER_MODE_SOFT){
                ((SoftCameraSource)cameraSource).setVideoFilter(enable ? softVideoFilter : null);
            }else if(filterMode == StreamerConstants.FILTER_MODE_HARD && cameraSource instanceof HardCameraSource){
                ((HardCameraSource)cameraSource).setVideoFilter(enable ? hardVideoFilter : null);
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so the constructor always sees
     * FILTER_MODE_SOFT here.
     */
    private int filterMode = StreamerConstants.FILTER_MODE_SOFT;

    @Override
    public void setFilterMode(int filterMode) {
        // Changes which filter switchBeauty uses, whether startRecording starts the soft consume
        // thread and whether the timer reads soft-source counters.
        this.filterMode = filterMode;
    }

    //SurfaceTexture
    @Override
    public void createPreview(SurfaceTexture surfaceTexture, int width, int height) {
        if(cameraSource != null){
            cameraSource.createPreview(surfaceTexture, width, height);
        }
    }

    @Override
    public void updatePreview(int width, int height) {
        if(cameraSource != null){
            cameraSource.updatePreview(width, height);
        }
    }

    @Override
    public void destroyPreview() {
        if(cameraSource != null){
            cameraSource.destroyPreview();
        }
    }

    @Override
    public long getVideoSentLength(){
        // Read straight from the native layer; this object keeps no count of its own.
        return FfmpegNdk.getVideoSentLength();

    }



    //Filter
    private BaseSoftVideoFilter softVideoFilter;
    private BaseHardVideoFilter hardVideoFilter;
    public RtmpStreamer(Context context){
        // Only the application context is kept, so the streamer does not hold on to an Activity;
        // it is later used to build the service intents and read preferences.
        this.context = context.getApplicationContext();

        switch (filterMode){
            case StreamerConstants.FILTER_MODE_HARD:
                cameraSource = new HardCameraSource(context);
                break;
            case StreamerConstants.FILTER_MODE_SOFT:
                cameraSource = new SoftCameraSource(context);
                break;
            default:
                break;
        }

        // The listener field is initialized before this body runs, so the microphone gets a
        // non-null listener that forwards its running flag to the camera source.
        micSource = new MicSource(listener);

        softVideoFilter = new SkinBlurFilterSoft(context);

        // The hard filter chain runs skin blur with argument 2 and then whitening, in list order
        // inside the group filter.
        LinkedList<BaseHardVideoFilter> filters = new LinkedList<BaseHardVideoFilter>();
        filters.add(new SkinBlurHardVideoFilter(2));
        filters.add(new WhiteningHardVideoFilter());

        hardVideoFilter = new HardVideoGroupFilter(filters);

    }



    @Override
    public void initRecord(boolean audioOnly) {
        // Any exception from native init leaves the streamer in STATE_INVALID instead of READY.
        try {
            synchronized (this) {
                if (!wasInitialized) {
                    FfmpegNdk.initOnce(encodePicWidth, encodePicHeight);
                    wasInitialized = true;
                }
            }
            // State becomes READY before the audio-only flag is applied, so the callback sees
            // READY with the previous mode still set.
            setState(STATE_READY);
            this.isAudioOnlyMode = audioOnly;
            cameraSource.setIsAudioOnlyMode(audioOnly);
        } catch (Exception e) {
            Logger.w(TAG, "failed initializing streamer", e);
            setState(STATE_INVALID);
        }
    }

    @Override
    public void setAudioOnlyMode(boolean enable){
        // Only accepted in READY; state must already be non-null, so initRecord has to run first.
        if (state.equalsIgnoreCase(STATE_READY)) {
            isAudioOnlyMode = enable;
            cameraSource.setIsAudioOnlyMode(enable);
        } else {
            Logger.w(TAG, "Set audio only mode failed, caused not ready !");
        }
    }

    @Override
    public void setKeyFrameInterval(int keyFrameInterval){
        this.keyFrameInterval = keyFrameInterval;
    }
    /**
     * Returns whether this streamer only streams audio (not video).
     */
    public boolean getAudioOnlyMode() {
        return isAudioOnlyMode;
    }

    @Override
    public void setDisplayOrientation(int degrees){
        // Both managers receive the orientation if both have been set.
        if(cameraManager != null){
            cameraManager.setDisplayOrientation(degrees);
        }
        if(textureCameraManager != null){
            textureCameraManager.setDisplayOrientation(degrees);
        }
    }

    @Override
    public void stopStreamer() {
        // Action code 0 with this streamer's index is the whole payload; stopping happens when the
        // service acts on it.
        sendServiceIntent(0);
    }


    @Override
    public void setReturnInstance(boolean bReturn){
        returnInstance = bReturn;
    }

    @Override
    public void startStreamer() {
        sendServiceIntent(1);
    }

    private void sendServiceIntent(int scope) {
        // Action codes used here: 0 stop, 1 start, 2 bitrate change, 7 take picture; the index
        // lets the receiver pick the streamer.
        Intent intent = new Intent(context, StreamerService.class);
        Bundle b = new Bundle();
        b.putInt("action", scope);
        b.putInt("stream_index", streamerIndex);
        intent.putExtras(b);
        context.startService(intent);
    }

    protected void start() throws IllegalStateException {
        startRecording();
    }

    public void setPreviewFormat(int format) {
        if(cameraManager != null)
            cameraManager.setPixFmt(format);

        if(textureCameraManager != null)
            textureCameraManager.setPixFmt(format);
    }

    /**
     * Stops the streaming to the URL.<br />
     */
    protected void stopAsync() throws IllegalStateException {
        // No state means initRecord never ran, so there is nothing to stop.
        if (state == null) {
            Logger.e(TAG, "stopAsync state e null");
            return;
        }
        if (state.equals(STATE_STARTING)) {
            // Polls every 100 ms until the start attempt leaves STARTING; every return path of
            // startRecording sets STREAMING or ERROR_STARTING, so the loop ends once the start
            // finishes. An interrupt is only printed and the wait goes on.
            while (state.equals(STATE_STARTING)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.d(TAG, "execut stopAsync streaming");
        stopRecording();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() throws IllegalStateException {
        if (state == null) {
            Logger.e(TAG, "stop state e null");
            return;
        }

        // Same wait as stopAsync, so stopRecording never runs while a start attempt is still
        // building encoders.
        if (state.equals(STATE_STARTING)) {
            while (state.equals(STATE_STARTING)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.d(TAG, "execut stop streaming");
        stopRecording();
    }

    protected void doTakePicture() throws IllegalStateException {
        cameraSource.doTakePicture();
    }

    @Override
    public void reset() throws IllegalStateException {
        // Resetting is allowed only from STOPPED, READY or ERROR_STARTING; STARTING, STREAMING,
        // STOPPING, INVALID and the reconnect states throw.
        if (!(state.equals(STATE_STOPPED) || state.equals(STATE_READY) || state.equals(STATE_ERROR_STARTING))) {
            throw new IllegalStateException(String.format("Cannot reset from [%s], need [%s] or [%s] or [%s]", state, STATE_STOPPED, STATE_READY,
                    STATE_ERROR_STARTING));
        }
        setState(STATE_READY);
    }

    private void updateFfmpegLink() {
        // Formatting with a single %s copies the URL as is; a null URL becomes the text "null".
        ffmpegLink = String.format("%s", rtmpUrl);
    }

    @Override
    public void switchAudioMute() {
        micSource.switchAudioMute();
    }

    public boolean isAudioMuted() {
        return micSource.isAudioMuted();
    }

    @Override
    public void takePicture() {
        sendServiceIntent(7);
    }

    public void setBitrate(int bitrate) {
        // The value is always stored; the encoder is asked to change only while STREAMING, through
        // the service intent with action 2.
        this.bitrate = bitrate;
        if (state.equals(STATE_STREAMING)) {
            sendServiceIntent(2);
        }
    }

    @Override
    public void setAudioBitrate(int bitrate) {
        this.audioBitrate = bitrate;
    }

    @Override
    public void setAudioCodec(int audioCodec) {
        this.audioCodec = audioCodec;
    }

    private void setState(String newState) {
        state = newState;
        // The callback is called without a null check, so it must be set before any state change.
        streamerCallback.event(stateToEvent.get(state));
    }

    protected void changeVideoBitRate() {
        if (state == null) {
            Logger.d(TAG, "null state");
            return;
        }
        // Audio-only sessions have no video encoder, so there is nothing to change.
        if (isAudioOnlyMode) {
            return;
        }
        if (state.equals(STATE_STREAMING)) {
            // Uses the stored bitrate and the avgFrameRate set at start; the monitor, when
            // present, then gets the previous and new values.
            videoEncoder.changeBitrate(bitrate, avgFrameRate);
            if (bitrateMonitor != null) {
                bitrateMonitor.bitrateChanged(previousBitRate, bitrate);
            }
        }
    }

    public boolean isAllowStreaming() {
        return sendPackets;
    }

    /**
     * Relays the microphone's running flag to the camera source, which is checked for null first.
     */
    private AudioRunningListener listener = new AudioRunningListener() {
        @Override
        public void IsRunning(boolean isRunning) {
            if(cameraSource != null)
                cameraSource.setAudioIsRunning(isRunning);
        }
    };


    private void startRecording() {
        // STARTING makes stop and stopAsync wait until this method finishes.
        setState(STATE_STARTING);

        // Initialize values
        baseBitRate = bitrate;
        sendPackets = true;
        hadFirstAudio.set(false);
        hadFirstVideo.set(false);

        int audioEncodeProfile;
        // Picks the AAC profile: 5 only when the preference is 5 and audioCodec is 1, otherwise 2.
        // For example, preference 5 with codec 0 gives 2, preference 5 with codec 1 gives 5, and
        // preference 0 gives 2 whatever the codec.
        int aacProfile = Preferences.getInstance(context).getInt("aac_encode_profile", 0);

        if(aacProfile != 0 && audioCodec != 0){
            if(aacProfile == 5 && audioCodec == 1){
                audioEncodeProfile = 5;
            }else {
                audioEncodeProfile = 2;
            }
        }else {
            audioEncodeProfile = 2;
        }
        int sampleAudioRateInHz = micSource.getSampleAudioRateInHz();
        audioEncoder = new AudioEncoder(this, sampleAudioRateInHz, audioEncodeProfile, audioBitrate);
        // The audio encoder is set up first; if its codecs fail, no camera or microphone is
        // started and ERROR_CREATE_AUDIO_RECORD is reported.
        boolean okMedia = audioEncoder.initMediaCodecs();
        if (!okMedia) {
            setState(STATE_ERROR_STARTING);
            if (connectionNotifier != null) {
                connectionNotifier.reconnectState(ERROR_CREATE_AUDIO_RECORD);
            }
            return;
        }


        if (!isAudioOnlyMode) {

            int rareImageWidth = 0, rareImageHeight = 0, frontImageWidth = 0 , frontImageHeight = 0, pixFmt = 0;
            // Camera sizes and pixel format come from cameraManager when set, otherwise from
            // textureCameraManager; with neither set all stay 0.
            if(cameraManager != null){
                rareImageWidth = cameraManager.getRareImageWidth();
                rareImageHeight = cameraManager.getRareImageHeight();
                frontImageWidth = cameraManager.getFrontImageWidth();
                frontImageHeight = cameraManager.getFrontImageHeight();
                pixFmt = cameraManager.getPixFmt();
            } else if(textureCameraManager != null){
                rareImageWidth = textureCameraManager.getRareImageWidth();
                rareImageHeight = textureCameraManager.getRareImageHeight();
                frontImageWidth = textureCameraManager.getFrontImageWidth();
                frontImageHeight = textureCameraManager.getFrontImageHeight();
                pixFmt = textureCameraManager.getPixFmt();
            }
            if (isEncodeByHardware) {
                videoEncoder = new VideoHardEncoder(this, rareImageWidth,
                        rareImageHeight,frontImageWidth,frontImageHeight, frameRate, bitrate,keyFrameInterval);
            } else {
                videoEncoder = new VideoEncoder(this,rareImageWidth,
                        rareImageHeight,frontImageWidth,frontImageHeight, frameRate,bitrate,keyFrameInterval);
            }

            // The encoder gets both the camera capture sizes and the target encode size, then the
            // preview pixel format.
            videoEncoder.setEncodeResolution(encodePicWidth, encodePicHeight);
            videoEncoder.setPixFmt(pixFmt);


            // Starting the camera source with the encoder connects frames to it; a failure reports
            // ERROR_CALL_CAMERA_METHOD.
            okMedia = cameraSource.start(videoEncoder);
            if (!okMedia) {
                setState(STATE_ERROR_STARTING);
                if (connectionNotifier != null) {
                    connectionNotifier.reconnectState(ERROR_CALL_CAMERA_METHOD);
                }
                return;
            }

        }

        // The microphone starts after the camera, feeding the audio encoder built above.
        okMedia = micSource.start(audioEncoder);
        if (!okMedia) {
            setState(STATE_ERROR_STARTING);
            if (connectionNotifier != null) {
                connectionNotifier.reconnectState(ERROR_CREATE_AUDIO_RECORD);
            }
            return;
        }

        // A new observer is built on every attempt with the bitrate captured at start, but it only
        // monitors if adaptive bitrate is enabled below.
        trafficObserver = new TrafficObserver(this, baseBitRate);
        Logger.d(TAG, "Calling native method startStreaming");
        // Start the streaming in the native rtmpout
        if (FfmpegNdk.startStreaming(ffmpegLink, isAudioOnlyMode ? 1 : 0, filterDescription, watermarkEnable) == 0) {
            // Start async threads
            Logger.d(TAG, "start streaming");
            // Initialize statistics
            lastPushedFrames = 0;
            avgFrameRate = 10;

            // Worker threads start only after the native stream is open: microphone capture, the
            // soft-mode frame consumer, then the audio and video encoders.
            micSource.startRecordThread();

            if (!isAudioOnlyMode) {
                if(filterMode == StreamerConstants.FILTER_MODE_SOFT){
                    ((SoftCameraSource)cameraSource).startConsumeThread();
                }
            }
            audioEncoder.start();

            if (!isAudioOnlyMode) {
                videoEncoder.start();
            }

            // If the timer for this task wasn't already created, create it

            if (null == printDebugInfoTimer) {
                // The timer is created only when none exists; stopRecording cancels it and clears
                // the field, so each session gets one timer.
                printDebugInfoTimer = new Timer();
                printDebugInfoTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Each native buffer call returns a pair: index 0 is the amount in use and
                        // index 1 the buffer size.
                        int[] bufferUse = FfmpegNdk.getAudioBufferUse();
                        int audioBufferUse = bufferUse[0];
                        int audioBufferSize = bufferUse[1];
                        bufferUse = FfmpegNdk.getVideoBufferUse();
                        int videoBufferUse = bufferUse[0];
                        int videoBufferSize = bufferUse[1];
                        final double fRate = FfmpegNdk.getSendRate();
                        // The native send rate is scaled by 8 before being reported as speed.
                        final float speed = (float) fRate * 8;
                        long videoBufferLength = FfmpegNdk.getVideoBufferLength();
                        long videoFrameDuration = FfmpegNdk.getVideoFrameDuration();
                        int bytesSend = FfmpegNdk.getTraffic();
                        long pushedFrames = 0L;
                        int collectBufferUse = 0;
                        int cameraFps = 0;

                        // Only the soft camera source exposes these counters; in other modes
                        // pushed frames, queue size and camera fps stay 0. The native frame
                        // duration is also fed back to the soft source here.
                        if(cameraSource != null && filterMode == StreamerConstants.FILTER_MODE_SOFT){
                            pushedFrames= ((SoftCameraSource)cameraSource).getPushedFrames();
                            collectBufferUse = ((SoftCameraSource)cameraSource).getPreviewFramesQueue().size();
                            ((SoftCameraSource)cameraSource).setVideoFrameDuration((int)videoFrameDuration);
                            cameraFps = ((SoftCameraSource)cameraSource).getCameraAvgFps();
                        }

                        // Frames per second over the last period: with 150 frames pushed now and
                        // 100 at the previous run, (150 - 100) / 2 gives 25.
                        curFrameRate = (int)(pushedFrames - lastPushedFrames)/TASK_PERIOD;
                        lastPushedFrames = pushedFrames;

                        reportLiveStatistics(collectBufferUse, speed, audioBufferUse, videoBufferUse,
                                audioBufferSize, videoBufferSize, videoBufferLength, videoFrameDuration,
                                bytesSend);
                    }
                }, TASK_DELAY * 1000, TASK_PERIOD * 1000);

            }

            // If adaptive streaming is active, start monitoring the traffic
            if (isAdaptiveBitRateEnabled.get() && null != trafficObserver) {
                trafficObserver.startMonitoring();
            }

            setState(STATE_STREAMING);
            // A success after a failed attempt reports NEW_STATE_RECONNECTED and clears the retry
            // count.
            if(reconnectState == NEW_STATE_RECONNECTING){
                reconnectState = NEW_STATE_RECONNECTED;
                reconnectCounter = 0;

                if(connectionNotifier!=null) {
                    connectionNotifier.reconnectState(NEW_STATE_RECONNECTED);
                }
            }

            Logger.d(TAG, "All Threads have started");

        } else {
            // Set the error state
            Logger.e(TAG, "setez state ready");
            setState(STATE_ERROR_STARTING);
            if(connectionNotifier!=null) {
                // Retry bookkeeping runs only when a notifier is set. The counter starts at 0, so
                // four failures in a row each report RECONNECTING after a 2 s sleep on this
                // thread, and the fifth reports ERROR_RECONNECT and resets the counter.
                if(reconnectCounter > 3){
                    reconnectCounter = 0 ;
                    reconnectState = ERROR_RECONNECT;
                    // Notify the exception
                    connectionNotifier.reconnectState(ERROR_RECONNECT);
                }else {
                    reconnectState = NEW_STATE_RECONNECTING;
                    this.reconnectCounter ++;
                    try {
                        Thread.sleep(TASK_DELAY*1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    connectionNotifier.reconnectState(NEW_STATE_RECONNECTING);
                }
            }
        }

        Logger.d(TAG, "Native method startStreaming finished");
    }

    private void stopRecording() {
        // Stop periodical tasks

        setState(STATE_STOPPING);
        // Sources are stopped before the encoders they feed, then the timer and observer, so
        // nothing new is queued while shutting down.
        cameraSource.stop();
        // The observer is cancelled even when adaptive bitrate was disabled after it started.
        if (null != trafficObserver) {
            trafficObserver.cancelMonitoring();
            trafficObserver = null;
        }

        if (null != printDebugInfoTimer) {
            printDebugInfoTimer.cancel();
            printDebugInfoTimer = null;
        }

        micSource.stop();
        // Stop streaming status
        sendPackets = false;
        // Stop the encoders
        if (null != audioEncoder){
            audioEncoder.stop();
        }

        if (!isAudioOnlyMode && null != videoEncoder) {
            videoEncoder.stop();
        }

        // The native packet queue is flushed after the encoders are told to stop but before their
        // workers are joined.
        FfmpegNdk.flushPacketQueue();

        // Wait for the worker threads
        try {
            // Waits for the encoder worker threads; an interrupt only logs and shutdown continues
            // with releasing native data.
            Logger.d(TAG, "stopRecording: joining mediaCodecStreamer threads");
            if (null != audioEncoder){
                audioEncoder.joinWorkers();
            }
            if (!isAudioOnlyMode && null != videoEncoder) {
                videoEncoder.joinVideoWorker();
            }

            Logger.d(TAG, "stopRecording: all thread have ended");
        } catch (InterruptedException e) {

            Logger.d(TAG, "stopRecording: interrupted while waiting for worker threads to finish");
        }

        // Clearing the first-packet flags makes the next session write its headers again.
        hadFirstAudio.set(false);

        if (!isAudioOnlyMode) {
            hadFirstVideo.set(false);
        }

        // Native data is released only after the workers have been joined, or after the wait was
        // interrupted.
        FfmpegNdk.releaseData();

        // Restore the initial bitrate
        bitrate = baseBitRate;
        // Update the state of the streamer
        setState(STATE_STOPPED);

        // The streamer reaches STOPPED before being handed back to the factory.
        if(returnInstance)
            RtmpStreamerFactory.getInstance().returnStreamerByIndex(streamerIndex);

    }

    @Override
    public void destroyIfNotStart(){
        // Only an indexed streamer is known to the factory.
        if(-1 != streamerIndex){
            RtmpStreamerFactory.getInstance().returnStreamIfNotStart(streamerIndex);
        }
    }


    public void notifyConnectionStatus(int status) {
        if (connectionNotifier != null) {
            // Nothing is sent without a notifier, but the status is still stored at the end.
            switch (status) {
                case 0:
                    // A 0 after a 1 means the connection came back, so RECONNECTED and then
                    // STREAMING are sent; any 0 clears the counter.
                    if(1  == rtmpOutConnStatus) {
                        connectionNotifier.reconnectState(RTMPOUT_INFO_RECONNECTED);
                        connectionNotifier.reconnectState(RTMPOUT_INFO_STREAMING);
                    }
                    reconnectCounter = 0;
                    break;
                case 1:
                    // RECONNECTING is sent only on the first 1 after a 0 or no status. Every 1
                    // increments the counter; once the previous status was also 1 and the counter
                    // passes 30, each further 1 sends RTMPOUT_ERROR_RECONNECT.
                    if(-1 == rtmpOutConnStatus || 0 == rtmpOutConnStatus) {
                        connectionNotifier.reconnectState(RTMPOUT_INFO_RECONNECTING);
                    }
                    reconnectCounter++;
                    if(1 == rtmpOutConnStatus && reconnectCounter > MAX_RECONNECT_COUNT){
                        connectionNotifier.reconnectState(RTMPOUT_ERROR_RECONNECT);
                    }
                    break;
                default:
                    break;
            }
        }
        rtmpOutConnStatus = status;
    }

    public void notifyBufferFulled(){
        if(null != connectionNotifier){
            connectionNotifier.reconnectState(RTMPOUT_ERROR_LOW_SPEED);
        }
    }

    @Override
    public String getEncodeSignature(boolean isAudioOnly) {
        return micSource.getEncodeSignature(isAudioOnly);
    }

    public boolean hasVideoFrame() {
        return hadFirstVideo.get();
    }

    /**
     * Headers are written by whichever first packet arrives second. If audio came first, this call
     * sees its flag, writes headers and reports STREAMING; if video comes first, nothing is
     * written here and the audio call writes them later.
     */
    public void hadFirstVideoPacket() {
        if (hadFirstAudio.get() && !hadFirstVideo.get()) {

            writeCodecInfo();
            Logger.d(TAG, "senderThread started by videoEncoder");
            if(connectionNotifier!=null) {
                connectionNotifier.reconnectState(RTMPOUT_INFO_STREAMING);
            }
        }
        hadFirstVideo.set(true);

        Logger.d(TAG, "hadFirstVideoPacket");
    }

    public void hadFirstAudioPacket() {

        // In audio-only mode the first audio packet writes the headers by itself; otherwise it
        // writes them only if video already arrived. Unlike the video path, no STREAMING notice is
        // sent here.
        if (isAudioOnlyMode && !hadFirstAudio.get()) {
            writeCodecInfo();
            Logger.d(TAG, "FFMPEG_NDK_C senderThread started by audioEncoder");
        } else {
            if (hadFirstVideo.get() && !hadFirstAudio.get()) {
                writeCodecInfo();
                Logger.d(TAG, "FFMPEG_NDK_C senderThread started by audioEncoder");
            }
        }

        hadFirstAudio.set(true);
        Logger.d(TAG, "hadFirstAudioPacket");
    }

    @Override
    public void onBgmMixer(short[] datas, int len){
        // Mixing happens only while a headset is plugged and a mixer buffer exists.
        if(mBgmMixerSync != null && mHeadsetPlugged){
            short[] bgm = mBgmMixerSync.get(len);
            // The mix is done in place into the microphone buffer only when exactly len music
            // samples are available; otherwise the microphone data goes out unchanged.
            if(bgm != null && bgm.length == len){
                AudioUtil.mixVoice(datas, bgm, 1.0f, 1.0f, len);
            }else {
                Logger.d(TAG,"bgm was null or bad length");
            }
        }
    }

    private void writeCodecInfo() {
        // Headers use a fixed 32000 together with the current bitrate and encode size; if writing
        // fails, a stop is posted to the service instead of stopping here directly.
        if (FfmpegNdk.writeHeaders(32000 , bitrate,
                encodePicWidth, encodePicHeight))
            Logger.d(TAG, "headers are written");
        else {
            // Stop the streaming process
            stopStreamer();

            Logger.e(TAG, "terminating because headers could not be written");
        }
    }

    private void reportLiveStatistics(int bufCodecIn,
                                      float speed,
                                      int bufAudioIn,
                                      int bufVideoIn,
                                      int bufAudioOut,
                                      int bufVideoOut,
                                      long bufferLen,
                                      long videoFDuration,
                                      int bytesSend) {

        long encodeVideoFrames = 0;
        long encodeAudioFrames = 0;
        long lastVideoPTS = 0;
        long lastAudioPTS = 0;

        // Encoders are absent before the first start, and the video encoder stays absent in
        // audio-only sessions, so their counts and timestamps default to 0.
        if (null != videoEncoder) {
            encodeVideoFrames = videoEncoder.getVideoPacketCount();
            lastVideoPTS = videoEncoder.getLatestPts();
        }

        if (null != audioEncoder) {
            encodeAudioFrames = audioEncoder.getAudioPacketCount();
            lastAudioPTS = audioEncoder.getLastAudioPTS();
        }

        StreamerStatistics statistics = new StreamerStatistics(bitrate,
                curFrameRate, bufCodecIn, bufAudioIn, bufVideoIn,
                encodeVideoFrames, encodeAudioFrames, speed, bufferLen, videoFDuration,
                lastVideoPTS, lastAudioPTS, bufAudioOut, bufVideoOut, bytesSend);

        // Unlike setState, this checks the callback for null, because it runs on the timer thread.
        if (null != streamerCallback)
            streamerCallback.reportStreamerStatistics(statistics);
    }


    private int getAudioSampleRate(){
        int sampleRate;
        // Uses the native sample rate when it is positive, otherwise the platform default from
        // AudioUtil.
        sampleRate = FfmpegNdk.getAudioSamplerate();
        if(sampleRate <= 0)
            sampleRate = AudioUtil.getDefaultSampleRate();
        return sampleRate;
    }

}
