/*
 * A SurfaceView that hands its surface lifecycle to an ICameraManager. setCameraManager registers
 * the view as its holder's callback. After that, creation starts the preview, a size or format
 * change reacquires and restarts the camera, and destruction releases it. A manager must be set
 * before the surface is created, or surfaceCreated throws.
 */
package com.brivatix.sdk.live.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.camera.CameraManagerRecorder;
import com.brivatix.sdk.live.base.camera.ICameraManager;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = CameraPreview.class.getSimpleName();
    private ICameraManager cameraManager;
    private SurfaceHolder mHolder;

	public CameraPreview( Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(ICameraManager manager) {
    	cameraManager = manager;
    	// Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        // Callbacks are registered only here, so surface events reach this view only after a
        // manager is set; mHolder stays null until this call.
        mHolder.addCallback(this);
    }
    
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (null != cameraManager) {
			cameraManager.doStartPreview(holder);
		} else {
        	throw new RuntimeException("Please set CameraManager first !");
        }	
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.d(TAG, "CameraPreview on destroy");
		// Any exception from releaseCamera is swallowed, so surface teardown continues regardless.
		try {
			if (null != cameraManager) 
				cameraManager.releaseCamera();
		} catch (Exception e) {
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Re-acquire and restart the camera for the changed surface.

        if (mHolder.getSurface() == null){
          // preview surface does not exist
          return;
        }
        Logger.d(TAG, "actual width: " +this.getWidth() + ", actual height: " + this.getHeight());
        Logger.d(TAG, "width: "+ w + ", height: " + h);
        try {
        	// CameraManagerRecorder restarts through its own reAcquireCamera with the stored
        	// holder. Other managers acquire, configure, attach the display and start, in that
        	// order, reusing their current front-camera choice.
        	if (cameraManager instanceof CameraManagerRecorder)
        		((CameraManagerRecorder)cameraManager).reAcquireCamera(mHolder);
        	else {
        		cameraManager.acquireCamera(cameraManager.isUseFrontCamera());
        		cameraManager.setCameraParameters();
        		cameraManager.setPreviewDisplay(holder);
        		cameraManager.startCamera();
        	}
          } catch (Exception e){
              // Failures are only logged, so callers get no error when the restart fails.
              Logger.d(TAG, "Error starting camera preview: " + e.getMessage());
          }
	}
	
}
