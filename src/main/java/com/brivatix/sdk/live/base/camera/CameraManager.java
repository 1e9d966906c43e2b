/*
 * Wraps the legacy android.hardware.Camera. It opens and releases the front or back device under a
 * shared lock, chooses and stores preview sizes, applies preview parameters, and starts previews
 * on a SurfaceHolder or a SurfaceTexture. Focus and zoom calls are forwarded to a ManualZoomFocus
 * that holds this instance. setCameraParameters reads the front or rare size that initImageSize
 * fills, so sizes need to be known before a preview starts. Every method shares the single mCamera
 * field, and getResolutions and flipCamera close and reopen it as a side effect.
 */
package com.brivatix.sdk.live.base.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.util.Preferences;
import com.brivatix.sdk.live.base.view.CameraGLSurfaceView;
import com.brivatix.sdk.live.base.view.CameraPreview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraManager implements ICameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();

    public static final int FOCUS_STATE_INACTIVE = -1;
    public static final int FOCUS_STATE_IDLE = 0;
    public static final int FOCUS_STATE_FOCUSING = 1;
    public static final int FOCUS_STATE_SUCCESS = 2;
    public static final int FOCUS_STATE_FAIL = 3;

    /**
     * Rotation in degrees. The base setCameraParameters always applies this value;
     * displayOrientation starts from it and is read only by the recorder subclass.
     */
    private static final int DEFAULT_DISPLAY_ROTATION = 90;

    protected Camera mCamera;
    /**
     * Guards most calls on mCamera, such as open, release, surface, preview and parameter reads.
     * The null checks that come before those calls run outside the lock.
     */
    protected final Object mLock = new Object();

    /**
     * Index of the first front-facing camera found by updateFrontCameraId, or -1 when the device
     * has none; isHaveFrontCamera tests it.
     */
    protected int mFrontCameraId = -1;
    /**
     * Side that is wanted or open. acquireCamera and toggleCamera set it, and setCameraParameters
     * reads it to pick the front or the rare size.
     */
    protected boolean mIsUseFrontCamera;

    private SurfaceView mCameraPreview;
    private ManualZoomFocus mCameraFocus;
    private boolean mIsUseFlashlight;
    /**
     * Preview sizes of at least 320x240 for each side, either restored from preferences or queried
     * by initImageSize.
     */
    private List<Camera.Size> possibleFrontSize;
    private List<Camera.Size> possibleRareSize;
    private int rareImageWidth;
    private int rareImageHeight;
    private int frontImageWidth;
    private int frontImageHeight;
    /**
     * Byte count of one NV21 frame at the rare size, computed by initImageSize.
     */
    private int rareDataLength;

    private int displayOrientation = DEFAULT_DISPLAY_ROTATION;

    // yuv data format
    private int pixFmt = 0;


    public CameraManager() {
        // The focus helper is created first and holds this instance. The front camera index is
        // looked up once here and is never refreshed.
        mCameraFocus = new ManualZoomFocus(this);
        updateFrontCameraId();

        possibleFrontSize = new ArrayList<>();
        possibleRareSize = new ArrayList<>();
    }

    /**
     * Accepts only the two view types that can take a CameraManager. The view is kept because
     * toggleCamera flips using its holder; any other SurfaceView throws.
     */
    public void initWithCameraView(SurfaceView cameraSurfaceView) {
        if (cameraSurfaceView instanceof CameraGLSurfaceView) {
            ((CameraGLSurfaceView) cameraSurfaceView).setCameraManager(this);
            mCameraPreview = cameraSurfaceView;
        } else if (cameraSurfaceView instanceof CameraPreview) {
            ((CameraPreview) cameraSurfaceView).setCameraManager(this);
            mCameraPreview = cameraSurfaceView;
        } else {
            throw new RuntimeException("Not CameraGLSurfaceView or CameraPreview !");
        }
    }

    @Override
    public void doStartPreview(SurfaceTexture surfaceTexture) {
        // Order matters: the surface is attached first, parameters are applied next, and the
        // preview starts last. Each step does nothing when no camera is open.
        setPreviewDisplay(surfaceTexture);
        setCameraParameters();
        startCamera();
    }

    /**
     * Call with SurfaceView
     *
     * @param surfaceHolder
     */
    @Override
    public void doStartPreview(SurfaceHolder surfaceHolder) {
        setPreviewDisplay(surfaceHolder);
        setCameraParameters();
        startCamera();
    }

    /**
     * Toggle the flashlight
     */
    @Override
    public void toggleFlashlight() {
        if (mCamera == null) {
            return;
        }
        try {
            final Camera.Parameters params = mCamera.getParameters();

            // Turns the torch on when the flag says off, and off otherwise. The flag flips only
            // after setParameters succeeds, so a failed call leaves it unchanged.
            if (!mIsUseFlashlight) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            mCamera.setParameters(params);
            mIsUseFlashlight = !mIsUseFlashlight;

        } catch (Exception e) {
            Logger.e(TAG, "Failed to switch flashlight of mCamera");
        }
    }

    /**
     * Toggle the camera
     */
    @Override
    public void toggleCamera() {
        try {
            // The side flips only on devices with a front camera, and flipCamera then reopens the
            // camera on the chosen side. This needs initWithCameraView to have run first; any
            // failure, including one from opening the camera, is only logged.
            if (isHaveFrontCamera()) {
                mIsUseFrontCamera = ! mIsUseFrontCamera;
            }
            flipCamera(mCameraPreview.getHolder());
        } catch (Exception e) {
            Logger.e(TAG, "failed to open mCamera");
        }

    }

    @Override
    public boolean isUseFrontCamera() {
        return mIsUseFrontCamera;
    }

    @Override
    public boolean isHaveFrontCamera() {
        return mFrontCameraId >= 0;
    }

    @Override
    public void setUpdateFocusCallback(UpdateFocusCallback callback) {
        mCameraFocus.setUpdateFocusCallback(callback);
    }

    @Override
    public int getFocusState() {
        return mCameraFocus.getFocusState();
    }

    @Override
    public List<Camera.Area> getFocusAreas() {
        return mCameraFocus.getFocusAreas();
    }

    @Override
    public void onTouch(int mViewWidth, int mViewHeight, MotionEvent event) {
        mCameraFocus.onTouch(mViewWidth, mViewHeight, event);
    }

    @Override
    public void cancelAutoFocus() {
        mCameraFocus.cancelAutoFocus();
    }

    @Override
    public void zoomEvent(int value) {
        mCameraFocus.zoomEvent(value);
    }

    @Override
    public int getCurrentZoom() {
        return mCameraFocus.getCurrentZoom();
    }

    @Override
    public int getMaxZoom() {
        return mCameraFocus.getMaxZoom();
    }

    /**
     * Only the recorder's setCameraParameters reads this value; the base class always uses 90.
     */
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
    }

    /**
     * The recorder subclass sets this from the preview format: 1 for YV12, 0 otherwise.
     */
    public int getPixFmt() {
        return pixFmt;
    }

    public void setPixFmt(int pixFmt) {
        this.pixFmt = pixFmt;
    }

    @Override
    public List<Camera.Size> getPossibleFrontSize() {
        return possibleFrontSize;
    }

    public void setPossibleFrontSize(List<Camera.Size> possibleFrontSize) {
        this.possibleFrontSize = possibleFrontSize;
    }

    @Override
    public List<Camera.Size> getPossibleRareSize() {
        return possibleRareSize;
    }

    public void setPossibleRareSize(List<Camera.Size> possibleRareSize) {
        this.possibleRareSize = possibleRareSize;
    }

    @Override
    public int getRareImageWidth() {
        return rareImageWidth;
    }

    @Override
    public void setRareImageWidth(int rareImageWidth) {
        this.rareImageWidth = rareImageWidth;
    }

    @Override
    public int getRareImageHeight() {
        return rareImageHeight;
    }

    @Override
    public void setRareImageHeight(int rareImageHeight) {
        this.rareImageHeight = rareImageHeight;
    }

    @Override
    public int getFrontImageWidth() {
        return frontImageWidth;
    }

    @Override
    public void setFrontImageWidth(int frontImageWidth) {
        this.frontImageWidth = frontImageWidth;
    }

    @Override
    public int getFrontImageHeight() {
        return frontImageHeight;
    }

    @Override
    public void setFrontImageHeight(int frontImageHeight) {
        this.frontImageHeight = frontImageHeight;
    }

    public int getRareDataLength() {
        return rareDataLength;
    }

    public void setRareDataLength(int rareDataLength) {
        this.rareDataLength = rareDataLength;
    }

    /**
     * init image size to a optional size
     */
    @Override
    public boolean initImageSize(Context context) {
        // Sizes saved in preferences are used when present. A stored width or height of 0 counts
        // as unset, and the optimal size is then computed and saved. The front size is chosen
        // first and is capped by the rare width loaded here, so it is uncapped when no rare width
        // was stored.
        Preferences pref = Preferences.getInstance(context);
        frontImageWidth = pref.getInt("camera_front_width", 0);
        frontImageHeight = pref.getInt("camera_front_height", 0);
        rareImageWidth = pref.getInt("camera_rare_width", 0);
        rareImageHeight = pref.getInt("camera_rare_height", 0);

        // A stored list can be rebuilt only while a camera is open, because each Camera.Size is
        // created from mCamera. Otherwise the list comes back empty and is queried again below.
        possibleFrontSize = stringToSizeList(pref.getString("camera_front_resolutions"));
        possibleRareSize = stringToSizeList(pref.getString("camera_rare_resolutions"));

        Camera.Size tmp = null;
        if (isHaveFrontCamera() && (frontImageWidth == 0 || frontImageHeight == 0)) {
            // Returning false here leaves the fields partly filled and skips the resolution lists
            // and rareDataLength.
            tmp = getOptimalResolution(true);
            if (tmp == null) {
                return false;
            }
            frontImageHeight = tmp.height;
            frontImageWidth = tmp.width;
            if (pref != null) {
                pref.putInt("camera_front_width", tmp.width);
                pref.putInt("camera_front_height", tmp.height);
            }
        }
        if (rareImageWidth == 0 || rareImageHeight == 0) {
            tmp = getOptimalResolution(false);
            if (tmp == null) {
                return false;
            }
            rareImageHeight = tmp.height;
            rareImageWidth = tmp.width;
            if (pref != null) {
                pref.putInt("camera_rare_width", tmp.width);
                pref.putInt("camera_rare_height", tmp.height);
            }
        }

        // getResolutions may open the camera or switch its side as a side effect.
        if (possibleFrontSize.isEmpty()) {
            possibleFrontSize = getResolutions(true);
        }
        if (possibleRareSize.isEmpty()) {
            possibleRareSize = getResolutions(false);
        }

        if (!possibleFrontSize.isEmpty()) {
            pref.putString("camera_front_resolutions", sizeListToString(possibleFrontSize));
        }
        if (!possibleRareSize.isEmpty()) {
            pref.putString("camera_rare_resolutions", sizeListToString(possibleRareSize));
        }

        // NV21 uses 12 bits per pixel, so the size is width*height*3 shifted right by one. For
        // example, 1280x720 gives 921600*3 >> 1 = 1382400 bytes.
        rareDataLength = rareImageWidth * rareImageHeight * 3 >> 1;

        return true;
    }

    /**
     * Joins sizes as comma-separated WxH pairs, the format stringToSizeList reads. For example,
     * [1280x720, 640x480] becomes "1280x720,640x480".
     */
    private String sizeListToString(List<Camera.Size> resolutions) {
        String retStr = "";
        int cnt = 0;

        for (Camera.Size size : resolutions) {
            if (0 == cnt) {
                retStr = size.width + "x" + size.height;
            } else {
                retStr += "," + size.width + "x" + size.height;
            }
            ++cnt;
        }

        return retStr;
    }

    /**
     * Input with no x anywhere yields an empty list. A pair that is not two integers joined by x
     * throws NumberFormatException or ArrayIndexOutOfBoundsException.
     */
    private List<Camera.Size> stringToSizeList(String str) {
        List<Camera.Size> resolutions = new ArrayList<>();

        if (str.isEmpty() || ! str.contains("x")) {
            return resolutions;
        }

        String[] strArray = str.split(",");
        // Sizes are created as inner instances of the open camera, so the list stays empty when no
        // camera is open.
        if (mCamera != null) {
            for (String s : strArray) {
                String[] strWH = s.split("x");
                resolutions.add(mCamera.new Size(Integer.parseInt(strWH[0]), Integer.parseInt(strWH[1])));
            }
        }

        return resolutions;
    }

    /**
     * 获取最优分辨率
     *
     * @param useFrontCamera
     * @return
     */
    public Camera.Size getOptimalResolution(boolean useFrontCamera) {
        // Lists the sizes for the side, which may open the camera or switch its side. It then
        // keeps the widest size whose width is 320 to 1280 and whose ratio is within 0.01 of 16:9.
        // On the front side, sizes wider than a known rare width are skipped. When widths tie, the
        // first one listed is kept.
        List<Camera.Size> resolutions = getResolutions(useFrontCamera);
        if (resolutions.isEmpty()) return null;
        Camera.Size sl = null;
        int MinWidth = 320;
        int MaxWidth = 1280;
        float targetRatio = 1.7778f;

        // 计算最优分辨率
        for (Camera.Size size : resolutions) {
            float ratio = (float) size.width / size.height;

            if (Math.abs(ratio - targetRatio) <= 0.01f &&
                    (size.width >= MinWidth && size.width <= MaxWidth) &&
                    ! (useFrontCamera && rareImageWidth != 0 && size.width > rareImageWidth)) {
                if (null == sl) {
                    sl = size;
                }
                if (size.width > sl.width) {
                    sl = size;
                }
            }
        }

        // With no 16:9 match, the ratio test is dropped and the widest size in range wins.
        // Example: from 1920x1080, 1280x720 and 960x720, the first pass picks 1280x720, because
        // 1920 is out of range. On the front side with a rare width of 960, 1280x720 is skipped,
        // so no 16:9 size remains and this pass picks 960x720.
        if (null == sl) {

            for (Camera.Size size : resolutions) {
                if ((size.width >= MinWidth && size.width <= MaxWidth) &&
                        ! (useFrontCamera && rareImageWidth != 0 && size.width > rareImageWidth)) {
                    if (null == sl) {
                        sl = size;
                    }

                    if (size.width > sl.width) {
                        sl = size;
                    }
                }
            }
        }

        return sl;
    }

    @Override
    public Camera acquireCamera(boolean isFront) {
        // An open camera is returned as it is, whichever side it is on, and mIsUseFrontCamera is
        // left unchanged.
        if (mCamera != null) {
            return mCamera;
        }
        synchronized (mLock) {
            // The flag is set before opening, so it stays true after a failed or impossible front
            // open even though mCamera remains null.
            mIsUseFrontCamera = isFront;
            if (! isFront) {
                try {
                    // Camera.open() with no id opens the first back-facing camera, or returns null
                    // if the device has none.
                    mCamera = Camera.open();
                } catch (Exception e) {
                    Logger.e(TAG, "catch exception: failed to open Back mCamera");
                    return null;
                }
            } else {
                if (isHaveFrontCamera()) {
                    try {
                        mCamera = Camera.open(mFrontCameraId);
                    } catch (Exception e) {
                        Logger.e(TAG, "catch exception: failed to open Front mCamera");
                        return null;
                    }
                } else {
                    // No exception is thrown here; the method falls through and returns the
                    // still-null mCamera.
                    Logger.e(TAG, "Device doesn't have a front mCamera");
                }
            }
        }

        return mCamera;
    }

    @Override
    public void releaseCamera() {
        if (mCamera != null) {
            synchronized (mLock) {
                try {
                    Logger.d(TAG, "releasing mCamera");
                    // The preview is stopped and the buffer callback cleared before release. If
                    // any step throws, mCamera stays set and the error is only logged.
                    mCamera.stopPreview();
                    mCamera.setPreviewCallbackWithBuffer(null);
                    mCamera.release();
                    mCamera = null;
                    Logger.d(TAG, "done releasing mCamera");
                } catch (Exception e) {
                    Logger.e(TAG, "Failed to release mCamera, error msg: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void setPreviewDisplay(SurfaceHolder holder) {
        if (null != mCamera) {
            synchronized (mLock) {
                try {
                    mCamera.setPreviewDisplay(holder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setPreviewDisplay(SurfaceTexture surfaceTexture) {
        if (null != mCamera) {
            synchronized (mLock) {
                try {
                    mCamera.setPreviewTexture(surfaceTexture);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void startCamera() {
        if (mCamera != null) {
            synchronized (mLock) {
                mCamera.startPreview();
            }
        }
    }

    @Override
    public void stopCamera() {
        if (mCamera != null) {
            synchronized (mLock) {
                mCamera.stopPreview();
            }
        }
    }

    /**
     * get camera instance
     * @return The camera instance
     */
    @Override
    public synchronized Camera getCamera() {
        return mCamera;
    }

    @Override
    public void setBeautyOn(boolean isBeautyOn) {

    }

    @Override
    public Camera.Size getResolution() {
        // Reads the preview size actually set on the device. It can differ from the stored front
        // or rare size when setCameraParameters failed.
        if (null != mCamera) {
            synchronized (mLock) {
                Camera.Parameters params = mCamera.getParameters();
                return params.getPreviewSize();
            }
        }
        return null;
    }

    protected List<Camera.Size> getResolutions(boolean useFrontCamera) {
        List<Camera.Size> resolutions = new ArrayList<>();

        // A camera open on the other side is closed for the listing and reopened after it.
        boolean inUse = mIsUseFrontCamera;
        // The recursive call finds no camera open, so it opens the requested side and lists its
        // sizes. The second release closes that camera, and acquireCamera restores the original
        // side and flag. This method sets no surface or parameters on the reopened camera and does
        // not start its preview.
        if (null != mCamera && inUse != useFrontCamera) {
            releaseCamera();
            resolutions = getResolutions(useFrontCamera);
            releaseCamera();
            acquireCamera(inUse);
            return resolutions;
        }
        // With no camera open, this opens the requested side and leaves it open after listing. If
        // that side is already open, the camera is reused.
        if (null == acquireCamera(useFrontCamera)) {
            return resolutions;
        }

        if (null != mCamera) {
            synchronized (mLock) {
                Camera.Parameters params = mCamera.getParameters();
                final List<Camera.Size> prvSizes = params.getSupportedPreviewSizes();
                for (Camera.Size sz : prvSizes) {
                    // Sizes below 320x240 in either dimension are dropped. For example, 176x144
                    // and 320x180 are excluded, while 320x240 is kept.
                    if (sz.width >= 320 &&
                            sz.height >= 240) {
                        resolutions.add(sz);
                    }
                }
            }
        }
        return resolutions;
    }

    @Override
    public void setCameraParameters() {
        if (mCamera == null) {
            return;
        }

        // No parameters are applied when the reported preview size is null.
        Camera.Parameters params = mCamera.getParameters();
        if (params.getPreviewSize() == null) {
            return;
        }
        try {
            mCamera.setDisplayOrientation(DEFAULT_DISPLAY_ROTATION);
            // Picks the front or rare size for the current side. If the device rejects it,
            // setParameters throws, the exception is printed, and none of the values in params
            // take effect.
            int width = mIsUseFrontCamera ? frontImageWidth : rareImageWidth;
            int height = mIsUseFrontCamera ? frontImageHeight : rareImageHeight;
            params.setPreviewSize(width, height);
            params.setRecordingHint(true);  // hint that it's for video recording
            setFocusMode(params);
            // use NV21 as the preview format
            params.setPreviewFormat(ImageFormat.NV21);

            mCamera.setParameters(params);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setFocusMode(final Camera.Parameters params) {
        // Uses continuous-picture focus on the listed models when they support it. Otherwise it
        // sets the first supported mode among continuous video, auto and fixed; if none is
        // supported, the mode is left as it was.
        if (android.os.Build.VERSION.SDK_INT > 8) {
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null) {
                Logger.i(TAG, android.os.Build.MODEL);
                // these models use continuous-picture focus when it is supported
                if (((android.os.Build.MODEL.startsWith("GT-I950")) ||
                        (android.os.Build.MODEL.endsWith("SCH-I959")) ||
                        android.os.Build.MODEL.endsWith("MEIZU MX3"))
                        && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                }
            }
        } else {
            List<String> focusModes = params.getSupportedFlashModes();
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            }
        }
    }

    private void updateFrontCameraId() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Stops at the first front-facing index. With none found, mFrontCameraId keeps -1 and
        // isHaveFrontCamera reports false.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mFrontCameraId = i;
                break;
            }
        }
    }

    /**
     * Reopens the camera on the side that mIsUseFrontCamera names and restarts the preview on the
     * holder; it does nothing on devices without a front camera. Parameters are applied before the
     * display is attached, and errors from opening or attaching the display propagate to the
     * caller.
     */
    protected void flipCamera(SurfaceHolder surfaceHolder) throws IOException {
        if (isHaveFrontCamera()) {
            releaseCamera();
            if (mIsUseFrontCamera) {
                mCamera = Camera.open(mFrontCameraId);
            } else {
                mCamera = Camera.open();
            }
            setCameraParameters();
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
        }
    }

}
