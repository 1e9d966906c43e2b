/*
 * Owns at most one open android.hardware.Camera and drives it: opening and releasing, preview on a
 * SurfaceView holder or a SurfaceTexture, torch, and front/rear switching, with focus and zoom
 * delegated to FocusZoomController. Preview sizes per facing come from loadConfig, which prefers
 * values saved in Preferences and otherwise picks the widest near-16:9 supported size between 320
 * and 1280 pixels wide and saves it. Device calls synchronize on lock, and camera is null whenever
 * no device is open, which most methods treat as a no-op. loadConfig must run before
 * configureParameters uses the sizes, a camera must be open before the preview calls act, and
 * switchCamera needs setPreviewView first.
 */
package com.brivatix.sdk.live.base.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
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

/**
 * 加载相机设备，自动获取最佳适应大小预览尺寸
 *
 */
public class CameraManager implements CameraControl {
    private static final String TAG = CameraManager.class.getSimpleName();

    /**
     * Value of frontCameraId when no front-facing camera exists; hasFrontCamera tests for an id of
     * zero or more.
     */
    public static final int NO_CAMERA = -1;

    public static final int BACK_CAMERA = 0;
    public static final int FRONT_CAMERA = 1;
    public static final int FACING_THIRD = 2;
    public static final int FACING_FOURTH = 3;

    /**
     * configureParameters here uses this constant directly; the displayOrientation field only
     * starts from it.
     */
    private static final int DISPLAY_ORIENTATION_DEFAULT = 90;

    /**
     * The single open device, or null; restartPreview and the subclass assign it directly as well
     * as openCamera.
     */
    protected Camera camera;
    protected final Object lock = new Object();
    protected int frontCameraId = NO_CAMERA;
    private FocusZoomController helper;
    private boolean flashOn;
    /**
     * Facing in use or about to be opened; openCamera sets it, switchCamera flips it before
     * reopening, and configureParameters chooses the size pair by it.
     */
    protected boolean frontCamera;
    private SurfaceView previewView;
    /**
     * Kept from startPreviewOnTexture so restartPreview can attach the GL view's texture again
     * after reopening.
     */
    private SurfaceTexture previewTexture;

    /**
     * Preview sizes per facing; zero means not yet known, which makes loadConfig search for one.
     */
    private int frontWidth;
    private int frontHeight;
    private int rearWidth;
    private int rearHeight;
    private List frontResolutions;
    private List rearResolutions;
    private int displayOrientation = DISPLAY_ORIENTATION_DEFAULT;
    /**
     * Not read in this class; PreviewCallbackCameraManager sets 1 for a YV12 preview format and 0
     * otherwise.
     */
    private int rotation = 0;
    private int frameBufferSize;

    public CameraManager() {
        helper = new FocusZoomController(this);

        // Runs once here, so the front camera id reflects the cameras present at construction.
        findFrontCameraId();
        frontResolutions = new ArrayList();
        rearResolutions = new ArrayList();
    }

    /**
     * Only the two preview view types are accepted; each is given this manager, and any other view
     * throws RuntimeException without changing previewView.
     */
    public void setPreviewView(SurfaceView surfaceView) {
        if (surfaceView instanceof CameraGLSurfaceView) {
            CameraGLSurfaceView cameraSurface = (CameraGLSurfaceView) surfaceView;
            cameraSurface.setCameraManager(this);

            this.previewView = surfaceView;

        } else if (surfaceView instanceof CameraPreview){
            CameraPreview cameraPreview = (CameraPreview) surfaceView;
            cameraPreview.setCameraManager(this);

            this.previewView = surfaceView;
        } else {
            throw new RuntimeException("Not CameraGLSurfaceView or CameraPreview !");
        }
    }

    /**
     * 使用glsurfaceview预览
     */
    @Override
    public void startPreviewOnTexture(SurfaceTexture surfaceTexture) {
        // The texture is stored even when no camera is open, and the three calls that follow do
        // nothing in that case.
        previewTexture = surfaceTexture;
        setPreviewTexture(surfaceTexture);
        configureParameters();
        startPreview();
    }

    /**
     * 使用SurfaceView预览
     */
    @Override
    public void startPreviewOnHolder(SurfaceHolder surfaceHolder) {
        // Order matters: target, then parameters, then start; with no open camera each step is a
        // no-op.
        setPreviewDisplay(surfaceHolder);
        configureParameters();
        startPreview();
    }

