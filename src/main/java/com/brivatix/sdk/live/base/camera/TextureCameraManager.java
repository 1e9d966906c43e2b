/*
 * Runs a single Android camera through the legacy Camera API for a live stream: it picks the front
 * or back side, chooses a preview size, frame-rate range and focus mode, and feeds preview frames
 * into a SurfaceTexture and an optional buffered callback. The usual order is initImageSize to
 * choose and cache sizes in Preferences, acquireCamera to open a camera, then startPreview to
 * apply parameters, queue buffers, build the texture and start streaming. toggleCamera reopens the
 * other side and announces the texture swap through OnUpdateCamTextureCallback. mCamera is shared
 * by every method, and most camera calls take mLock. Zoom and touch focus go to a ManualZoomFocus
 * built around this manager.
 */
package com.brivatix.sdk.live.base.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.util.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TextureCameraManager implements ICameraManager {

    private static final String TAG = TextureCameraManager.class.getSimpleName();

    /**
     * Texture name handed to every SurfaceTexture that startPreview creates.
     */
    private static final int OVERWATCH_TEXTURE_ID = 10;

    /**
     * Held around most mCamera calls, so opening, releasing, parameter reads and preview start or
     * stop on different threads don't interleave.
     */
    protected final Object mLock = new Object();
    /**
     * Index of the first front-facing camera, or -1 when the scan finds none; isHaveFrontCamera
     * depends only on this value.
     */
    protected int mFrontCameraId = -1;
    protected boolean mIsUseFrontCamera;

    protected Camera mCamera;
    private ManualZoomFocus mCameraFocus;
    private boolean mIsUseFlashlight = false;
    private List<Camera.Size> possibleFrontSize;
    private List<Camera.Size> possibleRareSize;

    private int rareImageWidth;
    private int rareImageHeight;
    private int frontImageWidth;
    private int frontImageHeight;
    private int rareDataLength;
    /**
     * Degrees passed to Camera.setDisplayOrientation on each setCameraParameters call. The default
     * of 90 suits a portrait screen over a landscape sensor.
     */
    private int displayOrientation = DEFAULT_DISPLAY_ROTATION;

    /**
     * 0 for NV21 or any other preview format, 1 for YV12, set by setCameraParameters from the
     * camera's current preview format.
     */
    private int pixFmt = 0;
    private static final int DEFAULT_DISPLAY_ROTATION = 90;
    /**
     * Bounds of the chosen preview range in the camera's units of frames per second times 1000,
     * written by selectCameraFpsRange just before setPreviewFpsRange reads them.
     */
    private int minFps = 0;
    private int maxFps = 0;
    /**
     * 30 fps in the units that Camera.Parameters uses for fps ranges.
     */
    private static final int TARGET_FPS = 30 * 1000;
    private OnFrameAvailableListener mFrameAvailableListener;
    /**
     * Stored here and attached with buffers only on the next startPreview, so setting it while
     * preview runs has no effect until a restart.
     */
    private Camera.PreviewCallback mPreviewCallback;
    /**
     * Created anew by each startPreview and released by stopCamera and restartCamera. Stays null
     * until the first startPreview.
     */
    private SurfaceTexture mCamTexture;
    private OnUpdateCamTextureCallback mUpdateCamTextureCallback;

    public int getPixFmt() {
        return pixFmt;
    }

    public void setPixFmt(int pixFmt) {
        this.pixFmt = pixFmt;
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
    }

    public TextureCameraManager() {
        // The focus helper gets this manager rather than a camera, so it works with whatever
        // camera is open when it is called.
        mCameraFocus = new ManualZoomFocus(this);
        // The scan runs once, so mFrontCameraId won't reflect cameras that appear later.
        updateFrontCameraId();
        possibleFrontSize = new ArrayList<>();
        possibleRareSize = new ArrayList<>();
    }

    private void updateFrontCameraId() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int camNumber = Camera.getNumberOfCameras();
        // Stops at the first front-facing index. On a device with cameras 0 back and 1 front,
        // mFrontCameraId becomes 1.
        for (int i = 0; i < camNumber; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mFrontCameraId = i;
                break;
            }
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
    public Camera getCamera() {
        return mCamera;
    }

    @Override
    public Camera.Size getResolution() {
        // Returns null when no camera is open. The lock keeps a release from running between
        // getParameters and getPreviewSize.
        if (null != mCamera) {
            Camera.Size previewSize;
            synchronized (mLock) {
                Camera.Parameters parameters = mCamera.getParameters();
                previewSize = parameters.getPreviewSize();
            }
            return previewSize;
        }
        return null;
    }

    @Override
    public void toggleFlashlight() {
        if (mCamera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            // The flag is flipped only after setParameters succeeds, so a failure leaves the torch
            // state and the flag in agreement.
            if (!mIsUseFlashlight) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            mCamera.setParameters(parameters);
            mIsUseFlashlight = !mIsUseFlashlight;
        } catch (Exception e) {
            Logger.e(TAG, "Failed to switch flashlight of mCamera");
        }
    }


    @Override
    public void toggleCamera() {
        try {
            // The side flag changes first because restartCamera reads it to decide which camera to
            // open. Failures from Camera.open inside the restart are logged here, not thrown.
            if (isHaveFrontCamera()) {
                mIsUseFrontCamera = !mIsUseFrontCamera;
            }
            flipCamera();
        } catch (Exception e) {
            Logger.e(TAG, "failed to open mCamera");
        }
    }

    private void flipCamera() {
        // Without a front camera neither the flag nor the camera changes.
        if (isHaveFrontCamera()) {
            restartCamera();
        }
    }

    /**
     * Needs a prior startPreview because it releases the current mCamTexture. Listeners get null
     * once the old texture is released and the new texture once preview runs again, so they can
     * drop the old one before it is replaced. Camera.open throws on failure, so callers must catch
     * it.
     */
    public void restartCamera() {
        releaseCamera();
        if (mIsUseFrontCamera) {
            mCamera = Camera.open(mFrontCameraId);
        } else {
            mCamera = Camera.open();
        }
        mCamTexture.release();
        if (null != mUpdateCamTextureCallback) {
            mUpdateCamTextureCallback.onUpdate(null);
        }

        startPreview();
        if (null != mUpdateCamTextureCallback) {
            mUpdateCamTextureCallback.onUpdate(mCamTexture);
        }
    }

    @Override
    public Camera acquireCamera(boolean useFrontCamera) {
        // An open camera is returned as it is, even when it faces the other way, and the side flag
        // is left alone. To change sides, release first or use toggleCamera.
        if (mCamera != null) {
            return mCamera;
        }
        synchronized (mLock) {
            // The flag is set before opening, so it records the request even when the open fails
            // or no front camera exists.
            mIsUseFrontCamera = useFrontCamera;
            if (!useFrontCamera) {
                try {
                    // The no-argument open takes the first back-facing camera.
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
                    // No camera is opened in this case, so mCamera stays null and null is
                    // returned.
                    Logger.e(TAG, "Device doesn't have a front mCamera");
                }
            }
        }
        return mCamera;
    }

    @Override
    public void setCameraParameters() {
        if (mCamera == null) {
            return;
        }
        final Camera.Parameters parameters = mCamera.getParameters();
        // No camera work is done when the camera reports no preview size. Any failure after this
        // is printed and leaves the camera's earlier parameters in place.
        if (parameters.getPreviewSize() == null) {
            return;
        }
        try {
            mCamera.setDisplayOrientation(getDisplayOrientation());
            // The size comes from the fields that initImageSize fills, for whichever side is
            // active. If those are still 0, the invalid size makes setParameters throw, and the
            // catch below absorbs it.
            final int width = isUseFrontCamera() ? getFrontImageWidth() : getRareImageWidth();
            final int height = isUseFrontCamera() ? getFrontImageHeight() : getRareImageHeight();
            parameters.setPreviewSize(width, height);
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            selectCameraFpsRange(parameters);
            parameters.setPreviewFpsRange(minFps, maxFps);
            // Recording hint, frame-rate range and focus are set on this copy and reach the camera
            // only through the single setParameters call below.
            parameters.setRecordingHint(true);
            setFocusMode(parameters);
            // Reads the camera's current format, not the edited copy. The format is never changed
            // here, so both give the same value.
            switch (mCamera.getParameters().getPreviewFormat()) {
                case ImageFormat.YV12:
                    setPixFmt(1);
                    break;
                case ImageFormat.NV21:
                default:
                    setPixFmt(0);
                    break;
            }
            mCamera.setParameters(parameters);
            Logger.d(TAG, String.format("Preview format id: %d", parameters.getPreviewFormat()));
            Logger.d(TAG, String.format("Camera parameters: %dx%d", width, height));
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Sorts the supported ranges in place by their summed distance from 30 fps and keeps the
     * nearest. Example: [15000,30000] scores 15000, [24000,30000] scores 6000 and [30000,30000]
     * scores 0, so 30000–30000 is chosen. Collections.sort is stable, so ties keep the camera's
     * order. The list must hold at least one range.
     */
    public void selectCameraFpsRange(Camera.Parameters parameters) {
        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        Collections.sort(fpsRanges, new Comparator<int[]>() {
            @Override
            public int compare(int[] lhs, int[] rhs) {
                int r = Math.abs(lhs[0] - TARGET_FPS) + Math.abs(lhs[1] - TARGET_FPS);
                int l = Math.abs(rhs[0] - TARGET_FPS) + Math.abs(rhs[1] - TARGET_FPS);
                if (r > l) {
                    return 1;
                } else if (r < l) {
                    return -1;
                }
                return 0;
            }
        });
        minFps = fpsRanges.get(0)[0];
        maxFps = fpsRanges.get(0)[1];
    }

    private void setFocusMode(final Camera.Parameters parameters) {
        // On API levels above 8, the listed device models prefer continuous-picture. Everyone else
        // tries continuous-video, then auto, then fixed. If none is supported, the focus mode is
        // left unchanged.
        if (Build.VERSION.SDK_INT > 8) {
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null) {
                Logger.i(TAG, Build.MODEL);
                if ((Build.MODEL.startsWith("GT-I950")
                        || Build.MODEL.endsWith("SCH-I959")
                        || Build.MODEL.endsWith("MEIZU MX3")) && focusModes
                        .contains("continuous-picture")) {
                    parameters
                            .setFocusMode("continuous-picture");
                } else if (focusModes
                        .contains("continuous-video")) {
                    parameters
                            .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (focusModes
                        .contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters
                            .setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                } else if (focusModes
                        .contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    parameters
                            .setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                }
            }
        } else {
            // This branch skips the null check and the model special case but keeps the same
            // preference order.
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            }
        }
    }

    @Override
    public void releaseCamera() {
        if (mCamera != null) {
            synchronized (mLock) {
                try {
                    Logger.d(TAG, "releasing mCamera");

                    // Preview is stopped and the buffered callback detached before release.
                    // mCamera is cleared only if every step succeeds, so after a failure the old
                    // reference remains.
                    mCamera.stopPreview();
                    mCamera.setPreviewCallbackWithBuffer(null);
                    mCamera.release();
                    mCamera = null;
                    Logger.d(TAG, "done releasing mCamera");
                } catch (Exception e) {
                    Logger.e(TAG,
                            "Failed to release mCamera, error msg: " + e.getMessage());
                }
            }
        }
    }


    @Override
    public boolean initImageSize(Context context) {
        // Stored sizes are reused. A 0 in either dimension, including the default for a missing
        // key, triggers a fresh choice from the camera.
        Preferences pref = Preferences.getInstance(context);
        frontImageWidth = pref.getInt("camera_front_width", 0);
        frontImageHeight = pref.getInt("camera_front_height", 0);
        rareImageWidth = pref.getInt("camera_rare_width", 0);
        rareImageHeight = pref.getInt("camera_rare_height", 0);
        // get strings
        possibleFrontSize = stringToSizeList(pref.getString("camera_front_resolutions"));
        possibleRareSize = stringToSizeList(pref.getString("camera_rare_resolutions"));

        Camera.Size size = null;

        // The front size is chosen only when a front camera exists. Returning false means no
        // supported size had a width from 320 to 1280.
        if (isHaveFrontCamera() && (frontImageWidth == 0 || frontImageHeight == 0)) {
            size = getOptimalResolution(true);
            //check resolution
            if (null == size) {
                return false;
            }

            frontImageHeight = size.height;
            frontImageWidth = size.width;

            if (pref != null) {
                pref.putInt("camera_front_width", size.width);
                pref.putInt("camera_front_height", size.height);
            }
        }

        // Querying sizes goes through getResolutions, which opens cameras as needed, so a camera
        // may be left open when this method returns.
        if (rareImageWidth == 0 || rareImageHeight == 0) {
            size = getOptimalResolution(false);
            //check resolution
            if (null == size) {
                return false;
            }

            rareImageHeight = size.height;
            rareImageWidth = size.width;

            if (pref != null) {
                pref.putInt("camera_rare_width", size.width);
                pref.putInt("camera_rare_height", size.height);
            }
        }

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
        // Bytes in one 4:2:0 frame of the back size, 12 bits per pixel. For 1280x720: 1280*720*3 =
        // 2764800, shifted right once gives 1382400.
        rareDataLength = rareImageWidth * rareImageHeight * 3 >> 1;
        return true;
    }

    /**
     * Returns the widest size between 320 and 1280 pixels wide whose ratio is within 0.01 of 16:9,
     * else the widest size in that width band at any ratio. It returns null when no size
     * qualifies. Example: from 1920x1080, 1280x720, 960x540 and 800x480 it picks 1280x720. Without
     * 1280x720 and 960x540, it picks 800x480 in the second pass. Equal widths keep the first
     * found.
     */
    public Camera.Size getOptimalResolution(boolean useFrontCamera) {
        List<Camera.Size> possibleResolutions = getResolutions(useFrontCamera);

        if (possibleResolutions.isEmpty()) {
            return null;
        }

        Camera.Size optimalSize = null;
        int minWidth = 320, maxWidth = 1280;
        // roughly 16:9
        float targetAspectRatio = 1.7778f;
        for (Camera.Size size : possibleResolutions) {
            float ar = (float) size.width / size.height;
            if (Math.abs(ar - targetAspectRatio) <= 0.01f) {
                if (size.width >= minWidth && size.width <= maxWidth) {
                    if (optimalSize == null) {
                        optimalSize = size;
                    }
                    if (size.width > optimalSize.width) {
                        optimalSize = size;
                    }
                }
            }
        }
        if (optimalSize == null) {
            for (Camera.Size size : possibleResolutions) {
                if (size.width >= minWidth && size.width <= maxWidth) {
                    if (optimalSize == null) {
                        optimalSize = size;
                    }
                    if (size.width > optimalSize.width) {
                        optimalSize = size;
                    }
                }
            }
        }
        return optimalSize;
    }

    protected List<Camera.Size> getResolutions(boolean useFrontCamera) {
        List<Camera.Size> resolutions = new ArrayList<>();

        // A camera open on the other side is closed for the listing and reopened after it.
        boolean inUse = mIsUseFrontCamera;
        // The recursive call finds mCamera null and opens the requested side. The second release
        // closes that side, and acquireCamera(inUse) restores both the original camera and the
        // side flag.
        if (null != mCamera && inUse != useFrontCamera) {
            releaseCamera();
            resolutions = getResolutions(useFrontCamera);
            releaseCamera();
            acquireCamera(inUse);
            return resolutions;
        }
        // With no camera open, the requested side is opened and left open. A request for a missing
        // front camera yields an empty list.
        if (null == acquireCamera(useFrontCamera)) {
            return resolutions;
        }

        if (null != mCamera) {
            synchronized (mLock) {
                Camera.Parameters parameters = mCamera.getParameters();
                for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                    // Sizes below 320 wide or 240 high are dropped.
                    if (size.width >= 320 && size.height >= 240) {
                        resolutions.add(size);
                    }
                }
            }
        }

        return resolutions;
    }


    /**
     * Joins sizes as "WxH" entries separated by commas, e.g. 1280x720 and 640x480 become
     * "1280x720,640x480". An empty list gives "".
     */
    private String sizeListToString(List<Camera.Size> resolutions) {
        String retStr = "";
        int count = 0;
        for (Camera.Size size : resolutions) {
            if (0 == count) {
                retStr = size.width + "x" + size.height;
            } else {
                retStr += "," + size.width + "x" + size.height;
            }
            ++count;
        }
        return retStr;
    }

    /**
     * Reverses sizeListToString. Camera.Size is an inner class of Camera, so building one needs an
     * open camera, and without one the result is empty. Entries must be two integers around an
     * "x", or parseInt throws.
     */
    private List<Camera.Size> stringToSizeList(String str) {
        List<Camera.Size> resolutions = new ArrayList<>();
        //return empty list for ""
        if (str.isEmpty() || !str.contains("x")) {
            return resolutions;
        }

        String[] strArray = str.split(",");
        if (this.mCamera != null) {
            for (String resolution : strArray) {
                String[] strWH = resolution.split("x");
                resolutions.add(mCamera.new Size(Integer.parseInt(strWH[0]), Integer.parseInt(strWH[1])));
            }
        }
        return resolutions;
    }

    @Override
    public void zoomEvent(int zoom) {
        // This and the focus methods below all pass through to the ManualZoomFocus created in the
        // constructor.
        mCameraFocus.zoomEvent(zoom);
    }

    @Override
    public int getCurrentZoom() {
        return mCameraFocus.getCurrentZoom();
    }

    @Override
    public int getMaxZoom() {
        return mCameraFocus.getMaxZoom();
    }

    @Override
    public void onTouch(int screenWidth, int screenHeight, MotionEvent event) {
        mCameraFocus.onTouch(screenWidth, screenHeight, event);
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
    public void cancelAutoFocus() {
        mCameraFocus.cancelAutoFocus();
    }

    @Override
    public void setUpdateFocusCallback(UpdateFocusCallback focusCallback) {
        mCameraFocus.setUpdateFocusCallback(focusCallback);
    }


    @Override
    public void setRareImageWidth(int rareImageWidth) {
        this.rareImageWidth = rareImageWidth;
    }

    @Override
    public void setRareImageHeight(int rareImageHeight) {
        this.rareImageHeight = rareImageHeight;
    }

    @Override
    public void setFrontImageWidth(int frontImageWidth) {
        this.frontImageWidth = frontImageWidth;
    }

    @Override
    public void setFrontImageHeight(int frontImageHeight) {
        this.frontImageHeight = frontImageHeight;
    }

    @Override
    public int getRareImageHeight() {
        return rareImageHeight;
    }

    @Override
    public List<Camera.Size> getPossibleFrontSize() {
        return possibleFrontSize;
    }

    @Override
    public List<Camera.Size> getPossibleRareSize() {
        return possibleRareSize;
    }

    @Override
    public int getRareImageWidth() {
        return rareImageWidth;
    }

    @Override
    public int getFrontImageHeight() {
        return frontImageHeight;
    }

    @Override
    public int getFrontImageWidth() {
        return frontImageWidth;
    }

    @Override
    public void setBeautyOn(boolean isBeautyOn) {

    }

    @Override
    public void setPreviewDisplay(SurfaceHolder holder) {

    }

    @Override
    public void setPreviewDisplay(SurfaceTexture surfaceTexture) {
        // Does nothing without an open camera. Attaching the texture before startCamera lets
        // frames flow into it as soon as preview starts.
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
    public void doStartPreview(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void doStartPreview(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void startCamera() {
        // Starts preview on the open camera with whatever parameters, texture and callback are
        // already attached.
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
                // The camera stays open. Only releaseCamera frees it.
                mCamera.stopPreview();
                // Stopping also releases the texture, so a later start needs startPreview to
                // create a new one. There is none before the first startPreview.
                if (mCamTexture != null) {
                    mCamTexture.release();
                }
            }
        }
    }

    public void setOnFrameAvailableListener(OnFrameAvailableListener listener) {
        mFrameAvailableListener = listener;
    }

    public void setOnUpdateCamTextureCallback(OnUpdateCamTextureCallback callback) {
        mUpdateCamTextureCallback = callback;
    }

    /**
     * Called from the texture's frame listener, set up in startPreview, each time the camera
     * delivers a frame into mCamTexture.
     */
    public interface OnFrameAvailableListener {
        void onFrameAvailable();
    }


    /**
     * Called by restartCamera with null after the old texture is released, then with the new
     * texture.
     */
    public interface OnUpdateCamTextureCallback {
        void onUpdate(SurfaceTexture texture);
    }


    public void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        if (mCamera == null) {
            return;
        }
        synchronized (mLock) {
            if (callback != null) {
                final Camera.Parameters params = mCamera.getParameters();
                // Frame size in bytes from the applied preview size and format. NV21 at 1280x720
                // uses 12 bits per pixel: 1280*720*12/8 = 1382400. Parameters must already be
                // applied, as startPreview does, or the buffers won't match the frames.
                final int size = params.getPreviewSize().width * params.getPreviewSize().height
                        * ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8;
                // Five buffers are queued before the callback is set. The camera fills only queued
                // buffers, so the callback must return each one with addCallbackBuffer or frames
                // stop arriving.
                for (int i = 0; i < 5; i++) {
                    mCamera.addCallbackBuffer(new byte[size]);
                }
                mCamera.setPreviewCallbackWithBuffer(callback);
            } else {
                mCamera.setPreviewCallbackWithBuffer(null);
            }
        }
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        mPreviewCallback = callback;
    }

    public void startPreview() {
        // Parameters go first because the buffer sizes below are read from the applied preview
        // size.
        setCameraParameters();
        if (mPreviewCallback != null) {
            setPreviewCallbackWithBuffer(mPreviewCallback);
        }

        // A new texture replaces the field on each call. Callers must release the previous one, as
        // restartCamera and stopCamera do, before calling again.
        mCamTexture = new SurfaceTexture(OVERWATCH_TEXTURE_ID);
        mCamTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                Logger.e(TAG, "HardCameraSource on frame available");

                if (mFrameAvailableListener != null) {
                    mFrameAvailableListener.onFrameAvailable();
                }
            }
        });

        setPreviewDisplay(mCamTexture);//set the surface to be used for live preview
        startCamera();
    }

    /**
     * Returns null before the first startPreview. After stopCamera or restartCamera it may return
     * a released texture until startPreview runs again.
     */
    public SurfaceTexture getCamTexture() {
        return mCamTexture;
    }
}
