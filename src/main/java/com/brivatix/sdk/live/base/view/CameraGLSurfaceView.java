package com.brivatix.sdk.live.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brivatix.sdk.live.base.camera.CameraManager;

/**
 * A camera preview view bound to a CameraManager: the preview starts on the view's surface when it
 * is created and the camera is released when it goes.
 */
public class CameraGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private CameraManager cameraManager;

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager manager) {
        cameraManager = manager;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        cameraManager.doStartPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraManager.releaseCamera();
    }
}