    @Override
    public void setPaused(boolean paused) {
    }

    /**
     * Switch flashlight
     */
    @Override
    public void toggleFlash() {
        if (camera == null) {
            return;
        }

        try {
            Camera.Parameters parameters = camera.getParameters();
            if (!flashOn) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(parameters);
            // Flipped only after setParameters succeeds, so a rejected mode leaves flashOn
            // matching the device.
            flashOn = !flashOn;
        } catch (Exception e) {
            Logger.e(TAG, "Failed to switch flashlight of mCamera");
        }
    }

    /**
     * Switch camera
     */
    @Override
    public void switchCamera() {
        try {
            // Without a front camera the facing stays as it is, and the base restartPreview does
            // nothing.
            if (hasFrontCamera()) {
                frontCamera = !frontCamera;
            }
            // 重新开启相机预览
            restartPreview(previewView.getHolder());
        } catch (Exception e) {
            Logger.e(TAG, "failed to open mCamera");
        }
    }

    /**
     * 当前是否 前置摄像头
     * @return true表示当前是前置摄像头
     */
    @Override
    public boolean isFrontCamera() {
        return frontCamera;
    }

    /**
     * 是否有 前置摄像头
     * @return true表示当前有前置摄像头
     */
    @Override
    public boolean hasFrontCamera() {
        return frontCameraId >= 0;
    }

    @Override
    public void setListener(FocusListener listener) {
        helper.setFocusListener(listener);
    }

    /**
     * Returns the focus helper's getFocusState result; nothing here computes a rotation.
     */
    @Override
    public int getPreviewRotation() {
        return helper.getFocusState();
    }

    @Override
    public List getSupportedSizes() {
        return helper.getFocusAreas();
    }

    @Override
    public void onTouchFocus(int left, int top, MotionEvent motionEvent) {
        helper.onTouch(left, top, motionEvent);
    }

    @Override
    public void resetState() {
        helper.resetFocus();
    }

    @Override
    public void setCaptureMode(int type) {
        helper.setZoom(type);
    }

    @Override
    public int getMinZoom() {
        return helper.getZoom2();
    }

    @Override
    public int getMaxZoom() {
        return helper.getMaxZoom2();
    }

    /**
     * Read by PreviewCallbackCameraManager.configureParameters; the base configureParameters uses
     * the 90-degree constant instead.
     */
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public List getFrontResolutions() {
        return frontResolutions;
    }

    public void setFrontResolutions(List frontResolutions) {
        this.frontResolutions = frontResolutions;
    }

    @Override
    public List getRearResolutions() {
        return rearResolutions;
    }

    public void setRearResolutions(List rearResolutions) {
        this.rearResolutions = rearResolutions;
    }

    @Override
    public int getRearWidth() {
        return rearWidth;
    }

    @Override
    public void setRearWidth(int rearWidth) {
        this.rearWidth = rearWidth;
    }

    @Override
    public int getRearHeight() {
        return rearHeight;
    }

    @Override
    public void setRearHeight(int rearHeight) {
        this.rearHeight = rearHeight;
    }

    @Override
    public int getFrontWidth() {
        return frontWidth;
    }

    @Override
    public void setFrontWidth(int frontWidth) {
        this.frontWidth = frontWidth;
    }

    @Override
    public int getFrontHeight() {
        return frontHeight;
    }

    @Override
    public void setFrontHeight(int frontHeight) {
        this.frontHeight = frontHeight;
    }

    public int getFrameBufferSize() {
        return frameBufferSize;
    }

    public void setFrameBufferSize(int frameBufferSize) {
        this.frameBufferSize = frameBufferSize;
    }

