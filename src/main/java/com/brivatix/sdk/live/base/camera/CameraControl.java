/*
 * Declares the camera operations that CameraManager implements: device open and release,
 * front/rear switching, torch, focus and zoom, preview target and start/stop, and per-facing
 * preview sizes and resolution lists.
 */
package com.brivatix.sdk.live.base.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.List;

/**
 * 加载本地相机设备
 *
 */
public interface CameraControl {
    boolean isFrontCamera();

    boolean hasFrontCamera();

    void toggleFlash();

    void switchCamera();

    /**
     * CameraManager returns the already open camera unchanged, whatever its facing, and null when
     * opening fails.
     */
    Camera openCamera(boolean isFront);

    void configureParameters();

    Camera getCamera();

    Camera.Size getPreviewSize2();

    void releaseCamera();

    /**
     * CameraManager returns false when no usable preview size is found for a needed facing.
     */
    boolean loadConfig(Context context);

    void setCaptureMode(int type);

    int getMinZoom();

    int getMaxZoom();

    void onTouchFocus(int left, int top, MotionEvent motionEvent);

    int getPreviewRotation();

    /**
     * CameraManager returns its focus helper's focus areas here.
     */
    List getSupportedSizes();

    void resetState();

    void setListener(FocusListener focusListener);

    void setPaused(boolean paused);

    void setPreviewDisplay(SurfaceHolder holder);

    void setPreviewTexture(SurfaceTexture texture);

    void startPreviewOnTexture(SurfaceTexture texture);

    void startPreviewOnHolder(SurfaceHolder holder);

    void startPreview();

    void stopPreview();

    void setFrontWidth(int width);

    void setFrontHeight(int height);

    void setRearWidth(int width);

    void setRearHeight(int height);

    int getRearHeight();

    int getRearWidth();

    int getFrontHeight();

    int getFrontWidth();

    List getFrontResolutions();

    List getRearResolutions();
}
