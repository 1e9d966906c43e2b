/*
 * Drives one live push session: a camera capture object feeds a video encoder, an AudioRecorder
 * feeds an AAC AudioEncoder, and FfmpegNdk sends the packets to streamUrl. Setters only store
 * configuration, which beginStreaming reads when it builds the encoders; endStreaming tears them
 * down and restores the bitrate. pause, stop, destroy and updateBitrate do not act directly but
 * send integer actions with the stream index to StreamerService. A volatile string state, reported
 * as an integer through setState, orders the calls: setFlashEnabled must run first to initialise
 * the native layer and enter READY. Headers are written once the first packets arrive, and a
 * two-second timer reports statistics.
 */
package com.brivatix.sdk.live.base.streamer;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.os.Bundle;

import com.brivatix.sdk.core.bean.StreamerStatistics;
import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.AudioDataListener;
import com.brivatix.sdk.live.base.VideoDataListener;
import com.brivatix.sdk.live.base.audio.EVBgmPlayer;
import com.brivatix.sdk.live.base.audio.PcmBuffer;
import com.brivatix.sdk.live.base.audio.PcmDataListener;
import com.brivatix.sdk.live.base.camera.CameraControl;
import com.brivatix.sdk.live.base.camera.CameraSource;
import com.brivatix.sdk.live.base.camera.PreviewCallbackCameraManager;
import com.brivatix.sdk.live.base.capture.AudioRecorder;
import com.brivatix.sdk.live.base.capture.AudioStateListener;
import com.brivatix.sdk.live.base.capture.CameraCapture;
import com.brivatix.sdk.live.base.capture.SoftVideoEncoder;
import com.brivatix.sdk.live.base.capture.VideoCapture;
import com.brivatix.sdk.live.base.filter.chain.EncodeChain;
import com.brivatix.sdk.live.base.filter.chain.EncodeChainStage;
import com.brivatix.sdk.live.base.filter.chain.EncodeFilter;
import com.brivatix.sdk.live.base.filter.chain.PassThroughFilter;
import com.brivatix.sdk.live.base.filter.config.EncodeConfig;
import com.brivatix.sdk.live.base.filter.config.EncodeConfigImpl;
import com.brivatix.sdk.live.base.util.AudioUtils;
import com.brivatix.sdk.live.base.util.Preferences;
import com.brivatix.sdk.live.base.encoder.AudioEncoder;
import com.brivatix.sdk.live.base.encoder.BaseVideoEncoder;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements PcmDataListener so that, once playBgm registers this object with the muxer, onPcmData
 * can mix background music into each recorded PCM block.
 */
public class LiveStreamer implements PcmDataListener, Streamer {
    /**
     * 码率更新事件监听接口
     *
     */
    public static interface ProgressListener {

        /**
         * 推流中刷新码率时回调
         *
         * @param status   当前状态
         * @param progress 当前码率
         */
        public void onProgress(int status, int progress);
    }

    private static final String TAG = LiveStreamer.class.getSimpleName();
    public final static int CODE_STARTED = 1;
    public final static int CODE_STOPPED = 2;
    public final static int CODE_SENDING = 3;
    public final static int CODE_PAUSED = 4;
    public final static int CODE_RESUMED = 5;
    public final static int CODE_BUFFER_LOW = 6;
    public final static int CODE_BUFFER_FULL = 7;
    public final static int CODE_VIDEO_ERROR = 8;
    public final static int RETRY_CODE = 9;
    public final static int RECONNECTED_CODE = 10;
    public final static int RECONNECT_FAILED_CODE = 11;
    public final static int AUDIO_INIT_FAILED_CODE = 12;
    public final static int VIDEO_INIT_FAILED_CODE = 13;

    public final static String STATE_READY = "STATE_READY";
    public final static String STATE_STARTING = "STATE_STARTING";
    public final static String STATE_STREAMING = "STATE_STREAMING";
    public final static String STATE_STOPPING = "STATE_STOPPING";
    public final static String STATE_STOPPED = "STATE_STOPPED";
    public final static String STATE_INVALID = "STATE_INVALID";
    public final static String STATE_ERROR_STARTING = "STATE_ERROR_STARTING";
    public final static String STATE_ERROR_STREAMING = "STATE_ERROR_STREAMING";
    public final static String STATE_RECONNECTING = "STATE_RECCONNECTING";
    public final static String STATE_RECONNECTED = "STATE_RECCONNECTED";
    public final static String STATE_ERROR_RECONNECT = "STATE_ERROR_RECCONNECT";
    public final static int CODE_NETWORK_BAD = 100;
    public final static int CODE_NETWORK_GOOD = 101;
    public final static int CODE_FIRST_PACKET = 102;
    public final static int CODE_NETWORK_TIMEOUT = 200;
    public final static int CODE_STREAM_TIMEOUT = 201;
    public final static int MODE_NONE = 0;
    public final static int MODE_SOFTWARE = 1;
    public final static int MODE_HARDWARE = 1;
    public final static int MODE_ALTERNATE = 2;
    public final static int MODE_MIXED = 3;
    public final static int MODE_CUSTOM = 4;
    private static final int MAGIC_VERSION = 2014;
    private static final int MAX_RETRY_COUNT = 10;
    private static final int RECONNECT_THRESHOLD = 30;
    /**
     * Maps each STATE_* string to the integer that setState hands to the callback, filled in the
     * static block below; for example STATE_STREAMING maps to 3 and STATE_ERROR_RECONNECT to 11.
     */
    private static Map STATE_CODES = new HashMap();
    private static final int DEFAULT_FPS = 30;
    private static final int DEFAULT_AUDIO_CHANNELS = 2;
    private static final int DEFAULT_VIDEO_CHANNELS = 2;
    private static final int DEFAULT_I_FRAME_INTERVAL = 45;
    /**
     * Static, so it is shared by every instance and read and written only under the class lock in
     * setFlashEnabled; the native layer is therefore initialised once per process, with the video
     * size of whichever streamer calls first.
     */
    private static boolean nativeInitialized = false;
    private static int initCount = 0;
    private Context context;
    private int bitrate;
    private int frameRate = 25;

