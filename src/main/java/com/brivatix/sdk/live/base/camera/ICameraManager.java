package com.brivatix.sdk.live.base.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.List;

/**
 * Camera interaction interface
 */
public interface ICameraManager {

    /**
     * start the camera preview
     * @param surfaceTextureHandler
     */
    public void doStartPreview(SurfaceTexture surfaceTextureHandler);

    /**
     * start the camera preview
     * @param surfaceHolder
     */
    public void doStartPreview(SurfaceHolder surfaceHolder);



    /**
     * Toggle the flashlight
     */
    public void toggleFlashlight();

    /**
     * Toggle the mCamera
     */
    public void toggleCamera();

    /**
     * @return true: using front camera
     */
    public boolean isUseFrontCamera();


    /**
     * check whether contain front camera
     */
    boolean isHaveFrontCamera();


    /**
     * CameraManager passes these focus and zoom calls straight to its ManualZoomFocus.
     */
    public void setUpdateFocusCallback(UpdateFocusCallback updateFocusCallback);

    public int getFocusState();

    public List<Camera.Area> getFocusAreas();


    /**
     * Width and height are those of the view that received the touch event.
     */
    public void onTouch(int mViewWidth, int mViewHeight, MotionEvent event);

    public void cancelAutoFocus();

    public void zoomEvent(int newFactor);

    public int getCurrentZoom();

    public int getMaxZoom();



    /**
     * Preview sizes per camera. CameraManager applies them in setCameraParameters, and
     * initImageSize treats 0 as unset.
     */
    public void setFrontImageWidth(int width);
    public void setFrontImageHeight(int height);
    public void setRareImageWidth(int width);
    public void setRareImageHeight(int height);

    public int getRareImageWidth();
    public int getRareImageHeight();
    public int getFrontImageWidth();
    public int getFrontImageHeight();


    /**
     * Sizes of at least 320x240 reported by the camera, possibly restored from stored preferences.
     */
    public List<Camera.Size> getPossibleFrontSize();
    public List<Camera.Size> getPossibleRareSize();



    /**
     * CameraManager ignores this.
     */
    public void setBeautyOn(boolean enable);


    /**
     * get mCamera instance
     * @return The mCamera instance
     */
    public Camera getCamera();

    /**
     * get current camera preview resolution
     */
    public Camera.Size getResolution();





    /**
     * init image size to a optional size
     */
    public boolean initImageSize(Context context);

    /**
     * open the camera
     * @param isFront
     */
    Camera acquireCamera(boolean isFront);

    /**
     * set camera parameters
     */
    public void setCameraParameters();

    /**
     * release the camera
     */
    void releaseCamera();

    /**
     * set camera preview display
     * @param holder
     */
    void setPreviewDisplay(SurfaceHolder holder);

    /**
     * set camera preview surface texture
     * @param surfaceTexture
     */
    void setPreviewDisplay(SurfaceTexture surfaceTexture);

    /**
     * start camera preview
     */
    void startCamera();

    /**
     * stop camera preview
     */
    void stopCamera();
}
