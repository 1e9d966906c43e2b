package com.brivatix.sdk.live.base.streamer;

import android.graphics.SurfaceTexture;

import com.brivatix.sdk.live.base.OnAudioDataListener;
import com.brivatix.sdk.live.base.OnPreviewFrameListener;
import com.brivatix.sdk.live.base.audio.EVBgmPlayer;
import com.brivatix.sdk.live.base.camera.ICameraManager;

/**
 * 音视频流处理
 */
public interface RecorderStreamer {
    long getVideoSentLength();

    void setCameraManager(ICameraManager manager);

    void setIsEncodeByHardware(boolean isHardwareEncode);

    void setUrl(String uri);

    void setAudioBitrate(int bitrate);

    void setAudioCodec(int audioCodec);

    void setBitRates(int videoBitrate, int frames, int quality);

    void setKeyFrameInterval(int interval);

    void setEncodeResolution(int videoWidth, int videoHeight);

    void setDisplayOrientation(int degrees);

    void setConnectionNotifier(ConnectionNotifier connectionNotifier);

    void setStreamerCallback(StreamerCallback streamerCallback);

    void setPreviewFrameCallback(OnPreviewFrameListener previewFrameListener);

    //obtain the raw data of audio and process after
    void setAudioDataCallback(OnAudioDataListener audioDataCallback);

    /**
     * isFirstCamera selects which camera recording starts with.
     */
    void initRecord(boolean isFirstCamera);

    //reset data when all over
    void reset();

    /**
     * watermark selects the mode and waterMarkPath gives the image to draw.
     */
    void setWatermarkOptions(int watermark, String waterMarkPath);

    void setBgmPlayer(EVBgmPlayer evBgmPlayer);

    //BGM_MIXER
    boolean startBgmPlayer(String bgmUrl, boolean isLoop);

    boolean stopBgmPlayer();

    void bgmPause();

    void bgmResume();

    //set paused by headset
    void setHeadsetPlugged(boolean isPlugged);

    void switchBeauty(boolean isSwitchOn);

    void setFilterMode(int filterMode);

    /**
     * Create the preview of camera
     *
     * @param surfaceTexture
     * @param previewWidth
     * @param previewHeight
     */
    void createPreview(SurfaceTexture surfaceTexture, int previewWidth, int previewHeight);

    /**
     * Update the preview of camera
     *
     * @param surfaceChangedWidth
     * @param surfaceChangedHeight
     */
    void updatePreview(int surfaceChangedWidth, int surfaceChangedHeight);

    /**
     * Destroy the preview of camera
     */
    void destroyPreview();


    /**
     * Start stream in specific url
     */
    void startStreamer();

    /**
     * Stop stream
     */
    void stopStreamer();

    /**
     * Sets whether the streamer is handed back to the factory when it stops.
     */
    void setReturnInstance(boolean isReturn);

    /**
     * Releases the streamer when streaming never started.
     */
    void destroyIfNotStart();

    void enableAdaptiveBitRate();

    void stop();

    /**
     * Builds a short code describing the video and audio setup; isOnlyAudio drops the video part.
     */
    String getEncodeSignature(boolean isOnlyAudio);

    void setAudioOnlyMode(boolean isAudioOnlyModel);

    //take picture on user shutter
    void takePicture();

    //mute or unmute on user button
    void switchAudioMute();
}