    /**
     * 加载本地相机配置
     */
    @Override
    public boolean loadConfig(Context context) {
        Preferences prefs = Preferences.getInstance(context);

        // Stored sizes default to 0, meaning unknown; the rear keys are spelled camera_rare_*, and
        // reads and writes must keep that same spelling or saved values are lost.
        frontWidth = prefs.getInt("camera_front_width", 0);
        frontHeight = prefs.getInt("camera_front_height", 0);

        rearWidth = prefs.getInt("camera_rare_width", 0);
        rearHeight = prefs.getInt("camera_rare_height", 0);

        // Decoding builds Size objects through the open camera, so with no camera open these come
        // back empty and are refilled from the device below.
        frontResolutions = decodeResolutions(prefs.getString("camera_front_resolutions"));
        rearResolutions = decodeResolutions(prefs.getString("camera_rare_resolutions"));

        // Front is searched before rear, so the front width cap in findBestPreviewSize applies
        // only when a rear width was already loaded from preferences.
        if (hasFrontCamera() && (frontWidth == 0 || frontHeight == 0)) {
            // Listing sizes opens cameras: with nothing open, this leaves the front camera open
            // and frontCamera true, and the rear search below briefly switches to the rear device
            // and back.
            Size size = findBestPreviewSize(true);
            if (size == null) {
                // Returning false here skips the rear size, the resolution lists and
                // frameBufferSize.
                return false;
            }

            frontWidth = size.width;
            frontHeight = size.height;
            if (prefs != null) {
                prefs.putInt("camera_front_width", size.width);
                prefs.putInt("camera_front_height", size.height);
            }
        }

        if (rearWidth == 0 || rearHeight == 0) {
            Size size = findBestPreviewSize(false);
            if (size == null) {
                return false;
            }

            rearWidth = size.width;
            rearHeight = size.height;
            if (prefs != null) {
                prefs.putInt("camera_rare_width", size.width);
                prefs.putInt("camera_rare_height", size.height);
            }
        }

        // Lists missing from preferences are read from the device and saved back as text.
        if (frontResolutions.isEmpty()) {
            frontResolutions = listSupportedSizes(true);
        }
        if (rearResolutions.isEmpty()) {
            rearResolutions = listSupportedSizes(false);
        }
        if (!frontResolutions.isEmpty()) {
            prefs.putString("camera_front_resolutions", encodeResolutions(frontResolutions));
        }
        if (!rearResolutions.isEmpty()) {
            prefs.putString("camera_rare_resolutions", encodeResolutions(rearResolutions));
        }

        // Width × height × 3, shifted right once after the multiplication, is the byte size of one
        // YUV 4:2:0 frame such as NV21, from the rear size only; 1280x720 gives 1,382,400.
        frameBufferSize = rearWidth * rearHeight * 3 >> 1;
        return true;
    }

    /**
     * Joins sizes as WxH separated by commas, e.g. 1280x720 and 640x480 give 1280x720,640x480; an
     * empty list gives an empty string.
     */
    private String encodeResolutions(List list) {
        String value = "";
        int index = 0;
        for (Size size : (List<Size>) list) {
            if (0 == index) {
                value = size.width + "x" + size.height;
            } else {
                value += "," + size.width + "x" + size.height;
            }
            index++;
        }
        return value;
    }

    private List decodeResolutions(String value) {
        List list = new ArrayList();
        // Text without an x, or with no camera open to construct Size objects, decodes to an empty
        // list; a non-numeric part makes parseInt throw NumberFormatException.
        if (value.isEmpty() || !value.contains("x")) {
            return list;
        }

        String[] items = value.split(",");

        if (camera == null) {
            return list;
        }

        for (String item : items) {
            String[] item_size = item.split("x");
            list.add(camera.new Size(Integer.parseInt(item_size[0]), Integer.parseInt(item_size[1])));
        }

        return list;
    }

