/*
 * Runs a small touch state machine on the rear camera. ACTION_DOWN stores a copy of the event and
 * schedules a long press; a move of more than 50 px or a second finger cancels that. An ACTION_UP
 * that no drag, long press or cancel has consumed calls focusAt. focusAt maps the touch into
 * camera area space, sets focus and metering areas, and starts autoFocus. The autofocus callback
 * moves focusState to focused or failed and posts a delayed reset through a handler, which also
 * delivers the long-press message. touchHandled, downX and downY are static, so every instance
 * shares them.
 */
package com.brivatix.sdk.live.base.camera;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.brivatix.sdk.core.util.Logger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns touches on the preview into focus and metering areas on the rear camera, and clamps zoom
 * requests. All camera access goes through the ICameraManager given to the constructor.
 */
class ManualZoomFocus {
    public static final String TAG = ManualZoomFocus.class.getSimpleName();

    /**
     * STATE_NONE makes onTouch ignore all touches; cancelAutoFocus leaves it unchanged and drops
     * every other state to STATE_IDLE.
     */
    private static final int STATE_NONE = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_FOCUSING = 1;
    private static final int STATE_FOCUSED = 2;
    private static final int STATE_FAILED = 3;

    private static final int MSG_RESET = 0;
    private static final int MSG_LONG_PRESS = 1;

    private static final int RESET_DELAY_MS = 2000;
    private static final int LONG_PRESS_DELAY_MS = 1500;
    private static final int SMOOTH_DELAY_MS = 300;

    private final Object lock = new Object();
    /**
     * Marks the current gesture as consumed by a drag or a cancel, so its ACTION_UP does not start
     * focusing.
     */
    private static boolean touchHandled = false;
    private int focusState = STATE_NONE;
    private List focusAreas;
    private List meteringAreas;
    private Matrix matrix;
    private ICameraManager cameraController;
    private UpdateFocusCallback focusListener;
    private FocusHandler handler;
    /**
     * Set when the long-press message fires; a later ACTION_UP is then ignored, and a touch during
     * that focus does not cancel it.
     */
    private boolean longPressed = false;
    private MotionEvent downEvent = null;
    private int touchX = 0;
    private int touchY = 0;
    /**
     * Time of the last ACTION_UP. An up within 1000 ms of the previous one is dropped, and the
     * time is updated even when dropped: ups at 5000, 5600 and 6400 ms drop the last two.
     */
    private long lastTapTime = 0;

    /**
     * Position of the last ACTION_DOWN, the baseline for the drag threshold.
     */
    private static float downX = 0.0f;
    private static float downY = 0.0f;

