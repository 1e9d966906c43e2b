/*
 * Wraps the legacy android.hardware.Camera API. It picks, stores and reloads preview sizes, opens
 * the front or rear camera, applies preview parameters, and streams frames into a SurfaceTexture,
 * with an optional byte-buffer preview callback. A typical path is init, which reads saved sizes
 * from Preferences or lists them from a temporarily opened camera, then openCamera, then
 * startCapture. startCapture configures parameters, queues callback buffers, creates a new
 * texture, attaches it and starts the preview. restartCamera and switchCamera tear down the camera
 * and texture, rebuild both, and tell the TextureListener first null and then the new texture.
 * Camera calls in the preview, size, callback and release paths run under lock, and zoom and focus
 * calls are forwarded to a FocusZoomController built with this object.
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
import java.util.Iterator;
import java.util.List;

public class CameraSource implements CameraControl {
    /**
     * Camera fps ranges are scaled by 1000, so this means 30 fps; selectFpsRange ranks each
     * supported range by how far both of its ends are from it.
     */
    private static final int FPS_UNIT = 30000;
    private static final String TAG = CameraSource.class.getSimpleName();
    private static final int DEFAULT_ORIENTATION = 90;
    /**
     * Passed as the GL texture name to each SurfaceTexture that startCapture creates.
     */
    private static final int TEXTURE_ID = 10;
    /**
     * Held around calls on camera in the preview, size, callback, open and release paths so that
     * they don't interleave.
     */
    protected final Object lock = new Object();
    /**
     * Id of the first front-facing camera that findFrontCamera finds, or -1 when there is none;
     * hasFrontCamera tests this value.
     */
    protected int frontCameraId = -1;
    /**
     * Chooses the side that openCamera and restartCamera open; switchCamera flips it.
     */
    protected boolean frontCamera;
    protected Camera camera;
    private Camera.PreviewCallback previewCallback;
    private SurfaceTexture surfaceTexture;
    private FrameListener frameListener;
    private TextureListener textureListener;
    private FocusZoomController focusController;
    /**
     * Mirrors the torch state that toggleFlash last applied.
     */
    private boolean flashOn = false;
    /**
     * Per-side preview size lists, loaded from preferences or listed from the camera in init, and
     * stored back as "WxH" strings.
     */
    private List rearSizes;
    private List frontSizes;
    private int rearWidth;
    /**
     * Holds the rear preview height: init stores bestSize.height here and setRearHeight writes it.
     */
    private int rearSize;
    private int frontWidth;
    private int frontHeight;
    /**
     * Bytes in one 12-bit-per-pixel YUV frame at the rear size, computed at the end of init.
     */
    private int frameSize;
    private int orientation = DEFAULT_ORIENTATION;
    /**
     * Set to 1 when the camera's preview format is YV12 and to 0 otherwise, in
     * configureParameters.
     */
    private int bufferMode = 0;
    /**
     * Range picked by selectFpsRange, in thousandths of a frame per second, and applied in
     * configureParameters.
     */
    private int fpsMin = 0;
    private int fpsMax = 0;

    /**
     * The front camera id is looked up once here; the size lists stay empty until init fills them.
     */
    public CameraSource() {
        focusController = new FocusZoomController(this);
        findFrontCamera();
        frontSizes = new ArrayList();
        rearSizes = new ArrayList();
    }

    public int getBufferMode() {
        return bufferMode;
    }

    public void setBufferMode(int bufferMode) {
        this.bufferMode = bufferMode;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Order matters: parameters are set first so the callback buffers are sized for the new
     * preview size, and the texture is attached before startPreview.
     */
    public void startCapture() {
        configureParameters();
        if (previewCallback != null) {
            setPreviewCallbackWithBuffer(previewCallback);
        }

        // A new texture is made on every call; restartCamera releases the old one before it calls
        // back in here.
        surfaceTexture = new SurfaceTexture(TEXTURE_ID);
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                Logger.e(TAG, "HardCameraSource on frame available");
                // frameListener is read when each frame arrives, so it can be set after
                // startCapture.
                if (frameListener != null) {
                    frameListener.onFrameAvailable();
                }
            }
        });

        setPreviewTexture(surfaceTexture);
        startPreview();
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public void setTextureListener(TextureListener textureListener) {
        this.textureListener = textureListener;
    }

    public void setPreviewCallbackWithBuffer(Camera.PreviewCallback previewCallback) {
        // With no open camera nothing happens, not even detaching a callback.
        if (camera == null) {
            return;
        }
        synchronized (lock) {
            if (previewCallback != null) {
                Camera.Parameters params = camera.getParameters();
                // Size of one preview frame, for example 1280 x 720 at 12 bits per pixel gives
                // 1280*720*12/8 = 1,382,400 bytes.
                int bufferSize = params.getPreviewSize().width * params.getPreviewSize().height * ImageFormat.
                        getBitsPerPixel(params.getPreviewFormat()) / 8;
                // The camera fills only buffers queued with addCallbackBuffer, so five are queued
                // before the callback is installed.
                int nBuffers = 5;
                for (int i = 0; i < nBuffers; ++i) {
                    camera.addCallbackBuffer(new byte[bufferSize]);
                }
                camera.setPreviewCallbackWithBuffer(previewCallback);
            } else {
                camera.setPreviewCallbackWithBuffer(null);
            }
        }
    }

    /**
     * Only remembers the callback; startCapture installs it once the camera and preview size are
     * set.
     */
    public void storePreviewCallback(Camera.PreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
    }

    @Override
    public boolean isFrontCamera() {
        return frontCamera;
    }

    @Override
    public boolean hasFrontCamera() {
        return frontCameraId >= 0;
    }

    @Override
    public Camera getCamera() {
        return camera;
    }

    @Override
    public Camera.Size getPreviewSize() {
        // Reads the size the camera currently holds, not the stored front or rear fields; null
        // while no camera is open.
        if (null != camera) {
            synchronized (lock) {
                return camera.getParameters().getPreviewSize();
            }
        } else {
            return null;
        }
    }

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
            // The flag flips only after setParameters returns, so a failed switch leaves it
            // matching the camera.
            flashOn = !flashOn;
        } catch (Exception e) {
            Logger.e(TAG, "Failed to switch flashlight of mCamera");
        }
    }

    @Override
    public void switchCamera() {
        try {
            // The side flag is flipped first so that restartCamera opens the other camera; without
            // a front camera only the flag changes.
            frontCamera = !frontCamera;
            reopenIfFront();
        } catch (Exception e) {
            Logger.e(TAG, "failed to open mCamera");
        }
    }

    private void findFrontCamera() {
        // Stops at the first front-facing id; frontCameraId keeps -1 when no camera faces front.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraId = i;
                break;
            }
        }
    }

    private void reopenIfFront() {
        if (!hasFrontCamera()) {
            return;
        }
        restartCamera();
    }

    /**
     * Requires a prior startCapture, because the old surfaceTexture is released unconditionally;
     * exceptions from Camera.open reach the caller, which switchCamera catches.
     */
    public void restartCamera() {
        releaseCamera();
        if (frontCamera) {
            camera = Camera.open(frontCameraId);
        } else {
            camera = Camera.open();
        }
        // The listener is given null before the old texture's replacement exists so it stops
        // drawing from the released one, then it gets the new texture after startCapture.
        surfaceTexture.release();
        if (textureListener != null) {
            textureListener.onTextureAvailable(null);
        }
        startCapture();
        if (textureListener != null) {
            textureListener.onTextureAvailable(surfaceTexture);
        }
    }

    @Override
    public Camera openCamera(boolean useFront) {
        // An open camera is returned as is, and frontCamera keeps its old value even when useFront
        // differs.
        if (null != camera) {
            return camera;
        }

        synchronized (lock) {
            frontCamera = useFront;
            if (!useFront) {
                try {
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
                    // A front camera was requested but none exists: camera stays null, so the
                    // method returns null.
                    Logger.e(TAG, "Device doesn't have a front mCamera");
                }
            }
        }

        return camera;
    }

    @Override
    public void configureParameters() {
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        if (params.getPreviewSize() == null) {
            return;
        }
        try {
            camera.setDisplayOrientation(getOrientation());
            // getRearSize returns the stored rear width and getRearWidth the stored rear height,
            // so both sides are set as width by height.
            int width = isFrontCamera() ? getFrontWidth() : getRearSize();
            int height = isFrontCamera() ? getFrontHeight() : getRearWidth();
            params.setPreviewSize(width, height);
            params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            selectFpsRange(params);
            params.setPreviewFpsRange(fpsMin, fpsMax);
            params.setRecordingHint(true);
            setFocusModeFor(params);

            // The format is read from the camera's current parameters, before params is applied.
            int previewFormat = camera.getParameters().getPreviewFormat();
            switch (previewFormat) {
                case ImageFormat.YV12:
                    setBufferMode(1);
                    break;
                default:
                    setBufferMode(0);
                    break;
            }
            // All parameter changes go in one setParameters call; any exception from here or the
            // steps above is printed and swallowed.
            camera.setParameters(params);

            Logger.d(TAG, String.format("Preview format id: %d", params.getPreviewFormat()));
            Logger.d(TAG, String.format("Camera parameters: %dx%d", width, height));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts the supported ranges by |min - 30000| + |max - 30000| and takes the lowest; for
     * example [15000, 30000] scores 15000, [24000, 30000] scores 6000 and [30000, 30000] scores 0,
     * so the last wins.
     */
    public void selectFpsRange(Camera.Parameters params) {
        List supportedFpsRange = params.getSupportedPreviewFpsRange();
        Collections.sort(supportedFpsRange, new Comparator() {
            public int compareFpsRange(int[] fps1, int[] fps2) {
                int score1 = Math.abs(fps1[0] - FPS_UNIT) + Math.abs(fps1[1] - FPS_UNIT);
                int score2 = Math.abs(fps2[0] - FPS_UNIT) + Math.abs(fps2[1] - FPS_UNIT);
                return score1 > score2 ? 1 : (score1 < score2 ? -1 : 0);
            }

            public int compare(Object first, Object second) {
                return compareFpsRange((int[]) first, (int[]) second);
            }
        });
        // Requires at least one supported range; ranges with equal scores keep their sort order.
        fpsMin = ((int[]) supportedFpsRange.get(0))[0];
        fpsMax = ((int[]) supportedFpsRange.get(0))[1];
    }

    private void setFocusModeFor(Camera.Parameters params) {
        // On SDK above 8 the first supported mode wins: continuous-picture for the listed models,
        // then continuous-video, auto, fixed; if none is listed, the focus mode is left unchanged.
        if (Build.VERSION.SDK_INT > 8) {
            List supportedFocusModes = params.getSupportedFocusModes();
            if (supportedFocusModes != null) {
                Logger.i(TAG, Build.MODEL);
                if ((Build.MODEL.startsWith("GT-I950") || Build.MODEL.endsWith("SCH-I959")
                        || Build.MODEL.endsWith("MEIZU MX3"))
                        && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                }
            }
        } else {
            List supportedFlashModes = params.getSupportedFlashModes();
            if (supportedFlashModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else if (supportedFlashModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            }
        }
    }

    @Override
    public void releaseCamera() {
        if (camera != null) {
            synchronized (lock) {
                try {
                    Logger.d(TAG, "releasing mCamera");
                    camera.stopPreview();
                    // The callback is cleared before release, and camera is set to null so later
                    // calls skip it; if a step throws, the error is logged and camera keeps its
                    // reference.
                    camera.setPreviewCallbackWithBuffer(null);
                    camera.release();
                    camera = null;
                    Logger.d(TAG, "done releasing mCamera");
                } catch (Exception e) {
                    Logger.e(TAG, "Failed to release mCamera, error msg: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public boolean init(Context context) {
        // A stored width or height of 0 means unknown and triggers a search; the method returns
        // false if a needed side yields no size.
        Preferences preferences = Preferences.getInstance(context);
        frontWidth = preferences.getInt("camera_front_width", 0);
        frontHeight = preferences.getInt("camera_front_height", 0);
        rearWidth = preferences.getInt("camera_rare_width", 0);
        rearSize = preferences.getInt("camera_rare_height", 0);
        // parseSizes builds Size objects only while a camera is open, otherwise the list stays
        // empty and is refilled from the camera below.
        frontSizes = parseSizes(preferences.getString("camera_front_resolutions"));
        rearSizes = parseSizes(preferences.getString("camera_rare_resolutions"));

        Camera.Size bestSize = null;

        // The front side is searched only when the device has a front camera; the rear side is
        // searched whenever its size is unknown.
        if (hasFrontCamera() && (frontWidth == 0 || frontHeight == 0)) {
            bestSize = findBestPreviewSize(true);
            if (bestSize == null) {
                return false;
            }
            frontHeight = bestSize.height;
            frontWidth = bestSize.width;
            if (preferences != null) {
                preferences.putInt("camera_front_width", bestSize.width);
                preferences.putInt("camera_front_height", bestSize.height);
            }
        }
        if (rearWidth == 0 || rearSize == 0) {
            bestSize = findBestPreviewSize(false);
            if (bestSize == null) {
                return false;
            }
            rearSize = bestSize.height;
            rearWidth = bestSize.width;
            if (preferences != null) {
                preferences.putInt("camera_rare_width", bestSize.width);
                preferences.putInt("camera_rare_height", bestSize.height);
            }
        }

        // Listing sizes may open a camera, which stays open afterwards.
        if (frontSizes.isEmpty()) {
            frontSizes = getPreviewSizes(true);
        }
        if (rearSizes.isEmpty()) {
            rearSizes = getPreviewSizes(false);
        }

        if (!frontSizes.isEmpty()) {
            preferences.putString("camera_front_resolutions", serializeSizes(frontSizes));
        }
        if (!rearSizes.isEmpty()) {
            preferences.putString("camera_rare_resolutions", serializeSizes(rearSizes));
        }
        // Multiplication binds before the shift, so 1280 x 720 gives 1280*720*3 >> 1 = 1,382,400
        // bytes.
        frameSize = rearWidth * rearSize * 3 >> 1;
        return true;
    }

    public Camera.Size findBestPreviewSize(boolean front) {
        // Returns null when the camera yields no sizes of at least 320 x 240.
        List sizes = getPreviewSizes(front);
        if (sizes.isEmpty()) {
            return null;
        }

        Camera.Size bestSize = null;
        final int minWidth = 320;
        final int maxWidth = 1280;
        // Target ratio of 16:9; with the 0.01 tolerance, 1280 x 720 (1.7778) passes and 640 x 480
        // (1.3333) does not.
        final float mRatio = 1.7778f;
        final float ratioDelta = 0.01f;

        for (Iterator it = sizes.iterator(); it.hasNext();) {
            Camera.Size s = (Camera.Size) it.next();
            float r = (float) s.width / s.height;
            if (Math.abs(r - mRatio) <= ratioDelta) {
                if (s.width >= minWidth && s.width <= maxWidth) {
                    if (bestSize == null) {
                        bestSize = s;
                    }
                    // The widest size within 320 to 1280 wins; among equal widths the first one
                    // listed is kept.
                    if (s.width > bestSize.width) {
                        bestSize = s;
                    }
                }
            }
        }

        // No 16:9 size fits, so any aspect ratio is accepted, using the same width limits and the
        // same choice of the widest.
        if (bestSize == null) {
            for (Iterator it = sizes.iterator(); it.hasNext();) {
                Camera.Size s = (Camera.Size) it.next();
                if (s.width >= minWidth && s.width <= maxWidth) {
                    if (bestSize == null) {
                        bestSize = s;
                    }
                    if (s.width > bestSize.width) {
                        bestSize = s;
                    }
                }
            }
        }
        return bestSize;
    }

    /**
     * Opens the camera if needed and keeps only sizes of at least 320x240. Returns an empty list
     * if the camera cannot be opened.
     * A camera open on the other side is closed for the listing and reopened after it.
     */
    protected List getPreviewSizes(boolean getFrontSize) {
        List list = new ArrayList();

        // The side in use is captured before releaseCamera, which sets camera to null.
        boolean inUse = frontCamera;
        if (null != camera && inUse != getFrontSize) {
            releaseCamera();
            // With camera now null, the recursive call opens the requested side and lists its
            // sizes.
            list = getPreviewSizes(getFrontSize);
            // This closes the camera that the recursive call opened, so the original side can be
            // reopened.
            releaseCamera();
            openCamera(inUse);
            return list;
        }
        if (null == openCamera(getFrontSize)) {
            return list;
        }

        if (null != camera) {
            synchronized (lock) {
                Camera.Parameters params = camera.getParameters();
                final int minWidth = 320;
                final int minHeight = 240;
                for (Iterator it = params.getSupportedPreviewSizes().iterator(); it.hasNext();) {
                    Camera.Size cs = (Camera.Size) it.next();
                    if (cs.width >= minWidth && cs.height >= minHeight) {
                        list.add(cs);
                    }
                }
            }
        }
        return list;
    }

    private String serializeSizes(List rates) {
        // Joins sizes as "WxH" separated by commas, for example "1280x720,640x480"; an empty list
        // gives an empty string.
        String ret = "";
        int i = 0;
        Camera.Size tmp;
        for (Iterator it = rates.iterator(); it.hasNext(); i++) {
            tmp = (Camera.Size) it.next();
            if (0 == i) {
                ret = tmp.width + "x" + tmp.height;
            } else {
                ret += "," + tmp.width + "x" + tmp.height;
            }
        }
        return ret;
    }

    private List parseSizes(String value) {
        // Expects the format that serializeSizes writes; each entry is split on "x" and parsed as
        // width then height.
        List list = new ArrayList();
        if (!value.isEmpty() && value.contains("x")) {
            String sizes[] = value.split(",");
            if (null != camera) {
                String s[];
                for (String size: sizes) {
                    s = size.split("x");
                    list.add(camera.new Size(Integer.parseInt(s[0]), Integer.parseInt(s[1])));
                }
            }
        }
        return list;
    }

    @Override
    public void setZoom(int value) {
        // Zoom and focus calls are forwarded to focusController.
        focusController.setZoom(value);
    }

    @Override
    public int getZoom() {
        return focusController.getZoom();
    }

    @Override
    public int getMaxZoom() {
        return focusController.getMaxZoom();
    }

    @Override
    public void onTouch(int x, int y, MotionEvent event) {
        focusController.onTouch(x, y, event);
    }

    @Override
    public int getFocusState() {
        return focusController.getFocusState();
    }

    @Override
    public List getFocusAreas() {
        return focusController.getFocusAreas();
    }

    @Override
    public void resetFocus() {
        focusController.resetFocus();
    }

    @Override
    public void setFocusListener(FocusListener focusListener) {
        focusController.setFocusListener(focusListener);
    }

    @Override
    public void setRearWidth(int rearWidth) {
        // The size setters only store values; they take effect at the next configureParameters.
        this.rearWidth = rearWidth;
    }

    @Override
    public void setRearHeight(int rearHeight) {
        this.rearSize = rearHeight;
    }

    @Override
    public void setFrontWidth(int frontWidth) {
        this.frontWidth = frontWidth;
    }

    @Override
    public void setFrontHeight(int frontHeight) {
        this.frontHeight = frontHeight;
    }

    @Override
    public int getRearWidth() {
        // Returns the stored rear height.
        return rearSize;
    }

    @Override
    public List getFrontSizes() {
        return frontSizes;
    }

    @Override
    public List getRearSizes() {
        return rearSizes;
    }

    @Override
    public int getRearSize() {
        // Returns the stored rear width.
        return rearWidth;
    }

    @Override
    public int getFrontHeight() {
        return frontHeight;
    }

    @Override
    public int getFrontWidth() {
        return frontWidth;
    }

    /**
     * No-op in this class.
     */
    @Override
    public void setAutoFocusEnabled(boolean isAutoFocusEnabled) {

    }

    @Override
    public void setPreviewDisplay(SurfaceHolder holder) {

    }

    @Override
    public void setPreviewTexture(SurfaceTexture texture) {
        // Nothing is attached while no camera is open; an IOException from the camera is printed
        // and not passed on.
        if (null != camera) {
            synchronized (lock) {
                try {
                    camera.setPreviewTexture(texture);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onTextureUpdated(SurfaceTexture texture) {

    }

    @Override
    public void onSurfaceUpdated(SurfaceHolder holder) {

    }

    @Override
    public void startPreview() {
        // Does nothing while no camera is open.
        if (camera != null) {
            synchronized (lock) {
                camera.startPreview();
            }
        }
    }

    @Override
    public void stopPreview() {
        if (camera != null) {
            synchronized (lock) {
                camera.stopPreview();
                // There is no texture before the first startCapture.
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                }
            }
        }
    }

    /**
     * Called on each new frame, from the texture's frame-available listener that startCapture
     * installs.
     */
    public interface FrameListener {
        void onFrameAvailable();
    }

    /**
     * Given null just before the texture is replaced, then the new texture once capture restarts.
     */
    public interface TextureListener {
        void onTextureAvailable(SurfaceTexture texture);
    }
}