    private String inputUrl;
    private String streamUrl;
    private int videoWidth = 360;
    private int videoHeight = 640;
    private int audioBitrate = 32;

    private PreviewCallbackCameraManager videoSource;
    private CameraSource audioSource;
    private VideoCapture videoEncoder;
    private AudioRecorder muxer;
    private ProgressListener progressListener = null;
    private AudioEncoder audioSender;
    private BaseVideoEncoder videoSender;
    private SendThread sendThread;
    private int lastCode;
    private int sendRateLimit = 15;
    /**
     * Set by switchMode and cleared by disableThreads; it decides whether beginStreaming starts
     * the SendThread and whether endStreaming stops it.
     */
    private AtomicBoolean threadsEnabled = new AtomicBoolean(false);
    /**
     * Snapshot of bitrate taken when streaming begins; endStreaming copies it back, so a value set
     * through updateBitrate lasts only for the current session.
     */
    private int savedBitrate;
    private boolean audioOnly = false;
    /**
     * First-packet flags for video and audio; onVideoPacket and onAudioPacket use them to write
     * the stream headers exactly when the second kind of packet first arrives, and both are
     * cleared at start.
     */
    private AtomicBoolean hadVideoPacket = new AtomicBoolean(false);
    private AtomicBoolean hadAudioPacket = new AtomicBoolean(false);
    /**
     * Volatile because it is read through isStreaming2 while start and stop run on other threads;
     * true from the beginning of beginStreaming until endStreaming has stopped the muxer.
     */
    private volatile boolean streaming = false;
    private StreamerCallback statisticsCallback;
    private StreamListener errorListener;
    private int statFps = 15;
    private long lastFrameCount = 0;
    private Timer statisticsTimer;
    private boolean useSecondaryEncoder = false;
    private int videoSampleRate;
    /**
     * Shared by two paths: failed native starts increment it towards the reconnect limit, and
     * updateNetworkState resets it on a good report and increments it on a bad one.
     */
    private int retryCount = 0;
    /**
     * Last value given to updateNetworkState; -1 means no report has arrived yet, which makes the
     * first bad report raise CODE_NETWORK_BAD.
     */
    private int networkState = -1;
    /**
     * Becomes RETRY_CODE after a failed start that will be retried; a later successful start sees
     * this and reports RECONNECTED_CODE.
     */
    private int errorState = -1;
    /**
     * Stays -1 until StreamerManager.createStreamer assigns an index; with -1, resume does
     * nothing, and the index is also sent with every service action.
     */
    private int streamIndex = -1;
    /**
     * When true, endStreaming removes this streamer from StreamerManager after it reaches STOPPED.
     */
    private boolean releaseOnStop = false;

    /**
     * Field initialisers run before this body, so encoderType still holds MODE_ALTERNATE here and
     * the switch builds a CameraCapture; encoderCallback is also already assigned when it is
     * passed to the AudioRecorder.
     */
    public LiveStreamer(Context context) {
        this.context = context.getApplicationContext();
        switch (encoderType) {
            case MODE_SOFTWARE:
                videoEncoder = new SoftVideoEncoder(context);
                break;
            case MODE_ALTERNATE:
                videoEncoder = new CameraCapture(context);
                break;
            default:
                break;
        }
        muxer = new AudioRecorder(encoderCallback);
        encodeConfig = new EncodeConfigImpl(context);
        // The filter order is EncodeFilter then PassThroughFilter; the resulting chain is attached
        // to the encoder only through setAutoFocus in software mode.
        LinkedList filters = new LinkedList();
        filters.add(new EncodeFilter(2));
        filters.add(new PassThroughFilter());
        encodeChain = new EncodeChain(filters);
    }


    protected boolean isStoppedOrStopping() {

        // True both while endStreaming is running and after it has finished; removeStoppedStreamer
        // in StreamerManager depends on this to refuse active streamers.
        return state.equals(STATE_STOPPED) || state.equals(STATE_STOPPING);
    }

    public void setStreamIndex(int index) {
        streamIndex = index;
    }

    public int getStreamIndex() {
        return streamIndex;
    }

    @Override
    public void switchMode() {
        // Only sets the flag; nothing starts now, and the next beginStreaming decides whether to
        // start the SendThread.
        threadsEnabled.set(true);
    }

    public void disableThreads() {
        threadsEnabled.set(false);
    }