    /**
     * 16:9最佳分辨率
     */
    public Size findBestPreviewSize(boolean isFront) {
        // 获取支持的尺寸
        List<Size> sizes = listSupportedSizes(isFront);
        // An empty list, including when the camera could not be opened, yields null.
        if (sizes.isEmpty()) {
            return null;
        }

        Size bestSize = null;

        // 匹配min~max间的最大16:9
        float deviation = 0.01F;
        // 1.7778 is 16:9; with the 0.01 tolerance, 1280x720 (1.7778) passes and 640x480 (1.3333)
        // does not.
        float targetRatio = 1.7778F;
        int minWidth = 320;
        int maxWidth = 1280;
        for (Size size : sizes) {
            float ratio = (float) size.width / size.height;
            // Ignore sizes that differ from the aspect ratio.
            if (!(Math.abs(ratio - targetRatio) <= deviation))
                continue;

            // Widths outside 320 to 1280 are skipped, so 1920x1080 never wins even though it is
            // 16:9.
            if (size.width < minWidth || size.width > maxWidth) {
                continue;
            }
            // 前置摄像头宽度不超过后置摄像头的宽度
            if (isFront && rearWidth != 0 && size.width > rearWidth) {
                continue;
            }

            // The first qualifying size is taken, then replaced only by a strictly wider one, so
            // among equal widths the earlier size in the list stays.
            if (bestSize == null) {
                bestSize = size;
            }
            if (size.width > bestSize.width) {
                bestSize = size;
            }
        }

        // Fallback when no 16:9 size qualifies: the same width limits without the ratio test, e.g.
        // only 640x480 and 1920x1080 yields 640x480; null if nothing is in range.
        if (bestSize == null) {
            for (Size size : sizes) {
                if (size.width < minWidth || size.width > maxWidth) {
                    continue;
                }
                // 前置摄像头宽度不超过后置摄像头的宽度
                if (isFront && rearWidth != 0 && size.width > rearWidth) {
                    continue;
                }
                if (bestSize == null) {
                    bestSize = size;
                }
                if (size.width > bestSize.width) {
                    bestSize = size;
                }
            }
        }

        return bestSize;
    }

    /**
     * Opens the front or rear camera; returns the already opened camera if there is one.
     */
    @Override
    public Camera openCamera(boolean isFront) {
        // An open camera is returned as is, even when it faces the other way, and frontCamera is
        // left unchanged.
        if (camera != null) {
            return camera;
        }

        synchronized (lock) {
            // frontCamera is set before opening, so it changes even when the open fails.
            frontCamera = isFront;

            if (!isFront) {
                try {
                    // Camera.open() opens the first back-facing camera; an exception is logged and
                    // gives null.
                    camera = Camera.open();
                } catch (Exception e) {
                    Logger.e(TAG, "catch exception: failed to open Back mCamera");
                    return null;
                }
            } else {
                if (hasFrontCamera()) {
                    try {
                        camera = Camera.open(frontCameraId);
                    } catch (Exception e) {
                        Logger.e(TAG, "catch exception: failed to open Front mCamera");
                        return null;
                    }
                } else {
                    // No front camera: nothing is opened and null is returned.
                    Logger.e(TAG, "Device doesn't have a front mCamera");
                }
            }
        }

        return camera;
    }

    /**
     * Release the mCamera
     */
    @Override
    public void releaseCamera() {
        if (camera == null) {
            return;
        }

        synchronized (lock) {
            try {
                Logger.d(TAG, "releasing mCamera");
                // Preview is stopped and the buffer callback cleared before release; camera
                // becomes null only if all three calls succeed.
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                camera.release();
                camera = null;
                Logger.d(TAG, "done releasing mCamera");
            } catch (Exception e) {
                Logger.e(TAG, "Failed to release mCamera, error msg: " + e.getMessage());
            }
        }
    }

