/*
 * Extends CameraManager so preview frames reach a Camera.PreviewCallback through reusable byte
 * buffers. restartWithHolder and restartPreview reopen the device for the current facing and
 * configure it. When a callback is stored, they queue buffers and register it, then start the
 * preview on a SurfaceHolder. Its configureParameters keeps the device's own preview format and
 * records through setRotation whether that format is YV12.
 */
package com.brivatix.sdk.live.base.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.view.SurfaceHolder;

import com.brivatix.sdk.core.util.Logger;

import java.io.IOException;
import java.util.List;

/**
 * 加载相机设备，自动获取最佳适应大小预览尺寸，无硬件编码情况可以抛出数据进行处理
 *
 */
public class PreviewCallbackCameraManager extends CameraManager {
    private static final String TAG2 = PreviewCallbackCameraManager.class.getSimpleName();

    private Camera.PreviewCallback previewCallback;


    @Override
    public void startPreviewOnHolder(SurfaceHolder surfaceHolder) {
        setPreviewDisplay(surfaceHolder);
        configureParameters();
        startPreview();
    }

    /**
     * Only stored; it takes effect on the next restartWithHolder or restartPreview, which attach
     * it together with buffers.
     */
    public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
    }

    /**
     * Always closes the current device first; if reopening fails the error is logged and camera
     * stays null, so nothing is configured or started.
     */
    public void restartWithHolder(SurfaceHolder surfaceHolder) throws IOException {
        releaseCamera();

        synchronized (lock) {
            try {
                if (!frontCamera) {
                    camera = Camera.open();
                } else {
                    camera = Camera.open(frontCameraId);
                }
            } catch (Exception e) {
                Logger.e(TAG2, "failed to open mCamera");
                return;
            }
        }

        // With a callback, the device's preview format is kept and the buffers are sized from it;
        // without one, the base version sets NV21 and a fixed 90-degree orientation.
        if (null != previewCallback) {
            configureParameters();
            attachPreviewCallback(previewCallback);
        } else {
            super.configureParameters();
        }

        synchronized (lock) {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        }
    }

    @Override
    public List listSupportedSizes(boolean isFront) {
        List<Camera.Size> sizes = super.listSupportedSizes(isFront);
        return sizes;
    }

    @Override
    public void configureParameters() {
        if (camera == null) return;

        final Parameters params = camera.getParameters();
        if (params.getPreviewSize() == null) return;

        try {
            // Orientation comes from the overridable getter, which starts at 90; width and height
            // are the stored size for the current facing.
            camera.setDisplayOrientation(getDisplayOrientation());
            final int width = isFrontCamera() ? getFrontWidth() : getRearWidth();
            final int height = isFrontCamera() ? getFrontHeight() : getRearHeight();
            params.setPreviewSize(width, height);
            params.setRecordingHint(true);

            applyFocusMode(params);

            // YV12 预览格式时需要旋转
            switch (camera.getParameters().getPreviewFormat()) {
                // Rotation 1 marks a YV12 preview format and 0 any other; the format is read from
                // the device, and params never changes it.
                case ImageFormat.YV12:
                    setRotation(1);
                    break;
                default:
                    setRotation(0);
                    break;
            }

            // All settings reach the device in this one call; if it throws, the exception is only
            // printed and none of them apply.
            camera.setParameters(params);

            String info = String.format("Preview format id: %d", params.getPreviewFormat());
            Logger.d(TAG2, info);
            info = String.format("Camera parameters: %dx%d", width, height);
            Logger.d(TAG2, info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a front camera. Camera.open exceptions are not caught here, so they
     * reach the caller, such as switchCamera's catch. The preview always goes to the holder, never
     * to a texture.
     */
    @Override
    protected void restartPreview(SurfaceHolder holder) throws IOException {
        if (hasFrontCamera()) {
            releaseCamera();
            if (frontCamera) {
                camera = Camera.open(frontCameraId);
            } else {
                camera = Camera.open();
            }
            configureParameters();
            if (null != previewCallback) {
                attachPreviewCallback(previewCallback);
            }

            camera.setPreviewDisplay(holder);
            camera.startPreview();
        }
    }


    public void attachPreviewCallback(Camera.PreviewCallback previewCallback) {
        if (camera == null) {
            return;
        }

        synchronized (lock) {
            if (previewCallback != null) {
                Camera.Parameters parameters = camera.getParameters();
                // Bytes per frame = width × height × bits per pixel / 8; e.g. 1280x720 NV21 at 12
                // bits per pixel gives 1,382,400 bytes.
                int bufferSize = parameters.getPreviewSize().width * parameters.getPreviewSize().height *
                        ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8;

                // Five buffers are queued; each delivered frame uses one, and frames arrive only
                // while a queued buffer is free, so consumers hand buffers back through
                // addCallbackBuffer.
                for (int i = 0; i < 5; ++i) {
                    camera.addCallbackBuffer(new byte[bufferSize]);
                }

                camera.setPreviewCallbackWithBuffer(previewCallback);
            } else {
                camera.setPreviewCallbackWithBuffer(null);
            }
        }
    }

    public void addCallbackBuffer(byte[] buffer) {
        if (camera != null) {
            synchronized (lock) {
                camera.addCallbackBuffer(buffer);
            }
        }
    }
}