    @Override
    public void setCallback(CameraControl control) {
        // The preview-callback manager is tested first; whatever the control's type, it is still
        // forwarded to videoEncoder, even when it matches neither class.
        if (control instanceof PreviewCallbackCameraManager) {
            videoSource = (PreviewCallbackCameraManager) control;
        } else if (control instanceof CameraSource) {
            audioSource = (CameraSource) control;
        }
        videoEncoder.callback(control);
    }

    @Override
    public void setRecording(boolean useEncoder2) {
        useSecondaryEncoder = useEncoder2;
    }

    @Override
    public void setStreamUrl(String url) {
        inputUrl = url;
        // streamUrl is the value that beginStreaming passes to FfmpegNdk.startStreaming, so this
        // must be called before streaming starts.
        formatUrl();
    }

    @Override
    public void setVideoSize(int videoBit, int sampleRate, int channels) {
        // This bitrate is the one given to the video encoder at start, restored by endStreaming,
        // and passed to FfmpegNdk.writeHeaders.
        bitrate = videoBit;
        videoSampleRate = sampleRate;
        audioChannels = channels;
    }

    /**
     * 设置视频分辩率
     *
     * @param w 宽
     * @param h 高
     */
    @Override
    public void setResolution(int w, int h) {
        videoWidth = w;
        videoHeight = h;
    }

    @Override
    public void setErrorListener(StreamerCallback callback) {
        // The same callback receives the integer state codes from setState and the periodic
        // statistics, and videoEncoder also gets it as its state listener.
        statisticsCallback = callback;
        videoEncoder.setStateListener(callback);
    }

    @Override
    public void setEventListener(VideoDataListener videoStateListener) {
        videoEncoder.setVideoListener(videoStateListener);
    }

    @Override
    public void setPacketListener(AudioDataListener l) {
        muxer.setPcmListener(l);
    }

    @Override
    public void setStatusListener(StreamListener streamListener) {
        // Receives integer status codes for init failures, start retries, reconnects, network
        // quality, timeouts and the first packet.
        errorListener = streamListener;
    }
    private int transportType = 0;
    private String transportOptions = "";

    @Override
    public void setWatermark(int type, String option) {
        // Both values are passed unchanged to FfmpegNdk.startStreaming when streaming begins.
        transportType = type;
        transportOptions = option;
    }
    private EVBgmPlayer bgmPlayer;

    @Override
    public void setBgmPlayer(EVBgmPlayer bgmPlayer) {
        this.bgmPlayer = bgmPlayer;
    }
    private boolean bgmEnabled = false;
    private PcmBuffer bgmMixer;

    @Override
    public boolean playBgm(String musicId, boolean stereo) {
        // Returns false without a player; the PCM buffer is created once, on first use, from
        // getSampleRate and is kept across calls.
        if (bgmPlayer == null) return false;
        if (bgmMixer == null) {
            bgmMixer = new PcmBuffer(getSampleRate());
        }
        bgmPlayer.setOnBgmPcmListener(new EVBgmPlayer.OnBgmPcmListener() {
            @Override
            public void onPcm(short[] buffer, long now) {
                // Player PCM is buffered only while bgmEnabled is set through setMirror; blocks
                // delivered at other times are dropped rather than queued.
                if (bgmEnabled && bgmMixer != null) {
                    bgmMixer.write(buffer);
                }
            }
        });
        if (muxer != null) {
            // Registering this object as the muxer's raw listener is what makes onPcmData run,
            // where buffered music is mixed into recorded audio.
            muxer.setRawListener(this);
        }
        return bgmPlayer.start(musicId, stereo);
    }

    @Override
    public boolean isStreaming() {
        // Returns false only when no player is set; otherwise it detaches the PCM listener,
        // releases the player and clears any buffered music.
        if (bgmPlayer == null)
            return false;

        bgmPlayer.setOnBgmPcmListener(null);
        bgmPlayer.release();
        if (bgmMixer != null) {
            bgmMixer.clear();
        }
        return true;
    }

    @Override
    public void switchCamera() {
        if (bgmPlayer == null) return;
        // Pauses the background music player when one is set; otherwise it does nothing.
        bgmPlayer.pause();
    }

    @Override
    public void resetEncoder() {
        if (bgmPlayer == null) return;
        // Resumes the background music player when one is set; otherwise it does nothing.
        bgmPlayer.resume();
    }

    @Override
    public void setMirror(boolean mirror) {
        // bgmEnabled gates both writing player PCM into the buffer and mixing it in onPcmData.
        bgmEnabled = mirror;
    }
    private EncodeConfig encodeConfig;
    private EncodeChainStage encodeChain;

    @Override
    public void setAutoFocus(boolean af) {
        // true attaches the filter object for the current mode (encodeConfig in alternate mode,
        // encodeChain in software mode) and false detaches it by passing null; other modes are
        // ignored.
        if (videoEncoder != null) {
            if (encoderType == MODE_ALTERNATE)
                ((CameraCapture) videoEncoder).setFilter(af ? encodeConfig : null);
            else if (encoderType == MODE_SOFTWARE)
                ((SoftVideoEncoder) videoEncoder).setFilterChain(af ? encodeChain : null);
        }
    }
    private int encoderType = MODE_ALTERNATE;