    /**
     * 设置相机预览display
     */
    @Override
    public void setPreviewDisplay(SurfaceHolder surfaceHolder) {
        // No-op without an open camera, so open before setting a target; an IOException is only
        // printed.
        if (null == camera) return;

        synchronized (lock) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置相机预览texture
     */
    @Override
    public void setPreviewTexture(SurfaceTexture surfaceTexture) {
        if (null == camera) return;

        synchronized (lock) {
            try {
                camera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开启相机预览display
     */
    @Override
    public void startPreview() {
        if (camera == null) return;

        synchronized (lock) {
            camera.startPreview();
        }
    }

    /**
     * 停止相机预览display
     */
    @Override
    public void stopPreview() {
        if (camera == null) return;

        synchronized (lock) {
            camera.stopPreview();
        }
    }

    /**
     * 获取相机设备
     */
    @Override
    synchronized public Camera getCamera() {
        return camera;
    }

    /**
     * 获取预览大小
     */
    @Override
    public Size getPreviewSize2() {
        if (null == camera) return null;
        synchronized (lock) {
            return camera.getParameters().getPreviewSize();
        }
    }

    /**
     * Returns the supported preview sizes of at least 320x240, opening the camera if needed.
     */
    protected List listSupportedSizes(boolean isFront) {
        final int MEDIA_WIDTH = 320;
        final int MEDIA_HEIGHT = 240;

        List<Size> sizes = new ArrayList<Size>();

        // A camera open on the other side is closed for the listing and reopened after it.
        boolean inUse = frontCamera;
        // E.g. rear open and front requested: the rear is released, the recursive call opens and
        // lists the front, the front is released, and the rear is reopened with frontCamera
        // restored to false.
        if (null != camera && inUse != isFront) {
            releaseCamera();
            sizes = listSupportedSizes(isFront);
            releaseCamera();
            openCamera(inUse);
            return sizes;
        }
        // Opens the requested facing if nothing is open; null from openCamera means an empty list.
        if (null == openCamera(isFront)) return sizes;
        if (null == camera) return sizes;

        synchronized (lock) {
            for (Size size : camera.getParameters().getSupportedPreviewSizes()) {
                // Keeps only sizes at least 320 wide and 240 high.
                if (size.width >= MEDIA_WIDTH && size.height >= MEDIA_HEIGHT) {
                    sizes.add(size);
                }
            }
        }
        return sizes;
    }

    /**
     * Applies display orientation, preview size, focus mode and preview format to the camera.
     */
    @Override
    public void configureParameters() {
        if (camera == null) return;

        final Parameters params = camera.getParameters();
        if (params.getPreviewSize() == null) return;

        try {
            camera.setDisplayOrientation(DISPLAY_ORIENTATION_DEFAULT);
            // Uses the stored size for the current facing, which is 0 until loadConfig sets it;
            // any setParameters failure is only printed, and none of these settings apply then.
            final int width = frontCamera ? frontWidth : rearWidth;
            final int height = frontCamera ? frontHeight : rearHeight;
            params.setPreviewSize(width, height);
            params.setRecordingHint(true);

            applyFocusMode(params);

            // NV21 is forced here; the subclass override keeps the device format instead.
            params.setPreviewFormat(ImageFormat.NV21);

            camera.setParameters(params);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private so the subclass configureParameters can reuse it; it only edits the given
     * Parameters, which take effect on the caller's setParameters.
     */
    void applyFocusMode(Parameters parameters) {
        final int buildVersion = Build.VERSION.SDK_INT;
        if (buildVersion <= 8) {
            List flashModes = parameters.getSupportedFlashModes();
            if (flashModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (flashModes.contains(Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
            } else if (flashModes.contains(Parameters.FOCUS_MODE_FIXED)) {
                parameters.setFocusMode(Parameters.FOCUS_MODE_FIXED);
            }
        } else {
            List focusModes = parameters.getSupportedFocusModes();
            if (focusModes == null) {
                return;
            }
            Logger.i(TAG, Build.MODEL);
            // Listed device models get continuous-picture focus when supported; all others prefer
            // continuous video, then auto, then fixed, and keep their mode if none is supported.
            if ((Build.MODEL.startsWith("GT-I950") || Build.MODEL.endsWith("SCH-I959") || Build.MODEL.endsWith("MEIZU MX3")) && focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else {
                if (focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (focusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
                } else if (focusModes.contains(Parameters.FOCUS_MODE_FIXED)) {
                    parameters.setFocusMode(Parameters.FOCUS_MODE_FIXED);
                }
            }
        }
    }

    /**
     * Finds the id of the front facing mCamera (if any)
     */
    private void findFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first front-facing index wins; with none, frontCameraId stays NO_CAMERA.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                this.frontCameraId = i;
                break;
            }
        }
    }

    /**
     * 重新开启前后置相机
     */
    protected void restartPreview(SurfaceHolder holder) throws IOException {
        // Skipped entirely without a front camera. Camera.open is called directly, outside lock
        // and without a catch, so open failures reach switchCamera's catch.
        if (hasFrontCamera()) {
            releaseCamera();
            if (frontCamera) {
                camera = Camera.open(frontCameraId);
            } else {
                camera = Camera.open();
            }
            configureParameters();

            // The GL view previews on its texture, the other view on its holder.
            if (previewView instanceof CameraGLSurfaceView) {
                // The texture is the one saved by startPreviewOnTexture; the holder is the
                // previewView holder passed by switchCamera.
                camera.setPreviewTexture(previewTexture);
            } else {
                camera.setPreviewDisplay(holder);
            }
            camera.startPreview();
        }
    }
}
