/*
 * Camera video source contract: preview lifecycle on a SurfaceTexture via create, update and
 * destroyPreview, start feeding a VideoEncoder and stop, plus hooks for callbacks, audio-only
 * mode, picture taking and camera selection. OVERWATCH_TEXTURE_ID is an interface constant, so it
 * is implicitly public static final.
 */
package com.brivatix.sdk.live.base.source;

import android.graphics.SurfaceTexture;

import com.brivatix.sdk.live.base.OnPreviewFrameListener;
import com.brivatix.sdk.live.base.camera.ICameraManager;
import com.brivatix.sdk.live.base.encoder.VideoEncoder;
import com.brivatix.sdk.live.base.streamer.StreamerCallback;

public interface ICameraSource {
    int OVERWATCH_TEXTURE_ID = 10;
    void createPreview(SurfaceTexture surfaceTexture, int width, int height);
    void updatePreview(int width, int height);
    void destroyPreview();
    void setCameraManager(ICameraManager iCameraManager);
    boolean start(VideoEncoder videoEncoder);
    float getDrawFrameRate();
    void stop();
    void setStreamerCallback(StreamerCallback streamerCallback);
    void setPreviewFrameListener(OnPreviewFrameListener previewFrameListener);
    void setIsAudioOnlyMode(boolean audioOnlyMode);
    void doTakePicture();
    void setAudioIsRunning(boolean running);
    void setCurrentCamera(int cameraIndex);
}