    private Camera.AutoFocusCallback autoFocusCallback =
            new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Only a focus this class started is acted on, so a callback arriving after a cancel
            // or reset is ignored.
            if (STATE_FOCUSING == focusState) {
                if (success) {
                    focusState = STATE_FOCUSED;
                } else {
                    focusState = STATE_FAILED;
                }
                if (null != focusListener) {
                    Logger.d("FocusDebug", "update focus ui in onAutoFocus, state: " + focusState);
                    focusListener.onFocusUpdated();
                }
                handler.sendEmptyMessageDelayed(MSG_RESET, RESET_DELAY_MS);
            }
        }
    };

    private static class FocusHandler extends Handler {
        /**
         * A soft reference, so a pending message does not strongly hold the controller; the
         * message is dropped once it has been collected.
         */
        private SoftReference ref;

        public FocusHandler(ManualZoomFocus controller) {
            ref = new SoftReference(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            final ManualZoomFocus controller = (ManualZoomFocus) ref.get();
            if (controller == null) return;

            if (msg.what == MSG_RESET) {
                controller.resetFocus();
            } else if (msg.what == MSG_LONG_PRESS) {
                // Long press: replay the stored down event as a tap release
                controller.downEvent.setAction(MotionEvent.ACTION_UP);
                // Set before focusAt so that the real ACTION_UP of this gesture is ignored.
                controller.longPressed = true;
                controller.resetFocus();
                controller.focusAt(controller.touchX, controller.touchY, controller.downEvent);
            }
        }
    }

    public ManualZoomFocus(ICameraManager cameraControl) {
        handler = new FocusHandler(this);
        cameraController = cameraControl;
        matrix = new Matrix();
    }

    public void setUpdateFocusCallback(UpdateFocusCallback listener) {
        focusListener = listener;
    }

    public int getFocusState() {
        return focusState;
    }

    public List getFocusAreas() {
        return focusAreas;
    }

    public void onTouch(int x, int y, MotionEvent event) {
        touchX = x;
        touchY = y;

        // A second pointer, as in a pinch, cancels the pending long press and is otherwise
        // ignored.
        if (event.getPointerCount() > 1) {
            handler.removeMessages(MSG_LONG_PRESS);
            return;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            long diffTime = lastTapTime;
            lastTapTime = System.currentTimeMillis();
            if (lastTapTime - diffTime < 1000) {
               return;
            }
        }

        if (focusState == STATE_NONE || !isFocusSupported()) {
            return;
        }

        // A touch while a tap focus is running cancels it and consumes the gesture.
        if (focusState == STATE_FOCUSING && !longPressed) {
            touchHandled = true;
            resetFocus();
            return;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchHandled = false;
                longPressed = false;
                downX = event.getX();
                downY = event.getY();
                // A copy is kept because the framework may recycle the event it passes in once
                // dispatch ends. The copy from the gesture before is recycled.
                if (downEvent != null) {
                    downEvent.recycle();
                }
                downEvent = MotionEvent.obtain(event);
                handler.sendEmptyMessageDelayed(MSG_LONG_PRESS, LONG_PRESS_DELAY_MS);
                return;

            case MotionEvent.ACTION_MOVE:
                float x2 = event.getX();
                float y2 = event.getY();
                final int dragThreshold = 50;
                // Either axis counts: a down at (100, 100) and a move to (160, 110) gives dx = 60,
                // which is over 50, so the gesture is treated as a drag.
                if ((Math.abs(x2 - downX) > dragThreshold || Math.abs(y2 - downY) > dragThreshold) && !touchHandled) {
                    touchHandled = true;
                    resetFocus();
                    handler.removeMessages(MSG_LONG_PRESS);
                }
                return;

            case MotionEvent.ACTION_UP:
                handler.removeMessages(MSG_LONG_PRESS);
                if (touchHandled || longPressed) {
                    return;
                }
                break;
        }
        // Reached by an unconsumed ACTION_UP and also by actions the switch does not list, such as
        // ACTION_CANCEL.
        focusAt(x, y, event);
    }

    public void resetFocus() {
    }

    /**
     * Stops a running autofocus and forgets its state, as when the preview pauses.
     */
    public void cancelAutoFocus() {
        // Both pending messages are removed so that a queued long press or reset does not fire
        // after the cancel.
        handler.removeMessages(MSG_LONG_PRESS);
        handler.removeMessages(MSG_RESET);
        if (null != cameraController.getCamera()) {
            synchronized (lock) {
                try {
                    cameraController.getCamera().cancelAutoFocus();
                } catch (RuntimeException e) {
                    Logger.e(TAG, "failed to cancel autofocus", e);
                }
            }
        }
        if (focusState != STATE_NONE) {
            focusState = STATE_IDLE;
        }
    }

    private void focusAt(int x, int y, MotionEvent event) {
        // Tap focus runs only on the rear camera; the front camera's focus is left alone.
        if (!cameraController.isUseFrontCamera()
                && null != cameraController.getCamera()) {
            synchronized (lock) {
                cameraController.getCamera().cancelAutoFocus();
                Camera.Parameters parameters = cameraController.getCamera().getParameters();
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                int touchX = Math.round(event.getX());
                int touchY = Math.round(event.getY());
                final float focusAreaSize = 1.0f;

                if (parameters.getMaxNumFocusAreas() > 0) {
                    if (null == focusAreas) {
                        focusAreas = new ArrayList();
                        // The area list and its Rect are created once and updated in place on
                        // later taps; 1000 is the highest area weight the camera accepts.
                        focusAreas.add(new Camera.Area(new Rect(), 1000));
                    }
                    // The x and y arguments become the box size, and the event's rounded position
                    // becomes its centre; the viewport is the controller's resolution.
                    computeFocusArea(x, y, focusAreaSize, touchX, touchY,
                            cameraController.getResolution().width, cameraController.getResolution().height,
                            ((Camera.Area) focusAreas.get(0)).rect);
                    parameters.setFocusAreas(focusAreas);
                }

                if (parameters.getMaxNumMeteringAreas() > 0) {
                    if (null == meteringAreas) {
                        meteringAreas = new ArrayList();
                        meteringAreas.add(new Camera.Area(new Rect(), 1000));
                    }
                    // The metering box is 20 px larger on each axis than the focus box, around the
                    // same centre.
                    int offset = 20;
                    computeFocusArea(x + offset, y + offset, focusAreaSize, touchX, touchY,
                            cameraController.getResolution().width, cameraController.getResolution().height,
                            ((Camera.Area) meteringAreas.get(0)).rect);
                    parameters.setMeteringAreas(meteringAreas);
                }

                try {
                    Logger.d("FocusDebug", "on touch, set focus");
                    cameraController.getCamera().setParameters(parameters);
                    cameraController.getCamera().autoFocus(autoFocusCallback);
                    // The state is set only after autoFocus has been accepted; if a call throws,
                    // the exception is printed and the state does not change.
                    focusState = STATE_FOCUSING;
                    if (null != focusListener) {
                        Logger.d("FocusDebug", "update focus ui in focusEvent, state: " + focusState);
                        focusListener.onFocusUpdated();
                    }
                    // Drops a reset still pending from an earlier focus so that it does not cut
                    // this one short.
                    handler.removeMessages(MSG_RESET);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void applyFocusAreas(List areas) {
        // Applies the given areas in one setParameters call; errors are logged.
        if (null != cameraController.getCamera()) {
            synchronized (lock) {
                try {
                    Camera.Parameters params = cameraController.getCamera().getParameters();
                    params.setFocusAreas(areas);
                    cameraController.getCamera().setParameters(params);
                } catch (RuntimeException e) {
                    Logger.e(TAG, e.getMessage());
                }
            }
        }
    }

    private boolean isFocusSupported() {
        if (null != cameraController.getCamera()) {
            synchronized (lock) {
                try {
                    List supportedFocusModes = cameraController.getCamera().
                            getParameters().getSupportedFocusModes();
                    // True when the camera lists at least one focus mode; failures to read the
                    // parameters count as false.
                    return supportedFocusModes != null && supportedFocusModes.size() > 0;
                } catch (Exception e) {
                    Logger.e(TAG, "failed to get cameraManager.getCamera() parameters");
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Builds a box of sizeU*areaMultiple by sizeV*areaMultiple centred on the focus point and
     * shifts it to stay inside the viewport. Example: size 100, focus 30, viewport 640 gives x 0
     * and x2 100, so the full width is kept. The box is then mapped from the viewport
     * onto the camera's area space.
     */
    private void computeFocusArea(
            int sizeU, int sizeV, final float areaMultiple,
            int focusU, int focusV, int viewportW, int viewportH, Rect out) {
        final int unitX = (int) ((float) sizeU * areaMultiple);
        final int unitY = (int) ((float) sizeV * areaMultiple);
        // Each start is clamped to [0, viewport - box] and each end to [box, viewport]; clamp
        // tests max first, so max wins when min exceeds it.
        final int x = clamp(focusU - (unitX / 2), 0, viewportW - unitX);
        final int x2 = clamp(focusU + (unitX / 2), unitX, viewportW);
        final int y = clamp(focusV - (unitY / 2), 0, viewportH - unitY);
        final int y2 = clamp(focusV + (unitY / 2), unitY, viewportH);

        RectF rect = new RectF(x, y, x2, y2);
        // The viewport's corners become (-1000, -1000) and (1000, 1000).
        matrix.setScale(2000f / viewportW, 2000f / viewportH);
        matrix.postTranslate(-1000f, -1000f);
        // For example, a 640 x 480 viewport scales x by 3.125, so a box from 0 to 100 becomes 0 to
        // 312.5 and then -1000 to -687.5, which rounds to -687.
        matrix.mapRect(rect);
        toRect(rect, out);

        // Camera area coordinates are limited to [-1000, 1000]
        if (out.left < -1000) {
            out.left = -1000;
        }
        if (out.left > 1000) {
            out.left = 1000;
        }
        if (out.right < -1000) {
            out.right = -1000;
        }
        if (out.right > 1000) {
            out.right = 1000;
        }
        if (out.top < -1000) {
            out.top = -1000;
        }
        if (out.top > 1000) {
            out.top = 1000;
        }
        if (out.bottom < -1000) {
            out.bottom = -1000;
        }
        if (out.bottom > 1000) {
            out.bottom = 1000;
        }
    }

    private int clamp(int num, int min, int max) {
        return num > max ? max : (num < min ? min : num);
    }

    private void toRect(RectF rectf, Rect rect) {
        rect.left = Math.round(rectf.left);
        rect.top = Math.round(rectf.top);
        rect.right = Math.round(rectf.right);
        rect.bottom = Math.round(rectf.bottom);
    }

    public void zoomEvent(int value) {
        // Zoom is applied only on the rear camera, and only while one is open.
        if (null != cameraController.getCamera() && !cameraController.isUseFrontCamera()) {

            Camera.Parameters params = cameraController.getCamera().getParameters();

            int max = params.getMaxZoom();
            // Requests are clamped to [0, getMaxZoom()], for example 50 with a maximum of 30
            // becomes 30.
            if (value < 0) {
                value = 0;
            } else if (value > max) {
                value = max;
            }

            if (params.isZoomSupported()) {
                params.setZoom(value);
            }
            try {
                Logger.d(TAG, "on touch, zoom");
                cameraController.getCamera().setParameters(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int getCurrentZoom() {
        // Returns 0 when no camera is open or its parameters cannot be read.
        if (null == cameraController.getCamera()) {
            return 0;
        }

        try {
            return cameraController.getCamera().getParameters().getZoom();
        } catch (Exception e) {
            Logger.e(TAG, "Failed to get mCamera parameters", e);
        }

        return 0;
    }

    public int getMaxZoom() {
        // Returns 0 when no camera is open or its parameters cannot be read.
        if (null == cameraController.getCamera()) {
            return 0;
        }

        int maxZoom = 0;
        try {
            maxZoom = cameraController.getCamera().getParameters().getMaxZoom();
        } catch (Exception e) {
            Logger.e(TAG, "Failed to get mCamera parameters", e);
        }
        return maxZoom;
    }
}
