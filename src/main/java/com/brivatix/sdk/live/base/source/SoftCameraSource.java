/*
 * Feeds camera preview frames into a video encoder along one of two paths, chosen by the manager
 * passed to setCameraManager. With CameraManagerRecorder, previewCallback timestamps each frame
 * and thins it to a target rate derived from queue depth and a set frame duration. It copies the
 * frames it keeps into pooled packets on a bounded queue, which FramesConsumerWorker drains into
 * the encoder. With TextureCameraManager, queueVideo converts each frame into a ring of five
 * slots, and VideoFilterHandler, on its own HandlerThread, runs an optional soft filter under
 * lockVideoFilter, draws to the preview render and encodes. syncOp guards the slot ring and
 * handler, and syncPreview guards the render; setCameraManager comes before createPreview and
 * start, and start comes before startConsumeThread.
 */
package com.brivatix.sdk.live.base.source;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.OnPreviewFrameListener;
import com.brivatix.sdk.live.base.camera.CameraManagerRecorder;
import com.brivatix.sdk.live.base.camera.ICameraManager;
import com.brivatix.sdk.live.base.camera.TextureCameraManager;
import com.brivatix.sdk.live.base.encoder.VideoEncoder;
import com.brivatix.sdk.live.base.encoder.VideoHardEncoder;
import com.brivatix.sdk.live.base.filter.softvideofilter.BaseSoftVideoFilter;
import com.brivatix.sdk.live.base.render.GLESRender;
import com.brivatix.sdk.live.base.render.IRender;
import com.brivatix.sdk.live.base.streamer.FfmpegNdk;
import com.brivatix.sdk.live.base.streamer.StreamerCallback;
import com.brivatix.sdk.live.base.util.EVFrameRateMeter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SoftCameraSource implements ICameraSource {

    private static final String TAG = SoftCameraSource.class.getSimpleName();

    /**
     * Set by setCameraManager; if both managers have been set, start and stop take this recorder
     * path and skip the texture one.
     */
    private CameraManagerRecorder cameraManager = null;
    private TextureCameraManager textureCameraManager = null;
    private Context context = null;
    /**
     * When true, start and stop skip all camera work, queueVideo returns at once and
     * previewCallback only hands buffers back.
     */
    private boolean isAudioOnlyMode = false;

    /**
     * Written through setAudioIsRunning and read on the preview callback and in queueVideo without
     * a lock, hence volatile.
     */
    private volatile boolean audioIsRunning = false;
    /**
     * Packets cycle between the two queues: previewCallback takes a free packet, fills it and
     * offers it here, and FramesConsumerWorker encodes it and offers it back to freeFrameQueue.
     */
    private BlockingQueue<DataPacket> previewFramesQueue = null;     // raw data packets from camera
    private BlockingQueue<DataPacket> freeFrameQueue = null;          // empty data packets

    /**
     * Wall-clock milliseconds taken in start; framePTS and the filter thread's timestamps are
     * measured from it.
     */
    private long startRecordPTS = 0;            // PTS when start recording
    private long lastPreviewPTS = 0;
    private long framePTS = 0;                  // PTS in last camera captured frame
    /**
     * Counts packets accepted into previewFramesQueue; updateAvgFrameRate divides it by elapsed
     * seconds.
     */
    private long pushedFrames = 0;
    /**
     * Incremented for every non-null frame outside audio-only mode, rejected ones included, and
     * used as the index in isFrameReject's modulo patterns.
     */
    private long cameraFrameCount = 0;
    /**
     * Set by doTakePicture and cleared by previewCallback once the next frame that passes thinning
     * has been turned into a JPEG.
     */
    private AtomicBoolean isTakePicture = new AtomicBoolean(false);
    private StreamerCallback streamerCallback = null;
    private OnPreviewFrameListener previewFrameListener;
    private int avgFrameRate = 15;

    /**
     * Set by setCameraManager and cleared only after setCameraParameters succeeds in start, so a
     * failed start retries on the next call.
     */
    private boolean cameraIsDirty;              // camera parameters still have to be applied
    /**
     * Stays 30 until previewCallback has two seconds of arrival times; the texture path never
     * updates it.
     */
    private int cameraAvgFps = 30;
    /**
     * The first preview frame's wall time; isFrameReject keeps every frame for 2000 ms after it,
     * and stop does not reset it.
     */
    private boolean firstFrame = false;
    private long firstFramePTS = 0;
    private VideoEncoder videoEncoder = null;

    /**
     * Sliding window of frame arrival times in milliseconds, trimmed each time it spans two
     * seconds.
     */
    private List<Long> timeCounter = new ArrayList<>();

    /**
     * Loop flag for FramesConsumerWorker, volatile so the worker sees stop's write.
     */
    private volatile boolean runFramesConsumer = false;
    private Thread framesConsumeThread;

    /**
     * lastDuration keeps the previous differing value of videoFrameDuration, and getEncodeFps uses
     * both for hysteresis.
     */
    private int videoFrameDuration = 0;
    private int lastDuration = 0;

    /*****filter switch start*****/
    private IRender mPreviewRender;
    /**
     * syncPreview guards mPreviewRender and the surface and visual sizes; syncOp guards the slot
     * ring, its index and the handler references.
     */
    private final Object syncPreview = new Object();
    private final Object syncOp = new Object();
    /**
     * Each slot is free while isReadyToFill is true; queueVideo clears it on fill and the filter
     * thread sets it again once done with the frame.
     */
    private EVVideoBuff[] orignVideoBuffs;
    /**
     * Slot filled last; the next fill goes to the following index modulo five.
     */
    private int lastVideoQueueBuffIndex;
    /**
     * Scratch copies used on the filtered path: the slot is copied into the first and the filter
     * writes into the second.
     */
    private EVVideoBuff orignNV21VideoBuff;
    private EVVideoBuff filteredNV21VideoBuff;
    /**
     * Guards videoFilter and its onInit, onFrame and onDestroy calls; the filter thread waits at
     * most 3 ms for it.
     */
    private Lock lockVideoFilter = null;
    private BaseSoftVideoFilter videoFilter = null;
    private VideoFilterHandler videoFilterHandler;
    private HandlerThread videoFilterHandlerThread;

    /**
     * Kept so resetParameters can rebuild the render at a new size after a camera switch.
     */
    private SurfaceTexture surfaceText;

    /**
     * Camera image size of the side in use; the render and filter get it swapped, height first.
     */
    private int previewWidth;
    private int previewHeight;
    private int visualWidth;
    private int visualHeight;

    /**
     * queueVideo copies the frame into a slot before the buffer goes back to the camera, so the
     * camera may overwrite it right after.
     */
    private Camera.PreviewCallback textureCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            queueVideo(data);
            camera.addCallbackBuffer(data);
        }
    };

    /**
     * Told with null when TextureCameraManager has switched cameras and before the new one
     * starts: the slots, the copies, the render and a kept filter take the size of the side now
     * in use, and frames queued at the old size are dropped. The resize runs on the filter thread
     * between two frames, so the frame in hand ends with the buffers it began with, and the
     * switching thread waits for it, so the new camera's frames find the new sizes.
     */
    private TextureCameraManager.OnUpdateCamTextureCallback updateCamTextureCallback =
            new TextureCameraManager.OnUpdateCamTextureCallback() {
        @Override
        public void onUpdate(SurfaceTexture texture) {
            if (texture != null) {
                return;
            }
            // A FutureTask lets the switching thread wait for completion whichever thread ends up
            // running it.
            FutureTask<Void> resize = new FutureTask<>(new Runnable() {
                @Override
                public void run() {
                    lockVideoFilter.lock();
                    synchronized (syncOp) {
                        resetParameters();
                    }
                    if (videoFilter != null) {
                        // Height is passed first to match the swapped dimensions acceptVideo
                        // writes into the slots.
                        videoFilter.onInit(previewHeight, previewWidth);
                    }
                    lockVideoFilter.unlock();
                }
            }, null);
            boolean posted = false;
            synchronized (syncOp) {
                if (null != videoFilterHandler) {
                    // Done under syncOp together with the post, so pending frame messages for
                    // old-size slots are dropped and the resize is queued with no queueVideo
                    // message in between.
                    videoFilterHandler.removeCallbacksAndMessages(null);
                    posted = videoFilterHandler.post(resize);
                }
            }
            // With no filter thread (before start or after stop) the resize runs here, and the get
            // below returns at once.
            if (!posted) {
                resize.run();
            }
            try {
                // bounded, so a filter thread that a stop() ends meanwhile does not hold the switch
                resize.get(1, TimeUnit.SECONDS);
            } catch (Exception e) {
                Logger.e(TAG, "failed to resize for the other camera", e);
            }
        }
    };

    /**
     * Runs for each texture-path frame under syncOp, so resetParameters and stop cannot swap the
     * slots or handler while a slot is being filled.
     */
    public void queueVideo(byte[] rawVideoFrame) {
        synchronized (syncOp) {
            if (isAudioOnlyMode) {
                return;
            }
            // Video frames are ignored until audio runs, so video timestamps never start ahead of
            // audio, and while no filter thread runs.
            if (false == audioIsRunning || null == videoFilterHandler) {
                return;
            }
            // Example: after slot 4 the target wraps to (4 + 1) % 5 = 0.
            int targetIndex = (lastVideoQueueBuffIndex + 1) % orignVideoBuffs.length;
            // If the filter thread still holds that slot, the new frame is dropped rather than
            // overwriting one in use, so at most five frames wait at a time.
            if (orignVideoBuffs[targetIndex].isReadyToFill) {
                acceptVideo(rawVideoFrame, orignVideoBuffs[targetIndex].buff);
                orignVideoBuffs[targetIndex].isReadyToFill = false;
                // The side is stored per slot because the frame may be drawn and encoded after the
                // camera has switched.
                orignVideoBuffs[targetIndex].isFacing = textureCameraManager.isUseFrontCamera();
                lastVideoQueueBuffIndex = targetIndex;
                // arg1 carries the slot index to handleMessage.
                videoFilterHandler.sendMessage(videoFilterHandler.obtainMessage(VideoFilterHandler.WHAT_INCOMING_BUFF, targetIndex, 0));
            } else {
                Logger.d(TAG, "queueVideo,abandon,targetIndex" + targetIndex);
            }
        }
    }

    /**
     * Reallocates the slots and copies for the side now in use; the resize task calls it under
     * syncOp.
     */
    private void resetParameters() {
        if (textureCameraManager != null) {
            previewWidth = textureCameraManager.isUseFrontCamera() ? textureCameraManager.getFrontImageWidth() : textureCameraManager.getRareImageWidth();
            previewHeight = textureCameraManager.isUseFrontCamera() ? textureCameraManager.getFrontImageHeight() : textureCameraManager.getRareImageHeight();
            // Planar 4:2:0 size, a full luma plane plus half as much chroma: 1280x720 gives 921600
            // * 3 >> 1 = 1382400 bytes.
            int yuvBuffSize = previewWidth * previewHeight * 3 >> 1;
            orignVideoBuffs = null;
            orignNV21VideoBuff = null;
            filteredNV21VideoBuff = null;
            // NV21 when getPixFmt equals CAMERA_FACING_BACK, YV12 otherwise, the same test
            // setCameraManager and createPreview use.
            int colorFormat = textureCameraManager.getPixFmt() == Camera.CameraInfo.CAMERA_FACING_BACK
                    ? ImageFormat.NV21 : ImageFormat.YV12;
            orignVideoBuffs = new EVVideoBuff[5];
            for (int i = 0; i < 5; i++) {
                orignVideoBuffs[i] = new EVVideoBuff(colorFormat, yuvBuffSize);
            }
            orignNV21VideoBuff = new EVVideoBuff(colorFormat, yuvBuffSize);
            filteredNV21VideoBuff = new EVVideoBuff(colorFormat, yuvBuffSize);
            // The render is rebuilt only when createPreview has supplied a surface, with height
            // and width swapped as in createPreview.
            if (null != surfaceText) {
                synchronized (syncPreview) {
                    if (mPreviewRender != null) {
                        mPreviewRender.destroy();
                        mPreviewRender = null;
                    }
                    mPreviewRender = new GLESRender();
                    mPreviewRender.create(surfaceText, colorFormat, previewHeight, previewWidth, visualWidth, visualHeight);
                }
            }
        }
    }

    /**
     * picheight holds the camera's image width and picwidth its height; FfmpegNdk.NV21ToI420Rotate
     * gets them in that order, with 270 for the front camera and 90 for the rear, and writes into
     * dst.
     */
    private void acceptVideo(byte[] src, byte[] dst) {
        int orientation = textureCameraManager.isUseFrontCamera() ? 270 : 90;
        int picheight = textureCameraManager.isUseFrontCamera() ? textureCameraManager.getFrontImageWidth() : textureCameraManager.getRareImageWidth();
        int picwidth = textureCameraManager.isUseFrontCamera() ? textureCameraManager.getFrontImageHeight() : textureCameraManager.getRareImageHeight();
        FfmpegNdk.NV21ToI420Rotate(src, dst, picheight, picwidth, orientation);
    }

    @Override
    public void createPreview(SurfaceTexture surfaceText, int visualWidth, int visualHeight) {
        synchronized (syncPreview) {
            if (null == textureCameraManager) {
                return;
            }
            this.surfaceText = surfaceText;
            this.visualWidth = visualWidth;
            this.visualHeight = visualHeight;
            mPreviewRender = new GLESRender();
            int width = textureCameraManager.isUseFrontCamera() ? textureCameraManager.getFrontImageWidth() : textureCameraManager.getRareImageWidth();
            int height = textureCameraManager.isUseFrontCamera() ? textureCameraManager.getFrontImageHeight() : textureCameraManager.getRareImageHeight();
            int pixFmt = textureCameraManager.getPixFmt() == Camera.CameraInfo.CAMERA_FACING_BACK
                    ? ImageFormat.NV21 : ImageFormat.YV12;
            // The logged pixel width is the camera height and vice versa, matching the swapped
            // order given to create.
            Logger.w(TAG, "filterdebug, create render: pixel width: " + height +
                    ", pixel height:" + width + ", visual width: " + visualWidth + ", visual height: " + visualHeight);
            mPreviewRender.create(surfaceText, pixFmt, height, width, visualWidth, visualHeight);
        }
    }

    @Override
    public void updatePreview(int visualWidth, int visualHeight) {
        synchronized (syncPreview) {
            this.visualWidth = visualWidth;
            this.visualHeight = visualHeight;
            if (mPreviewRender == null) {
                throw new RuntimeException("updatePreview without createPreview");
            }
            mPreviewRender.update(visualWidth, visualHeight);
        }
    }

    @Override
    public void destroyPreview() {
        synchronized (syncPreview) {
            if (mPreviewRender == null) {
                throw new RuntimeException("destroyPreview without createPreview");
            }
            mPreviewRender.destroy();
            mPreviewRender = null;
        }
    }
    /*****filter switch end*****/

    private class FramesConsumerWorker implements Runnable {
        @Override
        public void run() {
            // raise the priority of this thread
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            while (SoftCameraSource.this.runFramesConsumer) {
                DataPacket data = previewFramesQueue.poll();
                if (data == null) {
                    continue;
                }
                try {
                    videoEncoder.addVideoFrame(data.frameData, data.pts, data.useFrontCamera, true, false);
                    freeFrameQueue.offer(data);
                } catch (InterruptedException ex) {
                    Logger.e(TAG, "Error in encoding frame! ", ex);
                }
            }
        }
    }

    /**
     * Handles frame messages on videoFilterHandlerThread's looper one at a time, in the order
     * queueVideo sent them.
     */
    private class VideoFilterHandler extends Handler {
        public static final int WHAT_INCOMING_BUFF = 1;
        /**
         * If setVideoFilter or acquireVideoFilter holds the lock longer than this, the frame goes
         * out unfiltered rather than stalling the thread.
         */
        public static final int FILTER_LOCK_TOLERATION = 3;// ms

        private int sequenceNum = 0;
        private EVFrameRateMeter drawFrameRateMeter = new EVFrameRateMeter();

        VideoFilterHandler(Looper looper) {
            super(looper);
        }

        public float getDrawFrameRate() {
            return drawFrameRateMeter.getFps();
        }


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_INCOMING_BUFF:
                    sequenceNum++;
                    // Milliseconds since start, multiplied by 1000 before reaching the encoder: a
                    // frame 2.5 s in goes out as 2500000.
                    long nowTimeMs = System.currentTimeMillis() - startRecordPTS;
                    int targetIndex = msg.arg1;
                    // True only when the lock is held and a filter is set; otherwise nothing is
                    // held.
                    boolean isFilterLocked = lockVideoFilter();
                    if (isFilterLocked) {
                        if (orignVideoBuffs[targetIndex].colorFormat == ImageFormat.NV21) {
                            System.arraycopy(orignVideoBuffs[targetIndex].buff, 0, orignNV21VideoBuff.buff, 0, orignNV21VideoBuff.buff.length);
                        } else if (orignVideoBuffs[targetIndex].colorFormat == ImageFormat.YV12) {
                            // Copied as it is, as the unfiltered path below hands the slot on.
                            System.arraycopy(orignVideoBuffs[targetIndex].buff, 0, orignNV21VideoBuff.buff, 0, orignNV21VideoBuff.buff.length);
                        }
                        // The slot is released right after the copy and before onFrame, so the
                        // camera can refill it while the filter runs.
                        orignVideoBuffs[targetIndex].isReadyToFill = true;
                        // onFrame's result says whether it wrote into the filtered buffer; if not,
                        // the unfiltered copy is drawn and encoded.
                        boolean modified = videoFilter.onFrame(orignNV21VideoBuff.buff, filteredNV21VideoBuff.buff, nowTimeMs, sequenceNum);
                        // Unlocked before drawing and encoding, so setVideoFilter waits only for
                        // onFrame.
                        unlockVideoFilter();
                        rendering(modified ? filteredNV21VideoBuff.buff : orignNV21VideoBuff.buff, orignVideoBuffs[targetIndex].isFacing);
                        // Frames are encoded only after start has set an encoder.
                        if (null != videoEncoder && null != textureCameraManager) {
                            try {
                                videoEncoder.addVideoFrame(
                                        modified ? filteredNV21VideoBuff.buff : orignNV21VideoBuff.buff,
                                        nowTimeMs * 1000,
                                        orignVideoBuffs[targetIndex].isFacing,
                                        false, true
                                );
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Without the filter the slot itself is drawn and encoded, so it is
                        // released only afterwards, and queueVideo skips it meanwhile.
                        rendering(orignVideoBuffs[targetIndex].buff, orignVideoBuffs[targetIndex].isFacing);
                        if (null != videoEncoder && null != textureCameraManager) {
                            try {
                                videoEncoder.addVideoFrame(
                                        orignVideoBuffs[targetIndex].buff,
                                        nowTimeMs * 1000,
                                        orignVideoBuffs[targetIndex].isFacing,
                                        false, true
                                );
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        orignVideoBuffs[targetIndex].isReadyToFill = true;
                    }
                    // Counts both paths; getDrawFrameRate reports this meter.
                    drawFrameRateMeter.count();
                    break;
            }
        }

        /**
         * Held under syncPreview so createPreview, destroyPreview and a resize cannot swap the
         * render mid-draw; it is a no-op with no render.
         */
        private void rendering(byte[] pixel, boolean isFacing) {
            synchronized (syncPreview) {
                if (mPreviewRender == null) {
                    return;
                }
                mPreviewRender.rendering(pixel, isFacing);
            }
        }

        private boolean lockVideoFilter() {
            try {
                boolean zeroLock = lockVideoFilter.tryLock(FILTER_LOCK_TOLERATION, TimeUnit.MILLISECONDS);
                if (!zeroLock) {
                    return false;
                } else {
                    if (null != videoFilter) {
                        return true;
                    } else {
                        // A free lock with no filter is released at once, so the caller's
                        // unfiltered path holds nothing.
                        lockVideoFilter.unlock();
                        return false;
                    }
                }
            } catch (InterruptedException e) {
                return false;
            }
        }

        private void unlockVideoFilter() {
            lockVideoFilter.unlock();
        }
    }

    /**
     * The free queue starts empty; previewCallback allocates packets on demand, and the capacities
     * of 20 and 21 bound the pool.
     */
    public SoftCameraSource(Context context) {
        this.context = context;
        previewFramesQueue = new LinkedBlockingDeque<>(20);
        freeFrameQueue = new LinkedBlockingQueue<>(21);

        lockVideoFilter = new ReentrantLock(false);
        videoFilter = null;
    }

    /**
     * Destroys the previous filter and sets the new one under the lock, so it waits for a frame in
     * onFrame; null removes the filter, and onInit runs only once a texture manager has set the
     * sizes.
     */
    public void setVideoFilter(BaseSoftVideoFilter baseSoftVideoFilter) {
        lockVideoFilter.lock();
        if (null != videoFilter) {
            videoFilter.onDestroy();
        }
        videoFilter = baseSoftVideoFilter;
        if (null != videoFilter && null != textureCameraManager) {
            videoFilter.onInit(previewHeight, previewWidth);
        }
        lockVideoFilter.unlock();
    }

    /**
     * Returns with the lock held; the same thread must call releaseVideoFilter, since a
     * ReentrantLock can be released only by its owner, and meanwhile frames go out unfiltered.
     */
    public BaseSoftVideoFilter acquireVideoFilter() {
        lockVideoFilter.lock();
        return videoFilter;
    }

    public void releaseVideoFilter() {
        lockVideoFilter.unlock();
    }

    /**
     * Measured only by previewCallback; the texture path leaves it at 30.
     */
    public int getCameraAvgFps() {
        return cameraAvgFps;
    }

    @Override
    public boolean start(VideoEncoder encoder) {
        if (!this.isAudioOnlyMode) {
            // start video thread
            if (this.cameraManager != null) {
                if (this.cameraManager.getCamera() == null) {
                    Logger.e(TAG, "camera was released, just return");
                    return false;
                }

                if (cameraIsDirty) {
                    Logger.d(TAG, "creez parametri camerei");
                    try {
                        cameraManager.setCameraParameters();
                        cameraIsDirty = false;
                    } catch (Exception e) {
                        return false;
                    }
                }

                try {
                    cameraManager.setPreviewCallbackWithBuffer(previewCallback);
                } catch (Exception e) {
                    return false;
                }

                this.runFramesConsumer = true;
                // The worker is created but not started; startConsumeThread starts it.
                this.framesConsumeThread = new Thread(new FramesConsumerWorker());
            } else if (null != textureCameraManager) {
                if (this.textureCameraManager.getCamera() == null) {
                    Logger.e(TAG, "camera was released, just return");
                    return false;
                }
                if (cameraIsDirty) {
                    Logger.d(TAG, "creez parametri camerei");
                    try {
                        textureCameraManager.setCameraParameters();
                        cameraIsDirty = false;
                    } catch (Exception e) {
                        return false;
                    }
                }
                // A new filter thread is created on each start, since stop quits and drops the
                // previous one.
                videoFilterHandlerThread = new HandlerThread("videoFilterHandlerThread");
                videoFilterHandlerThread.start();
                videoFilterHandler = new VideoFilterHandler(videoFilterHandlerThread.getLooper());
                // A kept filter that an earlier stop() destroyed is initialised again.
                lockVideoFilter.lock();
                if (videoFilter != null) {
                    videoFilter.onInit(previewHeight, previewWidth);
                }
                lockVideoFilter.unlock();
            }
        }
        // start to record PTS
        this.startRecordPTS = System.currentTimeMillis();
        this.videoEncoder = encoder;
        // Only a VideoHardEncoder is configured here.
        if (this.videoEncoder instanceof VideoHardEncoder) {
            ((VideoHardEncoder) this.videoEncoder).configureEncoder();
        }
        return true;
    }

    /**
     * Has a thread to start only after start took the recorder path.
     */
    public void startConsumeThread() {
        if (null != framesConsumeThread) {
            framesConsumeThread.start();
        }
    }

    @Override
    public float getDrawFrameRate() {
        synchronized (syncOp) {
            return null == videoFilterHandler ? 0.0f : videoFilterHandler.getDrawFrameRate();
        }
    }

    @Override
    public void stop() {
        if (!this.isAudioOnlyMode) {
            try {
                if (null != cameraManager) {
                    this.cameraManager.setPreviewCallbackWithBuffer(null);
                } else if (null != textureCameraManager) {
                    this.textureCameraManager.setPreviewCallbackWithBuffer(null);
                    for (int i = 0; i < 5; i++) {
                        // Without this the slots whose messages are removed below would stay
                        // marked filled.
                        orignVideoBuffs[i].isReadyToFill = true;
                    }
                    videoFilterHandler.removeCallbacksAndMessages(null);
                    videoFilterHandlerThread.quit();
                    try {
                        videoFilterHandlerThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Cleared under syncOp so queueVideo, which checks the handler under the same
                    // lock, stops posting.
                    synchronized (syncOp) {
                        videoFilterHandlerThread = null;
                        videoFilterHandler = null;
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "failed to setPreviewCallbackWithBuffer to null");
            }
            // The filter is destroyed but kept; the next start initialises it again.
            lockVideoFilter.lock();
            if (videoFilter != null) {
                videoFilter.onDestroy();
            }
            lockVideoFilter.unlock();
        }

        this.runFramesConsumer = false;
        if (this.framesConsumeThread != null && this.framesConsumeThread.isAlive()) {
            Logger.d(TAG, "stopRecording: joining framesConsumeThread");
            try {
                this.framesConsumeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.framesConsumeThread = null;
        }

        // Packets left in either queue are discarded; previewCallback allocates new ones later.
        this.previewFramesQueue.clear();
        this.freeFrameQueue.clear();
    }

    public int getVideoFrameDuration() {
        return videoFrameDuration;
    }

    /**
     * lastDuration changes only when the value changes: setting 4500 then 2500 leaves lastDuration
     * at 4500, so getEncodeFps picks 10 instead of 12.
     */
    public void setVideoFrameDuration(int videoFrameDuration) {
        if (this.videoFrameDuration != videoFrameDuration) {
            this.lastDuration = this.videoFrameDuration;
        }
        this.videoFrameDuration = videoFrameDuration;
    }

    @Override
    public void setCameraManager(ICameraManager manager) {
        if (manager instanceof CameraManagerRecorder) {
            this.cameraManager = (CameraManagerRecorder) manager;
            this.cameraManager.setPreviewCallback(previewCallback);
            this.cameraManager.initImageSize(this.context);
        } else if (manager instanceof TextureCameraManager) {
            this.textureCameraManager = (TextureCameraManager) manager;
            this.textureCameraManager.setPreviewCallback(textureCallback);
            this.textureCameraManager.setOnUpdateCamTextureCallback(updateCamTextureCallback);
            this.previewWidth = textureCameraManager.isUseFrontCamera() ? textureCameraManager.getFrontImageWidth() : textureCameraManager.getRareImageWidth();
            this.previewHeight = textureCameraManager.isUseFrontCamera() ? textureCameraManager.getFrontImageHeight() : textureCameraManager.getRareImageHeight();
            int YUVBuffSize = this.previewWidth * this.previewHeight * 3 >> 1;
            Logger.w(TAG, "filterdebug, init buffers, pixel width: " + this.previewWidth + ", pixel height:" + this.previewHeight);
            orignVideoBuffs = new EVVideoBuff[5];
            for (int i = 0; i < 5; i++) {
                orignVideoBuffs[i] = new EVVideoBuff(
                        textureCameraManager.getPixFmt() == Camera.CameraInfo.CAMERA_FACING_BACK ? ImageFormat.NV21 : ImageFormat.YV12,
                        YUVBuffSize
                );
            }
            orignNV21VideoBuff = new EVVideoBuff(
                    textureCameraManager.getPixFmt() == Camera.CameraInfo.CAMERA_FACING_BACK ? ImageFormat.NV21 : ImageFormat.YV12,
                    YUVBuffSize
            );
            filteredNV21VideoBuff =
                    new EVVideoBuff(textureCameraManager.getPixFmt() == Camera.CameraInfo.CAMERA_FACING_BACK ? ImageFormat.NV21 : ImageFormat.YV12,
                            YUVBuffSize
                    );
        }

        this.cameraIsDirty = true;
    }

    @Override
    public void setStreamerCallback(StreamerCallback callback) {
        this.streamerCallback = callback;
    }

    @Override
    public void setPreviewFrameListener(OnPreviewFrameListener callback) {
        this.previewFrameListener = callback;
    }

    @Override
    public void setIsAudioOnlyMode(boolean isAudioOnlyMode) {
        this.isAudioOnlyMode = isAudioOnlyMode;
    }

    @Override
    public void setAudioIsRunning(boolean isRunning) {
        this.audioIsRunning = isRunning;
    }

    @Override
    public void doTakePicture() {
         this.isTakePicture.set(true);
    }

    @Override
    public void setCurrentCamera(int type) {
    }

    /**
     * Returns the live queue, not a copy.
     */
    public BlockingQueue<DataPacket> getFreeFrameQueue() {
        return freeFrameQueue;
    }

    public BlockingQueue<DataPacket> getPreviewFramesQueue() {
        return previewFramesQueue;
    }

    public long getPushedFrames() {
        return pushedFrames;
    }


    /**
     * Joins sizes as width x height with commas, for example "640x480,1280x720"; an empty list
     * gives an empty string.
     */
    private String sizeListToString(List<Size> resolutions) {
        String retStr = "";
        int count = 0;
        for (Size size : resolutions) {
            if (0 == count) {
                retStr = size.width + "x" + size.height;
            } else {
                retStr = retStr + "," + size.width + "x" + size.height;
            }
            count++;
        }
        return retStr;
    }

    /**
     * Parses the format sizeListToString writes and returns an empty list without a recorder
     * manager; an entry lacking a number on either side of the x makes the parse throw.
     */
    private List<Size> stringToSizeList(String str) {
        List<Size> resolutions = new ArrayList<>();
        if (!str.isEmpty() && str.contains("x")) {
            String[] strArray = str.split(",");
            if (cameraManager != null) {
                for (String resolution : strArray) {
                    String[] strWH = resolution.split("x");
                    resolutions.add(cameraManager.getCamera().new Size(Integer.parseInt(strWH[0]), Integer.parseInt(strWH[1])));
                }
            }
        }
        return resolutions;
    }

    /**
     * Recorder-path callback: times and thins each frame, serves listeners and picture requests,
     * queues a copy while audio runs, and always gives the buffer back to the camera.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (data == null) {
                return;
            }
            if (isAudioOnlyMode) {
                if (cameraManager != null) {
                    cameraManager.addCallbackBuffer(data);
                }
                return;
            }
            long pts = System.currentTimeMillis();
            if (!firstFrame) {
                firstFramePTS = pts;
                firstFrame = true;
            }

            cameraFrameCount++;
            // Example: 61 arrivals spanning 2000 ms give 61000 / 2000 = 30; subList(30, 60) then
            // keeps indexes 30 to 59 as the new window.
            timeCounter.add(pts);
            if (pts - timeCounter.get(0) >= 2000) {
                cameraAvgFps = (int) ((timeCounter.size() * 1000) / (pts - timeCounter.get(0)));
                List<Long> subTime = timeCounter.subList(cameraAvgFps, timeCounter.size() - 1);
                timeCounter = new ArrayList<>(subTime);
                subTime.clear();
            }

            // Relative to startRecordPTS, so packet timestamps start near zero after start.
            framePTS = pts - startRecordPTS;

            // Rejected frames were already counted and timed above, which keeps the modulo
            // patterns and the rate estimate running.
            if (isFrameReject(pts, cameraFrameCount)) {
                if (null != cameraManager) {
                    cameraManager.addCallbackBuffer(data);
                }
                return;
            }

            //检测YUV数据是否正确
            validateSizeResolution(data.length, cameraManager);

            // The listener gets the raw frame with the current side's size before the audio check.
            if (previewFrameListener != null && null != cameraManager) {
                int width = 0;
                int height = 0;
                if (cameraManager.isUseFrontCamera()) {
                    width = cameraManager.getFrontImageWidth();
                    height = cameraManager.getFrontImageHeight();
                } else {
                    width = cameraManager.getRareImageWidth();
                    height = cameraManager.getRareImageHeight();
                }
                previewFrameListener.onPreviewFrame(data, width, height, audioIsRunning);
            }

            if (isTakePicture.get()) {
                // Needs setStreamerCallback to have been called first.
                streamerCallback.pictureTaken(convertYUV2JPEG(data));
                isTakePicture.set(false);
            }

            // Frames are queued only while audio runs, so video timestamps do not start ahead of
            // audio.
            if (audioIsRunning) {
                lastPreviewPTS = framePTS;
                DataPacket videoPacket = null;
                if (freeFrameQueue.size() > 0) {
                    videoPacket = freeFrameQueue.poll();
                    System.arraycopy(data, 0, videoPacket.frameData, 0, data.length);
                    videoPacket.pts = framePTS;
                    videoPacket.useFrontCamera = cameraManager.isUseFrontCamera();
                } else {
                    Logger.d(TAG, "Allocating new datapacket");
                    // check if the video image length received is >= image length of rare-camera, which has larger resolution
                    if (cameraManager.getRareDataLength() < data.length) {
                        // if not, re-allocate image length
                        cameraManager.setRareDataLength(data.length);
                    }
                    // Sized to at least this frame's length, so the packet can be reused later.
                    videoPacket = new DataPacket(cameraManager.getRareDataLength(), framePTS, cameraManager.isUseFrontCamera());
                    System.arraycopy(data, 0, videoPacket.frameData, 0, data.length);
                }
                if (previewFramesQueue.offer(videoPacket)) {    // add to previewFramesQueue
                    pushedFrames++;
                    updateAvgFrameRate();
                } else {
                    // When all 20 places are full the frame is dropped and its packet goes back to
                    // the pool.
                    freeFrameQueue.offer(videoPacket);
                }
            }
            if (null != cameraManager) {
                cameraManager.addCallbackBuffer(data);
            }
        }
    };

    // Check if frame is rejected
    private boolean isRejectedFrame(int deltaPTS) {
        int queueSize = previewFramesQueue.size();
        int bufferDuration = FfmpegNdk.getVideoBufferLength();

        boolean bReject = false;
        if (queueSize < 5) {
            bReject = deltaPTS < 30;
        } else if (queueSize >= 5 && queueSize < 15) {
            bReject = deltaPTS < 40;
        } else {
            bReject = deltaPTS < 50;
        }

        if (!bReject) {
            if (bufferDuration >= 4000) {
                bReject = deltaPTS < 100;
            } else if (bufferDuration >= 2000) {
                bReject = deltaPTS < 80;
            } else if (bufferDuration >= 200) {
                bReject = deltaPTS < 60;
            } else {
                bReject = deltaPTS < 30;
            }
        }

        return bReject;
    }

    /**
     * When the frame length is not width * height * 3 / 2 for the side in use, this looks for a
     * supported size that fits and stores it in the manager and encoder: 460800 bytes match
     * 640x480.
     */
    private boolean validateSizeResolution(int dataLength, ICameraManager cam) {
        boolean isFound = false;

        int frontCamWidth = cam.getFrontImageWidth();
        int frontCamHeight = cam.getFrontImageHeight();
        int rearCamWidth = cam.getRareImageWidth();
        int rearCamHeight = cam.getRareImageHeight();

        List<Size> frontSupportCamSize = cam.getPossibleFrontSize();
        List<Size> rearSupportCamSize = cam.getPossibleRareSize();

        if (cam.isUseFrontCamera()) {
            if (dataLength != frontCamWidth * frontCamHeight * 3 / 2) {       //check front camera resolution

                // Check if data length matches any in front camera supported sizes
                if (frontSupportCamSize != null) {
                    for (Size size : frontSupportCamSize) {
                        if (dataLength == (size.width * size.height * 3 / 2)) {
                            cam.setFrontImageWidth(size.width);
                            cam.setFrontImageHeight(size.height);

                            if (null != videoEncoder) {
                                videoEncoder.setFrontCameraResolution(size.width, size.height);
                            }

                            isFound = true;
                            break;
                        }
                    }

                    // The front side also tries the rear list and stores a match as the front
                    // size; the rear side has no such fallback.
                    if (!isFound && rearSupportCamSize != null) {

                        // Check if data length matches any in rear camera supported sizes
                        for (Size size : rearSupportCamSize) {
                            if (dataLength == (size.width * size.height * 3 / 2)) {
                                cam.setFrontImageWidth(size.width);
                                cam.setFrontImageHeight(size.height);

                                if (null != videoEncoder) {
                                    videoEncoder.setFrontCameraResolution(size.width, size.height);
                                }

                                isFound = true;
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            if (dataLength != rearCamWidth * rearCamHeight * 3 / 2) {
                if (rearSupportCamSize != null) {
                    for (Size size : rearSupportCamSize) {
                        if (dataLength == (size.width * size.height * 3 / 2)) {
                            cam.setRareImageWidth(size.width);
                            cam.setRareImageHeight(size.height);

                            if (null != videoEncoder) {
                                videoEncoder.setRareCameraResolution(size.width, size.height);
                            }
                            isFound = true;
                            break;
                        }
                    }
                }
            }
        }//end if-else

        // False both when the length already fits and when no size matches.
        return isFound;
    }

    /**
     * Compresses at quality 80 using getResolution rather than the current side's size, and
     * returns null without a recorder manager.
     */
    private byte[] convertYUV2JPEG(byte[] data) {
        byte[] jpegData =  null;
        if (null != cameraManager) {
            Size size = cameraManager.getResolution();
            int width, height;
            width = size.width;
            height = size.height;

            YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, width, height), 80, stream);

            jpegData = stream.toByteArray();
        }

        return jpegData;
    }

    private void updateAvgFrameRate() {
        // Frames per second since start, floored at 10: 300 frames after 20000 ms give 15.
        avgFrameRate = (int) (pushedFrames / (framePTS / 1000f));
        if (avgFrameRate <= 10) {
            avgFrameRate = 10;
        }
    }

    /**
     * Takes the lower of two picks, one from queue depth and one from frame duration with
     * hysteresis on lastDuration: 7 queued gives 15, and 1200 after 2500 gives 12, so 12 is
     * returned.
     */
    private int getEncodeFps() {
        int queueSize = previewFramesQueue.size();
        int fpsSelectByQueue = 10;
        int fpsSelectByDuration = 10;

        if (queueSize >= 15) {
            fpsSelectByQueue = 10;
        } else if (queueSize >= 10) {
            fpsSelectByQueue = 12;
        } else if (queueSize >= 5) {
            fpsSelectByQueue = 15;
        } else {
            fpsSelectByQueue = 20;
        }

        if (videoFrameDuration >= 4000) {
            fpsSelectByDuration = 10;
        } else if (videoFrameDuration >= 2000) {
            if (lastDuration >= 4000 && videoFrameDuration >= 2000) {
                fpsSelectByDuration = 10;
            } else {
                fpsSelectByDuration = 12;
            }
        } else if (videoFrameDuration >= 200) {
            if (lastDuration >= 2000 && videoFrameDuration >= 1000) {
                fpsSelectByDuration = 12;
            } else {
                fpsSelectByDuration = 15;
            }
        } else {
            if (lastDuration >= 200 && videoFrameDuration >= 50) {
                fpsSelectByDuration = 15;
            } else {
                fpsSelectByDuration = 20;
            }
        }
        return fpsSelectByQueue < fpsSelectByDuration ? fpsSelectByQueue : fpsSelectByDuration;
    }

    /**
     * Keeps every frame for two seconds after the first and whenever the camera is no faster than
     * the target; otherwise modulo patterns on the frame count keep roughly the target share.
     */
    private boolean isFrameReject(long pts, long count) {
        if (pts - firstFramePTS < 2000) {
            return false;
        }
        int curEncodeFps = getEncodeFps();
        // Camera now support less frame than expect
        if (cameraAvgFps <= curEncodeFps) {
            return false;
        }
        // At 30 fps a target of 15 keeps odd counts, 10 keeps one in three, 12 keeps two in five
        // and 20 drops one in three.
        if (cameraAvgFps > 26) {
            switch (curEncodeFps) {
                case 10:
                    return count % 3 != 0;
                case 12:
                    return count % 5 != 1 && count % 5 != 3;
                case 15:
                    return count % 2 == 0;     // reject every even frame
                case 20:
                    return count % 3 == 0;     // reject every frame whose index could be divided evenlly by 3
                default:
                    return false;
            }
        } else if (cameraAvgFps > 21) {
            switch (curEncodeFps) {
                case 10:
                    return count % 5 != 1 && count % 5 != 3;
                case 12:
                    return count % 2 == 0;
                case 15:
                    return count % 3 == 0;
                case 20:
                    return count % 5 == 0;
                default:
                    return false;
            }
        } else if (cameraAvgFps > 16) {
            switch (curEncodeFps) {
                case 10:
                    return count % 2 == 0;
                case 12:
                    return count % 5 == 1 || count % 5 == 3;
                case 15:
                    return count % 4 == 0;
                case 20:
                    return false;
                default:
                    return false;
            }
        } else if (cameraAvgFps > 11) {
            switch (curEncodeFps) {
                case 10:
                    return count % 3 == 0;
                case 12:
                    return count % 5 == 0;
                case 15:
                    return false;
                case 20:
                    return false;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }
}