    @Override
    public void setBeautyLevel(int encoderType) {
        // Changes only the branches that later test encoderType; the videoEncoder built in the
        // constructor is not replaced.
        this.encoderType = encoderType;
    }

    @Override
    public void setPreviewTexture(SurfaceTexture surface, int width, int height) {
        if (videoEncoder != null) {
            videoEncoder.setSurface(surface, width, height);
        }
    }

    @Override
    public void setPreviewSize(int width, int height) {
        if (videoEncoder != null) {
            videoEncoder.setSurfaceSize(width, height);
        }
    }

    @Override
    public void reset() {
        if (videoEncoder != null) {
            videoEncoder.resetSurface();
        }
    }

    @Override
    public long getElapsedTime() {

        // Reports the native layer's sent video length rather than a locally measured time.
        return FfmpegNdk.getVideoSentLength();
    }

    /**
     * 初始化推流器并设置是否仅推音频
     */
    @Override
    public void setFlashEnabled(boolean audioOnly) {
        try {
            // The class lock makes the check and set of the static flag atomic, so two streamers
            // initialising at once cannot both call initOnce.
            synchronized (LiveStreamer.class) {
                if (!nativeInitialized) {
                    FfmpegNdk.initOnce(videoWidth, videoHeight);
                    nativeInitialized = true;
                }
            }
            // setState runs before audioOnly is stored and the encoder is reset, so a callback
            // fired by READY still sees the previous mode.
            setState(STATE_READY);
            this.audioOnly = audioOnly;
            videoEncoder.reset(audioOnly);
        } catch (Exception e) {
            Logger.w(TAG, "failed initializing streamer", e);
            // Any exception from native init or the encoder reset leaves the streamer INVALID, and
            // start will then throw.
            setState(STATE_INVALID);

        }
    }

    @Override
    public void setEchoCancel(boolean audioOnly) {
        // Changing the mode is allowed only in READY, so it cannot switch between audio-only and
        // video while a stream is running.
        if (state.equalsIgnoreCase(STATE_READY)) {
            this.audioOnly = audioOnly;
            videoEncoder.reset(audioOnly);
        } else {
            Logger.w(TAG, "Set audio only mode failed, caused not ready !");
        }
    }

    @Override
    public void setVolume(int frameRate) {
        this.frameRate = frameRate;
    }

    public boolean isAudioOnly() {
        return audioOnly;
    }

    @Override
    public void setZoom(int rear) {
        if (videoSource != null) {
            // Forwarded to whichever camera sources are set; both receive it when both are
            // present.
            videoSource.setOrientation(rear);
        }
        if (audioSource != null) {
            audioSource.setOrientation(rear);
        }
    }

    @Override
    public void pause() {
        // Action 0 is also what writeStreamHeaders sends when the headers cannot be written.
        sendServiceAction(0);
    }

    @Override
    public void setAudioEnabled(boolean setLowVisible) {
        releaseOnStop = setLowVisible;
    }

    @Override
    public void stop() {
        sendServiceAction(1);
    }

