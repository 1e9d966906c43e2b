/*
 * Extends CameraManager for recording. Its parameters use the settable display orientation and
 * record whether the preview format is YV12. An optional preview callback is registered with five
 * preallocated frame buffers each time the camera is reopened or flipped. Callers return each
 * buffer through addCallbackBuffer after using a frame, since the camera delivers frames only into
 * queued buffers.
 */
package com.brivatix.sdk.live.base.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.brivatix.sdk.core.util.Logger;

import java.io.IOException;
import java.util.List;

public class CameraManagerRecorder extends CameraManager {

    private static final String TAG = CameraManagerRecorder.class.getSimpleName();

    /**
     * Kept so that reAcquireCamera and flipCamera can register it again after reopening; setting
     * it does not touch a camera that is already open.
     */
    private Camera.PreviewCallback previewCallback;


    @Override
    public void doStartPreview(SurfaceHolder surfaceHolder) {
        setPreviewDisplay(surfaceHolder);
        setCameraParameters();
        startCamera();
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        previewCallback = callback;
    }

    /**
     * Releases the camera and reopens it on the current side, then configures it. With a callback,
     * it applies the recorder's parameters and queues buffers; without one, it applies the base
     * parameters, which use a fixed 90-degree rotation and NV21. If opening fails, it returns with
     * no camera open.
     */
    public void reAcquireCamera(SurfaceHolder holder) throws IOException {
        releaseCamera();
        synchronized (mLock) {
            try {
                if (!mIsUseFrontCamera) {
                    mCamera = Camera.open();
                } else {
                    mCamera = Camera.open(mFrontCameraId);
                }
            } catch (Exception e) {
                Logger.e(TAG, "failed to open mCamera");
                return;
            }
        }

        if (null != previewCallback) {
            setCameraParameters();
            setPreviewCallbackWithBuffer(previewCallback);
        } else {
            super.setCameraParameters();
        }
        synchronized (mLock) {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        }
    }

    @Override
    public List<Camera.Size> getResolutions(boolean useFrontCamera) {
        return super.getResolutions(useFrontCamera);
    }


    @Override
    public void setCameraParameters() {
        if (mCamera == null) {
            return;
        }

        Camera.Parameters params = mCamera.getParameters();
        if (params.getPreviewSize() == null) {
            return;
        }
        try {
            mCamera.setDisplayOrientation(getDisplayOrientation());

            int width = isUseFrontCamera() ? getFrontImageWidth() : getRareImageWidth();
            int height = isUseFrontCamera() ? getFrontImageHeight() : getRareImageHeight();
            params.setPreviewSize(width, height);
            params.setRecordingHint(true);  // hint that it's for video recording
            setFocusMode(params);

            // The format is read from the camera before params is applied, so pixFmt reflects the
            // format already in effect: 1 for YV12, 0 otherwise.
            switch (mCamera.getParameters().getPreviewFormat()) {
                case ImageFormat.YV12:
                    setPixFmt(1);
                    break;
                default:
                    setPixFmt(0);
                    break;
            }

            mCamera.setParameters(params);

            Logger.d(TAG, String.format("Preview format id: %d", params.getPreviewFormat()));
            Logger.d(TAG, String.format("Camera parameters: %dx%d", width, height));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void flipCamera(SurfaceHolder surfaceHolder) throws IOException {
        if (isHaveFrontCamera()) {
            releaseCamera();
            if (mIsUseFrontCamera) {
                mCamera = Camera.open(mFrontCameraId);
            } else {
                mCamera = Camera.open();
            }
            setCameraParameters();
            if (previewCallback != null) {
                // Buffers are queued before the display is attached and the preview starts, so the
                // first frames have a buffer to land in.
                setPreviewCallbackWithBuffer(previewCallback);
            }
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
        }
    }

    public void setPreviewCallbackWithBuffer(Camera.PreviewCallback previewCallback) {
        if (mCamera == null) {
            return;
        }
        synchronized (mLock) {
            if (previewCallback != null) {
                Camera.Parameters params = mCamera.getParameters();
                // Computes one frame's bytes from the current preview size and the bits per pixel
                // of its format. For example, 1280x720 in NV21 at 12 bits gives 1280*720*12/8 =
                // 1382400 bytes.
                int BufSize = params.getPreviewSize().width *
                       params.getPreviewSize().height *
                       ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8;

                // Queues five buffers so frames can keep arriving while earlier ones are
                // processed. A null callback only unregisters and allocates nothing.
                int Num = 5;
                for (int i = 0; i < Num; i++) {
                    mCamera.addCallbackBuffer(new byte[BufSize]);
                }
                mCamera.setPreviewCallbackWithBuffer(previewCallback);
            } else {
                mCamera.setPreviewCallbackWithBuffer(null);
            }
        }
    }

    /**
     * Returns a used buffer to the queue. The call is ignored when no camera is open, so buffers
     * handed back after release are dropped.
     */
    public void addCallbackBuffer(byte[] callbackBuffer) {
        synchronized (mLock) {
            if (mCamera != null) {
                mCamera.addCallbackBuffer(callbackBuffer);
            }
        }
    }

}