    /**
     * The service receives the action code and stream_index in the extras; this class sends 0 from
     * pause, 1 from stop, 2 from updateBitrate and 7 from destroy.
     */
    private void sendServiceAction(int action) {
        Intent intent = new Intent(context, StreamerService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("action", action);
        bundle.putInt("stream_index", streamIndex);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    protected void startStreaming() throws IllegalStateException {
        beginStreaming();
    }

    public void setMicGain(int gains) {
        if (videoSource != null) {
            // The value goes to both camera sources if both are set; with neither set, nothing
            // happens.
            videoSource.setBufferMode(gains);
        }
        if (audioSource != null) {
            audioSource.setBufferMode(gains);
        }
    }

    protected void stopStreamingAsync() throws IllegalStateException {
        if (state == null) {
            Logger.e(TAG, "stopAsync state e null");
            return;
        }
        if (state.equals(STATE_STARTING)) {
            // state is volatile, so this poll sees the starting thread's change; it checks every
            // 100 ms, and an interrupt is logged but does not end the wait.
            while (state.equals(STATE_STARTING)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.d(TAG, "execut stopAsync streaming");
        endStreaming();
    }

    @Override
    public void stopStreaming() throws IllegalStateException {
        // Same wait-then-end sequence as stopStreamingAsync: it blocks while STARTING, then runs
        // endStreaming.
        if (state == null) {
            Logger.e(TAG, "stop state e null");
            return;
        }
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
        endStreaming();
    }

    protected void releaseVideoEncoder() throws IllegalStateException {
        videoEncoder.release();
    }

    @Override
    public void start() throws IllegalStateException {
        // Moves back to READY only from STOPPED, READY or ERROR_STARTING; calling it while
        // STREAMING or STOPPING throws.
        if (state.equals(STATE_STOPPED) || state.equals(STATE_READY)
                || state.equals(STATE_ERROR_STARTING)) {
            setState(STATE_READY);
        } else {
            throw new IllegalStateException(String.format(
                    "Cannot reset from [%s], need [%s] or [%s] or [%s]", state,
                    STATE_STOPPED, STATE_READY, STATE_ERROR_STARTING));
        }
    }

    private void formatUrl() {
        // Copies inputUrl through "%s", so a null inputUrl becomes the text "null" rather than a
        // null reference.
        streamUrl = String.format("%s", inputUrl);
    }

    @Override
    public void clearCache() {
        // Toggles the muxer's mute flag; isMuxerReady below reads that same flag.
        muxer.toggleMute();
    }

    public boolean isMuxerReady() {

        return muxer.isMuted();
    }

    @Override
    public void destroy() {
        sendServiceAction(7);
    }

    public void updateBitrate(int newBitrate) {
        // Stores the value in every state, but asks the service to apply it (action 2) only while
        // STREAMING.
        bitrate = newBitrate;
        if (state.equals(STATE_STREAMING)) {
            sendServiceAction(2);
        }
    }
    private int audioProfileMode = 0;
    private volatile String state;


    @Override
    public void setBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    @Override
    public void setFrameRate(int audioProfileMode) {
        this.audioProfileMode = audioProfileMode;
    }

    private int audioChannels;

    private int getSampleRate() {
        int mRate;
        // Takes the native audio sample rate when it is positive and otherwise falls back to the
        // platform default, so 0 or a negative value from native never reaches the PCM buffer.
        int sRate = FfmpegNdk.getAudioSamplerate();
        if (sRate <= 0) {
            sRate = AudioUtils.getDefaultSampleRate();
        }
        mRate = sRate;
        return mRate;
    }

    private void setState(String state) {
        // Stored before the callback fires, so listeners that query the streamer already see the
        // new state.
        this.state = state;
        // No callback may be registered yet when the streamer is initialised.
        if (statisticsCallback != null) {
            // The unboxing assumes every state string passed in has an entry in STATE_CODES, which
            // holds for all eleven STATE_* constants.
            statisticsCallback.onStateChanged(((Integer) STATE_CODES.get(state))
                    .intValue());
        }
    }

    static {
        STATE_CODES.put(LiveStreamer.STATE_READY,
                Integer.valueOf(1));
        STATE_CODES.put(LiveStreamer.STATE_STARTING,
                Integer.valueOf(2));
        STATE_CODES.put(LiveStreamer.STATE_STREAMING,
                Integer.valueOf(3));
        STATE_CODES.put(LiveStreamer.STATE_STOPPING,
                Integer.valueOf(4));
        STATE_CODES.put(LiveStreamer.STATE_STOPPED,
                Integer.valueOf(5));
        STATE_CODES.put(LiveStreamer.STATE_INVALID,
                Integer.valueOf(6));
        STATE_CODES.put(LiveStreamer.STATE_ERROR_STARTING,
                Integer.valueOf(7));
        STATE_CODES.put(LiveStreamer.STATE_ERROR_STREAMING,
                Integer.valueOf(8));
        STATE_CODES.put(LiveStreamer.STATE_RECONNECTING,
                Integer.valueOf(9));
        STATE_CODES.put(LiveStreamer.STATE_RECONNECTED,
                Integer.valueOf(10));
        STATE_CODES.put(LiveStreamer.STATE_ERROR_RECONNECT,
                Integer.valueOf(11));
    }

    /**
     * Has no effect in audio-only mode or outside STREAMING; otherwise it pushes the current
     * bitrate and sendRateLimit to the video encoder and then reports lastCode and the bitrate.
     */
    protected void refreshBitrate() {
        if (state == null) {
            Logger.d(TAG, "null state");
            return;
        }
        if (audioOnly) {
            return;
        }
        if (state.equals(STATE_STREAMING)) {
            videoSender.updateBitrate(bitrate, sendRateLimit);
            if (progressListener != null) {
                progressListener.onProgress(lastCode, bitrate);
            }
        }
    }

    public boolean isStreaming2() {

        return streaming;
    }

    private void beginStreaming() {
        // STARTING is set first, so stopStreaming calls made during setup wait instead of tearing
        // down half-built encoders.
        setState(STATE_STARTING);
        savedBitrate = bitrate;
        streaming = true;
        hadAudioPacket.set(false);
        hadVideoPacket.set(false);
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        // Example: preference 5 with audioProfileMode 1 selects HE-AAC; preference 5 with mode 2,
        // or preference 2 with mode 1, keeps AAC-LC.
        int mProfile = Preferences.getInstance(context).getInt("aac_encode_profile", 0);
        // 两项配置都开启时才可能使用HE-AAC，否则使用AAC-LC
        if (mProfile != 0 && audioProfileMode != 0) {
            if (audioProfileMode == 1 && mProfile == 5) {
                profile = MediaCodecInfo.CodecProfileLevel.AACObjectHE;
            } else {
                profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
            }
        }
        // The audio encoder uses the muxer's sample rate; if it fails to initialise, start stops
        // before any video setup.
        audioSender = new AudioEncoder(this, muxer.getSampleRate(), profile,
                audioBitrate);
        if (!audioSender.initEncoder()) {
            setState(STATE_ERROR_STARTING);
            if (errorListener != null) {
                errorListener.onStatus(AUDIO_INIT_FAILED_CODE);
            }
            return;
        }
        if (!audioOnly) {
            int rearWidth = 0;
            int rearHeight = 0;
            int frontWidth = 0;
            int frontHeight = 0;
            int rotation = 0;
            // The preview-callback manager takes precedence; with a CameraSource, note which
            // getter feeds which value, since getRearSize becomes rearWidth and getRearHeight
            // becomes rotation.
            if (videoSource != null) {
                rearWidth = videoSource.getRearWidth();
                rearHeight = videoSource.getRearHeight();
                frontWidth = videoSource.getFrontWidth();
                frontHeight = videoSource.getFrontHeight();
                rotation = videoSource.getRotation();
            } else if (audioSource != null) {
                rearWidth = audioSource.getRearSize();
                rearHeight = audioSource.getRearWidth();
                frontWidth = audioSource.getFrontWidth();
                frontHeight = audioSource.getFrontHeight();
                rotation = audioSource.getRearHeight();
            }
            // setRecording chooses the encoder class; both are built with the same dimensions,
            // frame rate, bitrate and an I-frame interval of 45.
            if (useSecondaryEncoder) {
                videoSender = new com.brivatix.sdk.live.base.encoder.VideoEncoder(this, rearWidth, rearHeight, frontWidth,
                        frontHeight, frameRate, bitrate, DEFAULT_I_FRAME_INTERVAL);
            } else {
                videoSender = new com.brivatix.sdk.live.base.encoder.BaseVideoEncoder(this, rearWidth, rearHeight,
                        frontWidth, frontHeight, frameRate, bitrate,
                        DEFAULT_I_FRAME_INTERVAL);
            }
            // Buffers are sized to the output resolution, while the constructor received the
            // camera dimensions.
            videoSender.allocateBuffers(videoWidth, videoHeight);
            videoSender.setRotation(rotation);
            // The capture object must accept the encoder before the muxer is prepared; on failure,
            // start reports VIDEO_INIT_FAILED_CODE.
            if (!videoEncoder.prepare(videoSender)) {
                setState(STATE_ERROR_STARTING);
                if (errorListener != null) {
                    errorListener.onStatus(VIDEO_INIT_FAILED_CODE);
                }
                return;
            }
        }
        // Skipped encoders are not a concern here: in audio-only mode this is the second init
        // step, and its failure is reported as an audio init failure.
        if (!muxer.prepare(audioSender)) {
            setState(STATE_ERROR_STARTING);
            if (errorListener != null) {
                errorListener.onStatus(AUDIO_INIT_FAILED_CODE);
            }
            return;
        }
        // A new SendThread is built on every start from the saved bitrate; it is started further
        // down only when threadsEnabled is set.
        sendThread = new SendThread(this, savedBitrate);
        Logger.d(TAG, "Calling native method startStreaming");
        // A nonzero return from the native start means failure; state becomes ERROR_STARTING, and
        // the retry bookkeeping runs only when a status listener is set.
        if (FfmpegNdk.startStreaming(streamUrl,
                audioOnly ? 1 : 0, transportOptions, transportType) != 0) {
            Logger.e(TAG, "setez state ready");//设置状态失败
            setState(STATE_ERROR_STARTING);
            if (errorListener != null) {
                // Trace from 0: the first four consecutive failures raise retryCount to 4 and each
                // reports RETRY_CODE; the fifth sees 4 > 3, resets to 0 and reports
                // RECONNECT_FAILED_CODE.
                if (retryCount > 3) {
                    retryCount = 0;
                    errorState = RECONNECT_FAILED_CODE;
                    errorListener.onStatus(RECONNECT_FAILED_CODE);
                } else {
                    errorState = RETRY_CODE;
                    retryCount++;
                    try {
                        // Blocks the calling thread for two seconds before reporting RETRY_CODE,
                        // which spaces out retries made by the listener.
                        Thread.sleep(2000);
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                    }
                    errorListener.onStatus(RETRY_CODE);
                }
            }
        } else {
            Logger.d(TAG, "start streaming");//开始推流
            // Resets the frame baseline used by the statistics timer and lowers the send rate
            // limit to 10 for the new session.
            lastFrameCount = 0;
            sendRateLimit = 10;
            // Capture threads start before the encoders that drain them, and the encoder thread
            // starts only in alternate mode with video.
            muxer.start();
            if (!audioOnly) {
                if (encoderType == MODE_ALTERNATE) {
                    ((CameraCapture) videoEncoder).startEncodeThread();
                }
            }
            audioSender.start();
            if (!audioOnly) {
                videoSender.start();
            }
            // The timer is created only if none exists; endStreaming cancels it and sets it to
            // null, so each session gets exactly one.
            if (null == statisticsTimer) {
                statisticsTimer = new Timer();
                // Under Timer's fixed-delay schedule, the task first runs after 2000 ms and then
                // about every 2000 ms on the timer's own thread.
                statisticsTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        int queueSize = 0;
                        int audioBufferPercent = 0;
                        int videoBufferPercent = 0;
                        int audioBufferAlt = 0;
                        int videoBufferAlt = 0;
                        // The native buffer-use arrays are read by position: index 0 becomes the
                        // percent value and index 1 the alternate value.
                        int[] audioBufferUse = FfmpegNdk
                                .getAudioBufferUse();
                        audioBufferPercent = audioBufferUse[0];
                        audioBufferAlt = audioBufferUse[1];
                        int[] videoBufferUse = FfmpegNdk
                                .getVideoBufferUse();
                        videoBufferPercent = videoBufferUse[0];
                        videoBufferAlt = videoBufferUse[1];
                        // The native send rate is multiplied by 8 before it is reported.
                        float sendRate = (float) FfmpegNdk.getSendRate() * 8.0f;
                        long videoBufferLength = FfmpegNdk.getVideoBufferLength();
                        long videoFrameDuration = FfmpegNdk.getVideoFrameDuration();
                        int traffic = FfmpegNdk.getTraffic();
                        long encodedCount = 0;
                        // Encoder counters exist only for CameraCapture; in other modes the
                        // encoded count stays 0, so statFps comes out as 0.
                        if (videoEncoder != null && encoderType == MODE_ALTERNATE) {
                            encodedCount = ((CameraCapture) videoEncoder)
                                    .getEncodedCount();
                            queueSize = ((CameraCapture) videoEncoder)
                                    .getPendingQueue().size();
                            ((CameraCapture) videoEncoder)
                                    .setBitrate((int) videoFrameDuration);
                            ((CameraCapture) videoEncoder)
                                    .getCurrentFps();
                        }
                        // 统计周期为2秒
                        statFps = (int) (encodedCount - lastFrameCount) / 2;
                        // Example: an encoded count of 180 after 120 gives (180 - 120) / 2 = 30
                        // fps; saving the count makes the next tick measure only its own interval.
                        lastFrameCount = encodedCount;
                        reportStatistics(queueSize, sendRate,
                                audioBufferPercent, videoBufferPercent,
                                audioBufferAlt, videoBufferAlt,
                                videoBufferLength, videoFrameDuration,
                                traffic);
                    }

                }, 2000, 2000);
            }
            // Needs both switchMode and a SendThread; with threads disabled, the thread is built
            // but never started.
            if (threadsEnabled.get() && null != sendThread) {
                sendThread.startSending();
            }
            // STREAMING is set before the reconnect check, so RECONNECTED_CODE arrives after the
            // state callback.
            setState(STATE_STREAMING);
            // Only a start that follows a retried failure counts as a reconnect; it also clears
            // retryCount.
            if (errorState == RETRY_CODE) {
                errorState = RECONNECTED_CODE;
                retryCount = 0;
                if (errorListener != null) {
                    errorListener.onStatus(RECONNECTED_CODE);
                }
            }
            Logger.d(TAG, "All Threads have started");
        }
        Logger.d(TAG, "Native method startStreaming finished");
    }

    private void endStreaming() {
        // STOPPING is set first, so isStoppedOrStopping turns true and start cannot reset the
        // state while teardown runs.
        setState(STATE_STOPPING);
        videoEncoder.stop();
        if (threadsEnabled.get() && null != sendThread) {
            sendThread.stopSending();
            sendThread = null;
        }
        if (null != statisticsTimer) {
            statisticsTimer.cancel();
            statisticsTimer = null;
        }
        // The muxer stops before the encoders are stopped and joined, so no new PCM is fed to an
        // encoder that is shutting down.
        muxer.stop();
        streaming = false;
        if (null != audioSender) {
            audioSender.stop();
        }
        if (!audioOnly) {
            if (null != videoSender) {
                videoSender.stop();
            }
        }
        // Queued native packets are flushed before the wait for the audio encoder.
        FfmpegNdk.flushPacketQueue();
        try {
            Logger.d(TAG,
                    "stopRecording: joining mediaCodecStreamer threads");
            if (null != audioSender) {
                // An interrupt during this wait skips releasing the video buffers, but teardown
                // still continues below.
                audioSender.waitForStop();
            }
            if (!audioOnly) {
                if (null != videoSender) {
                    videoSender.releaseBuffers();
                }
            }
            Logger.d(TAG, "stopRecording: all thread have ended");
        } catch (InterruptedException e) {
            Logger.d(TAG,
                    "stopRecording: interrupted while waiting for worker threads to finish");
        }
        // The video flag is left alone in audio-only mode because video packets never set it
        // there.
        hadAudioPacket.set(false);
        if (!audioOnly) {
            hadVideoPacket.set(false);
        }
        // Native data is released only after the encoders have stopped and been joined.
        FfmpegNdk.releaseData();
        // Undoes any bitrate change made during the session, such as one from updateBitrate.
        bitrate = savedBitrate;
        setState(STATE_STOPPED);
        // State is STOPPED at this point, so removeStoppedStreamer accepts it and drops the
        // manager's entry.
        if (releaseOnStop) {
        	  StreamerManager.getInstance().removeStoppedStreamer(streamIndex);
        
        }
    }
    


    @Override
    public void resume() {
        // Removes this streamer from the manager whatever its state, unlike the STOPPED check used
        // at stop.
        if (-1 != streamIndex) {
        	StreamerManager.getInstance().removeStreamer(streamIndex);
        
        }
    }

    public void updateNetworkState(int state) {
        // Status callbacks need a listener, but networkState and the state it sets are updated
        // either way.
        if (errorListener != null) {
            switch (state) {
                case 0:
                    // Only a recovery from bad (1) reports good, and it also reports
                    // CODE_FIRST_PACKET; any good report resets retryCount.
                    if (1 == networkState) {
                        errorListener.onStatus(CODE_NETWORK_GOOD);
                        errorListener.onStatus(CODE_FIRST_PACKET);
                    }
                    retryCount = 0;
                    break;
                case 1:
                    // Example: starting from retryCount 0 after a good report, the first bad
                    // report raises NETWORK_BAD, and each bad report from the 31st on, with 31 >
                    // 30, raises NETWORK_TIMEOUT until a good report resets it.
                    if (-1 == networkState || 0 == networkState) {
                        errorListener.onStatus(CODE_NETWORK_BAD);
                    }
                    retryCount++;
                    if (1 == networkState && retryCount > RECONNECT_THRESHOLD) {
                        errorListener.onStatus(CODE_NETWORK_TIMEOUT);
                    }
                    break;
            }
        }
        networkState = state;
    }

    public void notifyStreamFailed() {
        if (null != errorListener) {
            // Reports CODE_STREAM_TIMEOUT directly, with no state change or teardown.
            errorListener.onStatus(CODE_STREAM_TIMEOUT);
        }
    }

    @Override
    public String getStreamUrl(boolean isVedio) {
        // The flag is passed straight to the muxer's getSignature, and its result is returned
        // unchanged.
        return muxer.getSignature(isVedio);
    }

    public boolean hasVideoPacket() {
        return hadVideoPacket.get();
    }

    public void onVideoPacket() {
        // Headers are written only when audio already arrived and this is the first video packet,
        // which is also when CODE_FIRST_PACKET is reported.
        if (hadAudioPacket.get() && !hadVideoPacket.get()) {
            writeStreamHeaders();
            Logger.d(TAG, "senderThread started by videoEncoder");
            if (errorListener != null) {
                errorListener.onStatus(CODE_FIRST_PACKET);
            }
        }
        hadVideoPacket.set(true);
        Logger.d(TAG, "hadFirstVideoPacket");
    }

    public void onAudioPacket() {
        // With video, headers are written on the first audio packet if video came first; in
        // audio-only mode they are written on the first audio packet alone.
        if ((!audioOnly) || (hadAudioPacket.get())) {
            if ((hadVideoPacket.get()) && (!hadAudioPacket.get())) {
                writeStreamHeaders();
                Logger.d(TAG,
                        "FFMPEG_NDK_C senderThread started by audioEncoder");
            }
        } else {
            writeStreamHeaders();
            Logger.d(TAG,
                    "FFMPEG_NDK_C senderThread started by audioEncoder");
        }
        hadAudioPacket.set(true);
        Logger.d(TAG, "hadFirstAudioPacket");
    }
    /**
     * Audio Mixer
     */
    @Override
    public void onPcmData(short[] data, int frames) {
        // Only mixes while a buffer exists and music is enabled; otherwise recorded PCM passes
        // through unchanged.
        if (bgmMixer != null && bgmEnabled) {
            short[] bgm = bgmMixer.read(frames);
            // A short or missing read skips mixing for this block rather than mixing a partial
            // buffer.
            if (bgm != null && bgm.length == frames) {
                AudioUtils.mix(data, bgm, 1, 1, frames);
            } else {
                Logger.d(TAG, "bgm was null or bad length");
            }
        }
    }

    private void writeStreamHeaders() {
        // Passes the current bitrate and output size; if writing fails, the stream is paused
        // through service action 0.
        if (FfmpegNdk.writeHeaders(32000, bitrate, videoWidth, videoHeight)) {
            Logger.d(TAG, "headers are written");
        } else {
            pause();
            Logger.e(TAG, "terminating because headers could not be written");
        }
    }

    private void reportStatistics(int queueSize, float sendRate,
                                  int audioBufferPercent, int videoBufferPercent,
                                  int audioBufferAlt, int videoBufferAlt,
                                  long videoBufferLength,
                                  long videoFrameDuration, int traffic) {
        long videoFrameCount = 0;
        long audioFrameCount = 0;
        long lastVideoTimestamp = 0;
        long lastAudioTimestamp = 0;
        // Counts and timestamps stay 0 for an encoder that was never built, such as video in
        // audio-only mode.
        if (null != videoSender) {
            videoFrameCount = videoSender.getFrameCount();
            lastVideoTimestamp = videoSender.getLastTimestamp();
        }
        if (null != audioSender) {
            audioFrameCount = audioSender.getFrameCount();
            lastAudioTimestamp = audioSender.getTimestamp();
        }

        // Combines the current bitrate and the last statFps with the native figures gathered by
        // the timer.
        StreamerStatistics stats = new StreamerStatistics(bitrate, statFps,
                queueSize, audioBufferPercent, videoBufferPercent,
                videoFrameCount, audioFrameCount, sendRate, videoBufferLength,
                videoFrameDuration, lastVideoTimestamp, lastAudioTimestamp,
                audioBufferAlt, videoBufferAlt, traffic);
        if (null != statisticsCallback) {
            statisticsCallback.onStatistics(stats);
        }
    }

    /**
     * When the recorder reports a change in audio state, it is passed on to the capture object.
     */
    private AudioStateListener encoderCallback = new AudioStateListener() {
        @Override
        public void onAudioStateChanged(boolean enabled) {
            if (videoEncoder != null) {
                videoEncoder.setAudioState(enabled);
            }
        }
    };
}
