/*
 * Moves camera preview frames to a video encoder along one of two paths, chosen by the camera
 * object passed to setCameraSource. For a PreviewCallbackCameraManager, the preview callback
 * throttles frames and copies them into pooled DataPackets. Those packets go through pendingQueue
 * to an encode thread, which hands each one back through freeQueue. For a CameraSource, each frame
 * is rotated into a five-slot ring and posted to a HandlerThread, which runs the optional filter
 * under filterLock, then renders and encodes the frame. The expected order of calls is
 * setCameraSource, startEncoding, then startEncodeThread for the direct path and
 * setEncoding(true); stopRecording tears the path down.
 */
package com.brivatix.sdk.live.base.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.brivatix.sdk.core.util.Logger;
import com.brivatix.sdk.live.base.VideoDataListener;
import com.brivatix.sdk.live.base.effect.filter.EncodeConfig;
import com.brivatix.sdk.live.base.camera.CameraControl;
import com.brivatix.sdk.live.base.camera.CameraSource;
import com.brivatix.sdk.live.base.camera.PreviewCallbackCameraManager;
import com.brivatix.sdk.live.base.util.FpsCounter;
import com.brivatix.sdk.live.base.encoder.BaseVideoEncoder;
import com.brivatix.sdk.live.base.encoder.VideoEncoder;
import com.brivatix.sdk.live.base.render.GlRenderer;
import com.brivatix.sdk.live.base.render.Renderer;
import com.brivatix.sdk.live.base.streamer.FfmpegNdk;
import com.brivatix.sdk.live.base.streamer.StreamerCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 获取视频数据
 */
public class CameraCapture implements VideoCapture {
    private static final String TAG = CameraCapture.class.getSimpleName();

    private Context context;//上下文
    private BaseVideoEncoder encoder;//编码器
    /**
     * When true, both preview callbacks hand buffers back without processing them, and
     * startEncoding and stopRecording skip their camera setup and teardown.
     */
    private boolean stopped = false;//是否停止
    /**
     * Volatile because setEncoding writes it while the camera callback thread reads it; it gates
     * both queueVideo and packet queueing.
     */
    private volatile boolean encoding = false;//编码状态
    private VideoDataListener frameSink;//视频回调接收
    /**
     * Set by startEncoding; the filter path's pts and the direct path's frameTime are both
     * milliseconds since this value.
     */
    private long startTime = 0;//开始时间
    private long lastEncodeTime = 0;
    /**
     * Taken from the first frame the direct callback handles; shouldSkipFrame applies no
     * throttling during the first 2000 ms after it.
     */
    private long firstFrameTime;
    private boolean started = false;//是否开始采集

    //帧
    private long frameTime;
    /**
     * Counts only packets accepted into pendingQueue, and together with frameTime it feeds
     * updateFps.
     */
    private long encodedCount = 0;
    private long frameCount = 0;
    /**
     * Recomputed by updateFps and never below 10.
     */
    private int averageFps = 15;

    //fps
    private int currentFps = 30;
    //缓冲
    private BlockingQueue pendingQueue;
    /**
     * pendingQueue (bound 20) carries filled packets to the encode thread, while this queue (bound
     * 21) holds emptied packets for reuse, so the callback allocates only when this one is empty.
     */
    private BlockingQueue freeQueue;

    //相机
    private PreviewCallbackCameraManager cameraDevice;
    /**
     * Non-null selects the filter path, but startEncoding and stopRecording test cameraDevice
     * first, so cameraDevice wins when both are set.
     */
    private CameraSource filterCamera;
    /**
     * Set by every setCameraSource; startEncoding then calls configureParameters once and clears
     * it only if that call succeeds.
     */
    private boolean paramsDirty;
    /**
     * Atomic because requestSnapshot may run on any thread, while the direct preview callback
     * reads and clears the flag.
     */
    private AtomicBoolean snapshotRequested = new AtomicBoolean(false);

    //current list of times when a frame has been delivered. Used for fps control.
    private List frameTimes = new ArrayList();

    /**
     * Loop condition of EncodeRunnable; stopRecording clears it and then joins the thread.
     */
    private volatile boolean encodeRunning = false;
    private Thread encodeThread;
    private StreamerCallback snapshotCallback;

    private int bitrate = 0;
    /**
     * Holds the last value that differed from the current bitrate, and computeTargetFps uses it to
     * keep a lower target after a drop between bands.
     */
    private int previousBitrate;

    /**
     * Guarded by renderLock, because the filter thread renders while the caller's thread creates,
     * resizes or releases it.
     */
    private Renderer renderer;
    private final Object renderLock = new Object();
    /**
     * Guards bufferIndex, the ring slot claims in queueVideo, and the filterHandler read in
     * getFilterFps.
     */
    private final Object queueLock = new Object();

    //filter part
    private FrameBuffer[] frameBuffers;
    /**
     * Ring slot filled last; the next frame goes to (bufferIndex + 1) % 5.
     */
    private int bufferIndex;
    /**
     * Camera frame size before rotation; the filter and the renderer get it as (height, width),
     * because queued frames are rotated by 90 or 270 degrees.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Scratch buffers, so the filter reads a copy and its ring slot can be refilled while the
     * filter runs.
     */
    private FrameBuffer filterInput;
    private FrameBuffer filterOutput;
    private Lock filterLock = null;
    private EncodeConfig filter = null;
    private FilterHandler filterHandler;
    private HandlerThread filterThread;

    /**
     * Kept from createPreview so that setupBuffers can build a new renderer on the same surface.
     */
    private SurfaceTexture surfaceTexture;
    private int viewWidth;
    private int viewHeight;

    public CameraCapture(Context context) {
        this.context = context;
        // Both queues start empty; packets are made lazily by the direct preview callback.
        pendingQueue = new LinkedBlockingDeque(20);
        freeQueue = new LinkedBlockingQueue(21);
        filterLock = new ReentrantLock(false);
        filter = null;
    }

    /**
     * Releases the old filter under the lock, so the filter thread never runs it after release. A
     * null filter makes tryLockFilter fail, and raw frames are then rendered and encoded.
     */
    public void setFilter(EncodeConfig filter) {
        filterLock.lock();
        if (this.filter != null) {
            this.filter.release();
        }
        this.filter = filter;
        //如果当前已经获取过预览尺寸，那么在这里通知自定义的滤镜
        if (this.filter != null && filterCamera != null) {
            // Sized only once a CameraSource has set frameWidth/frameHeight, passed as (height,
            // width) to match the rotated frame.
            this.filter.setSize(frameHeight, frameWidth);
        }
        filterLock.unlock();
    }

    /**
     * Returns with filterLock held, and the caller must call unlockFilter. While it is held,
     * setFilter blocks and the filter thread falls back to raw frames after its 3 ms tryLock.
     */
    public EncodeConfig lockFilter() {
        filterLock.lock();
        return filter;
    }

    public void unlockFilter() {
        filterLock.unlock();
    }

    public int getCurrentFps() {
        return currentFps;
    }

    /**
     * queueVideo has already written the frame into a ring slot when it returns, so the array can
     * go straight back to the camera's buffer pool.
     */
    private Camera.PreviewCallback filterPreviewCallback =
            new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera callback) {
                    queueVideo(data);
                    callback.addCallbackBuffer(data);
                }
            };

    /**
     * Never blocks the camera thread: if the next ring slot is still held by the filter thread,
     * the frame is dropped and logged. Example: with bufferIndex 4, the target is slot 0, and it
     * is used only if it is marked available.
     */
    public void queueVideo(byte[] data) {
        synchronized (queueLock) {
            if (stopped || !encoding) {
                return;
            }
            int targetIndex = (bufferIndex + 1) % frameBuffers.length;
            if (frameBuffers[targetIndex].available) {
                rotateFrame(data,
                        frameBuffers[targetIndex].data);
                // The slot is claimed before the message is posted; the filter thread marks it
                // available again once the data has been copied or consumed.
                frameBuffers[targetIndex].available = false;
                // Recorded per frame, so rendering mirrors the camera that produced the frame even
                // if the camera is switched before the message is handled.
                frameBuffers[targetIndex].front = filterCamera.isFrontCamera();
                bufferIndex = targetIndex;
                filterHandler.sendMessage(filterHandler.obtainMessage(
                        FilterHandler.MSG_PROCESS_FRAME,
                        targetIndex,
                        0));
            } else {
                Logger.d(TAG, "queueVideo,abandon,targetIndex" + targetIndex);
            }
        }
    }

    /**
     * Recomputes frame sizes and replaces the ring and scratch buffers, then builds a new renderer
     * when a preview surface is known. The rear size comes from getRearSize and getRearWidth, as
     * in setCameraSource and rotateFrame.
     */
    private void setupBuffers() {
        if (filterCamera == null) {
            return;
        }
        if (filterCamera.isFrontCamera()) {
            frameWidth = filterCamera.getFrontWidth();
            frameHeight = filterCamera.getFrontHeight();
        } else {
            // CameraSource gives the rear width as getRearSize() and the rear height as
            // getRearWidth().
            frameWidth = filterCamera.getRearSize();
            frameHeight = filterCamera.getRearWidth();
        }
        // 12 bits per pixel: 1280x720 gives 1280 * 720 * 3 / 2 = 1,382,400 bytes.
        int frameSize = frameWidth * frameHeight * 3 / 2;
        frameBuffers = null;
        filterInput = null;
        filterOutput = null;
        // The NV21 tag is chosen when getFrameBufferSize() is 0, and YV12 otherwise.
        int format = filterCamera.getFrameBufferSize() == 0 ? ImageFormat.NV21 : ImageFormat.YV12;
        frameBuffers = new FrameBuffer[5];
        for (int i = 0; i < frameBuffers.length; i++) {
            frameBuffers[i] = new FrameBuffer(format, frameSize);
        }
        filterInput = new FrameBuffer(
                format,
                frameSize);
        filterOutput = new FrameBuffer(
                format,
                frameSize);
        if (surfaceTexture != null) {
            // The old renderer is released under renderLock, so the filter thread never renders
            // into a released one.
            synchronized (renderLock) {
                if (renderer != null) {
                    renderer.release();
                    renderer = null;
                }
                renderer = new GlRenderer();
                renderer.init(surfaceTexture, format, frameHeight, frameWidth, viewWidth, viewHeight);
            }
        }
    }

    /**
     * Runs on filterThread and handles one ring slot per MSG_PROCESS_FRAME, whose arg1 is the slot
     * index; MSG_RENDER is accepted and ignored.
     */
    private class FilterHandler extends Handler {
        public static final int MSG_PROCESS_FRAME = 1;
        public static final int MSG_RENDER = 3;

        /**
         * Passed to filter.process as a running frame number.
         */
        private int processedCount = 0;
        private FpsCounter fpsCounter = new FpsCounter();

        FilterHandler(Looper looper) {
            super(looper);
        }

        public float getFps() {
            return fpsCounter.getRate();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROCESS_FRAME:
                    processedCount++;
                    // Milliseconds since startTime; the encoder gets pts * 1000, so a frame 40 ms
                    // after start is encoded with 40000.
                    long pts = System.currentTimeMillis() - startTime;
                    int processIndex = msg.arg1;
                    // With the filter locked, the slot is copied to filterInput and freed at once;
                    // otherwise the slot itself is rendered and encoded and freed only afterwards.
                    if (tryLockFilter()) {
                        if (frameBuffers[processIndex].format == ImageFormat.NV21) {
                            System.arraycopy(frameBuffers[processIndex].data, 0,
                                    filterInput.data, 0, filterInput.data.length);
                        } else if (frameBuffers[processIndex].format == ImageFormat.YV12) {
                        }
                        frameBuffers[processIndex].available = true;
                        // A false return means nothing usable was written to filterOutput, so
                        // filterInput is rendered and encoded instead.
                        boolean processed = filter.process(
                                filterInput.data,
                                filterOutput.data,
                                pts, processedCount);
                        // Released before rendering and encoding, so setFilter and lockFilter wait
                        // only for the filter call itself.
                        unlockFilter();
                        renderFrame(
                                processed ? filterOutput.data : filterInput.data
                                , frameBuffers[processIndex].front);
                        // encoder is assigned at the end of startEncoding, after this handler
                        // already exists, so it is checked on every frame.
                        if (encoder != null && filterCamera != null) {
                            try {
                                encoder.encode(
                                        processed ? filterOutput.data : filterInput.data
                                        , pts * 1000, filterCamera.isFrontCamera(), false, true);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        renderFrame(frameBuffers[processIndex].data,
                                frameBuffers[processIndex].front);
                        if (encoder != null && filterCamera != null) {
                            try {
                                encoder.encode(frameBuffers[processIndex].data, pts * 1000,
                                        filterCamera.isFrontCamera(), false, true);//原数据编码
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Freed only after render and encode, because both read the slot's array
                        // directly.
                        frameBuffers[processIndex].available = true;
                    }
                    // One tick per handled frame, whichever path was taken; getFilterFps reports
                    // this rate.
                    fpsCounter.tick();
                    break;
                case MSG_RENDER:
                    break;
            }
        }

        /**
         * No-op before createPreview or after destroyPreview.
         */
        private void renderFrame(byte[] data, boolean front) {
            synchronized (renderLock) {
                if (renderer == null) {
                    return;
                }
                renderer.render(data, front);
            }
        }

        /**
         * Returns true only with the lock held and a filter present; on timeout or interrupt it
         * holds nothing, and with a null filter it unlocks before returning false.
         */
        private boolean tryLockFilter() {
            try {
                if (!filterLock.tryLock(3, TimeUnit.MILLISECONDS))
                    return false;
            } catch (InterruptedException e) {
                return false;
            }
            if (filter != null)
                return true;
            filterLock.unlock();
            return false;
        }

        private void unlockFilter() {
            filterLock.unlock();
        }
    }

    /**
     * The source dimensions are the unrotated camera size for the active side; the front camera is
     * rotated 270 degrees and the rear 90, so width and height swap in the output.
     */
    private void rotateFrame(byte[] frame, byte[] targetFrame) {
        int rotation = filterCamera.isFrontCamera() ? 270 : 90;
        FfmpegNdk.NV21ToI420Rotate(
                frame,
                targetFrame,
                filterCamera.isFrontCamera() ? filterCamera.getFrontWidth() : filterCamera.getRearSize(),
                filterCamera.isFrontCamera() ? filterCamera.getFrontHeight() : filterCamera.getRearWidth(),
                rotation);
    }

    /**
     * Ignored until a CameraSource has been set. It stores the surface and view size that
     * setupBuffers reuses, and it creates the renderer with the rotated frame size (height,
     * width).
     */
    @Override
    public void createPreview(SurfaceTexture surfaceTexture, int viewWidth, int viewHeight) {
        synchronized (renderLock) {
            if (filterCamera == null) {
                return;
            }
            this.surfaceTexture = surfaceTexture;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            renderer = new GlRenderer();
            int frameWidth = filterCamera.isFrontCamera() ? filterCamera.getFrontWidth() : filterCamera.getRearSize();
            int frameHeight = filterCamera.isFrontCamera() ? filterCamera.getFrontHeight() : filterCamera.getRearWidth();
            int format = filterCamera.getFrameBufferSize() == 0 ? ImageFormat.NV21 : ImageFormat.YV12;
            Logger.w(TAG, "filterdebug, create render: pixel width: " + frameHeight
                    + ", pixel height:" + frameWidth
                    + ", visual width: " + viewWidth
                    + ", visual height: " + viewHeight);
            renderer.init(surfaceTexture, format, frameHeight, frameWidth, viewWidth, viewHeight);
        }
    }

    /**
     * Throws if no renderer exists; the view size is stored before that check.
     */
    @Override
    public void updatePreview(int viewWidth, int viewHeight) {
        synchronized (renderLock) {
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            if (null == renderer) {
                throw new RuntimeException("updatePreview without createPreview");
            }
            renderer.resize(viewWidth, viewHeight);
        }
    }

    /**
     * Clearing the renderer makes the filter thread's renderFrame a no-op; calling this twice
     * throws.
     */
    @Override
    public void destroyPreview() {
        synchronized (renderLock) {
            if (null == renderer) {
                throw new RuntimeException("destroyPreview without createPreview");
            }
            renderer.release();
            renderer = null;
        }
    }

    /**
     * Joins camera sizes into a "WxH,WxH" string.
     */
    private String sizesToString(List sizeList) {
        // An empty list yields ""; sizes 640x480 and 1280x720 give "640x480,1280x720".
        String ret = "";
        int count = 0;
        Iterator it = sizeList.iterator();
        while (it.hasNext()) {
            Camera.Size size = (Camera.Size) it.next();
            if (0 == count) {
                ret = size.width + "x" + size.height;
            } else {
                ret = ret + "," + size.width + "x" + size.height;
            }
            count++;
        }
        return ret;
    }

    /**
     * Parses a "WxH,WxH" string into camera sizes.
     */
    private List parseSizes(String sizeString) {
        // Empty input or input with no 'x' gives an empty list, and so does a missing
        // cameraDevice, because Camera.Size is an inner class that needs a Camera instance. A
        // non-numeric part makes Integer.parseInt throw NumberFormatException.
        List sizeList = new ArrayList<Camera.Size>();
        if (sizeString.isEmpty() || !sizeString.contains("x")) {
            return sizeList;
        }
        String[] capSizes = sizeString.split(",");
        if (null != this.cameraDevice) {
            for (String capSize : capSizes) {
                String[] wh = capSize.split("x");
                sizeList.add(this.cameraDevice.getCamera().new Size(Integer.parseInt(wh[0]), Integer.parseInt(wh[1])));
            }
        }
        return sizeList;
    }

    /**
     * Decides in two stages. The pendingQueue size first sets a threshold of 30, 40 or 50; only if
     * averageFps is not below it does the native buffer length set a threshold of 100, 80, 60 or
     * 30. Example: queue 8 and averageFps 45 fail the first test (45 < 40), but a buffer length of
     * 2500 passes the second (45 < 80).
     */
    private boolean shouldEncodeFrame(int averageFps) {
        boolean shouldEncode = false;
        int queueSize = this.pendingQueue.size();
        int videoBufferDuration = FfmpegNdk.getVideoBufferLength();

        /* Check framerate demand. */
        if (queueSize < 5) {
            shouldEncode = averageFps < 30;
        } else if (queueSize >= 5 && queueSize < 15) {
            shouldEncode = averageFps < 40;
        } else {
            shouldEncode = averageFps < 50;
        }

        if (shouldEncode == false) {
            /* The more buffered stuff, the higher overall FPS. */
            if (videoBufferDuration >= 4000) {
                shouldEncode = averageFps < 100;
            } else if (videoBufferDuration >= 2000) {
                shouldEncode = averageFps < 80;
            } else if (videoBufferDuration >= 200) {
                shouldEncode = averageFps < 60;
            } else {
                shouldEncode = averageFps < 30;
            }
        }

        return shouldEncode;
    }

    /**
     * Recomputes the average encoded frame rate, clamped to at least 10.
     */
    private void updateFps() {
        // Packets queued per second of capture: 300 packets over a frameTime of 20000 ms give 300
        // / 20.0 = 15.
        this.averageFps = (int) (this.encodedCount / ((float) this.frameTime / 1000));
        /* Low clamp-off. */
        if (this.averageFps <= 10) {
            this.averageFps = 10;
        }
    }

    /**
     * Receives preview frames from the camera.
     */
    private Camera.PreviewCallback cameraPreviewCallback = new Camera.PreviewCallback() {
        /**
         * Copies the preview data into local queue buffers for encoding.
         */
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // A null frame returns without handing any buffer back to the camera.
            if (null == data) {
                return;
            }
            if (stopped) {
                // The buffer is still handed back, so the camera's callback buffer pool does not
                // run dry while stopped.
                if (null != cameraDevice) {
                    cameraDevice.addCallbackBuffer(data);
                }
                return;
            }
            long now = System.currentTimeMillis();
            if (false == started) {
                firstFrameTime = now;
                started = true;
            }
            frameCount++;
            frameTimes.add(now);
            // Once the window spans at least 2000 ms, currentFps is its frame count divided by the
            // span (61 frames over 2000 ms give 30). The list is then replaced by a copy of the
            // entries from index currentFps, excluding the newest.
            if (now - (long) frameTimes.get(0) >= 2000) {
                currentFps = (int) (frameTimes.size() * 1000 / (now - (long) frameTimes.get(0)));
                List finishedFrames = frameTimes.subList(currentFps, frameTimes.size() - 1);
                frameTimes = new ArrayList(finishedFrames);
                finishedFrames.clear();
            }
            // Milliseconds since startTime, used as the packet timestamp.
            frameTime = now - startTime;

            /* Throttle, if necessary. */

            if (shouldSkipFrame(now, frameCount)) {
                if (null != cameraDevice) {
                    cameraDevice.addCallbackBuffer(data);
                }
                return;
            }

            // Updates the stored camera size when the frame length does not match it; the boolean
            // result is not used here.
            matchFrameSize(data.length, cameraDevice);

            //兼容窗口渲染
            if (null != frameSink) {
                if (null != cameraDevice) {
                    int width = 0;
                    int height = 0;
                    if (cameraDevice.isFrontCamera()) {
                        width = cameraDevice.getFrontWidth();
                        height = cameraDevice.getFrontHeight();
                    } else {
                        width = cameraDevice.getRearWidth();
                        height = cameraDevice.getRearHeight();
                    }
                    frameSink.onVideoData(data, width, height, encoding);
                }
            }

            // The JPEG is built on the camera callback thread; the flag is cleared afterwards, so
            // one request yields one JPEG.
            if (snapshotRequested.get()) {
                snapshotCallback.onDataReceived(encodeJpeg(data));
                snapshotRequested.set(false);
            }
            if (encoding) {
                //进行编码
                lastEncodeTime = frameTime;
                /* Do we have a free buffer to use ? */
                DataPacket datapacket = null;
                // A pooled packet is reused when it fits. Example: a 460,800-byte packet left from
                // 640x480 cannot hold a 1,382,400-byte 1280x720 frame, so a new one is allocated.
                if (freeQueue.size() > 0) {
                    datapacket = (DataPacket) freeQueue.poll();
                    // A packet pooled at a smaller frame size, e.g. before a camera switch, is
                    // replaced by one that fits.
                    if (datapacket.data.length < data.length) {
                        datapacket = new DataPacket(data.length, frameTime, cameraDevice.isFrontCamera());
                    }
                    System.arraycopy(data, 0, datapacket.data, 0, data.length);
                    datapacket.timestamp = frameTime;
                    datapacket.front = cameraDevice.isFrontCamera();
                } else {
                    Logger.d(TAG, "Allocating new datapacket");
                    // New packets are sized to the larger of the recorded frame buffer size and
                    // this frame, and the recorded size grows to match.
                    if (cameraDevice.getFrameBufferSize() < data.length) {
                        cameraDevice.setFrameBufferSize(data.length);
                    }
                    datapacket = new DataPacket(cameraDevice.getFrameBufferSize(), frameTime, cameraDevice.isFrontCamera());
                    System.arraycopy(data, 0, datapacket.data, 0, data.length);
                }
                // When pendingQueue already holds 20 packets, the packet is dropped back into the
                // pool, and the frame is neither encoded nor counted.
                if (pendingQueue.offer(datapacket)) {
                    encodedCount++;
                    updateFps();
                } else {
                    freeQueue.offer(datapacket);
                }
            }

            // Handed back only after the copy, because the camera reuses this array for later
            // frames.
            if (null != cameraDevice) {
                cameraDevice.addCallbackBuffer(data);
            }
        }
    };

    @Override
    public boolean startEncoding(BaseVideoEncoder encoder) {
        if (!stopped) {//未停止
            if (null != cameraDevice) {
                if (null == cameraDevice.getCamera()) {
                    Logger.e(TAG, "camera was released, just return");
                    return false;
                }

                if (paramsDirty) {
                    Logger.d(TAG, "creez parametri camerei");
                    try {
                        this.cameraDevice.configureParameters();
                        paramsDirty = false;
                    } catch (Exception e) {
                        return false;
                    }
                }
                try {
                    this.cameraDevice.attachPreviewCallback(this.cameraPreviewCallback);
                } catch (Exception e) {
                    return false;
                }

                encodeRunning = true;
                encodeThread = new Thread(new EncodeRunnable());
            } else if (filterCamera != null) {
                if (null == filterCamera.getCamera()) {
                    Logger.e(TAG, "camera was released, just return");
                    return false;
                }

                if (paramsDirty) {
                    Logger.d(TAG, "creez parametri camerei");
                    try {
                        this.filterCamera.configureParameters();
                        paramsDirty = false;
                    } catch (Exception e) {
                        return false;
                    }
                }

                // A new HandlerThread on every start; stopRecording quits and joins it.
                filterThread = new HandlerThread("videoFilterHandlerThread");
                filterThread.start();
                filterHandler = new FilterHandler(filterThread.getLooper());
                // A kept filter that an earlier stop released is set up again.
                filterLock.lock();
                if (filter != null) {
                    filter.setSize(frameHeight, frameWidth);
                }
                filterLock.unlock();
            }
        }
        // Reset on every start, so both paths' timestamps begin near zero.
        this.startTime = System.currentTimeMillis();
        this.encoder = encoder;
        if (encoder instanceof VideoEncoder) {
            VideoEncoder vEnocder = (VideoEncoder) encoder;
            // configureCodec is called only for a VideoEncoder.
            vEnocder.configureCodec();
        }
        return true;
    }

    /**
     * Does nothing unless startEncoding created a thread on the direct path; starting the same
     * Thread twice throws IllegalThreadStateException.
     */
    public void startEncodeThread() {
        if (encodeThread != null) {
            encodeThread.start();
        }
    }

    @Override
    public float getFilterFps() {
        synchronized (queueLock) {
            // Returns 0 when no filter thread is running.
            return filterHandler != null ? filterHandler.getFps() : 0;
        }
    }

    /**
     * On the filter path, slots are marked free and queued messages dropped before the handler
     * thread is quit and joined. The filter is released but kept in its field, so the next
     * startEncoding can size it again. An exception while detaching is logged, and the filter
     * release still runs.
     */
    @Override
    public void stopRecording() {
        if (!stopped) {
            try {
                if (null != cameraDevice) {
                    cameraDevice.attachPreviewCallback((Camera.PreviewCallback) null);
                } else if (filterCamera != null) {
                    filterCamera.setPreviewCallbackWithBuffer((Camera.PreviewCallback) null);
                    for (int i = 0; i < frameBuffers.length; i++) {
                        frameBuffers[i].available = true;
                    }
                    filterHandler.removeCallbacksAndMessages(null);
                    filterThread.quit();
                    try {
                        filterThread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    filterThread = null;
                    filterHandler = null;
                }
            } catch (Exception e) {
                Logger.e(TAG, "failed to setPreviewCallbackWithBuffer to null");
            }
            filterLock.lock();
            if (filter != null)
                filter.release();
            filterLock.unlock();
        }
        // Runs even when stopped, so the encode thread always gets a stop signal and is joined.
        encodeRunning = false;
        if (encodeThread != null && encodeThread.isAlive()) {
            Logger.d(TAG, "stopRecording: joining framesConsumeThread");
            try {
                encodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            encodeThread = null;
        }
        // Pooled packets are discarded too, so after a restart the callback allocates new ones.
        pendingQueue.clear();
        freeQueue.clear();
    }

    public int getBitrate() {
        return this.bitrate;
    }

    public void setBitrate(int mBitrate) {
        // previousBitrate changes only when the value changes, so setting 2500 twice keeps
        // whatever held before the first 2500.
        if (this.bitrate != mBitrate) {
            previousBitrate = this.bitrate;
        }
        this.bitrate = mBitrate;
    }

    /**
     * Takes the lower of two targets, one from the pendingQueue depth and one from the bitrate
     * band. Example: queue 7 gives 15; bitrate 2500 after 4500 gives 10 instead of 12; the result
     * is 10.
     */
    private int computeTargetFps() {
        int targetFpsFromBuffer = 0;
        int targetFpsFromBitrate = 0;
        int queueSize = this.pendingQueue.size();
        if (queueSize >= 15) {
            targetFpsFromBuffer = 10;
        } else if (queueSize >= 10) {
            targetFpsFromBuffer = 12;
        } else if (queueSize >= 5) {
            targetFpsFromBuffer = 15;
        } else {
            targetFpsFromBuffer = 20;
        }

        if (bitrate >= 4000) {
            targetFpsFromBitrate = 10;
        } else if (bitrate >= 2000) {
            if (previousBitrate >= 4000 && bitrate >= 2000)
                targetFpsFromBitrate = 10;
            else
                targetFpsFromBitrate = 12;
        } else if (bitrate >= 200) {
            if (previousBitrate >= 2000 && bitrate >= 1000)
                targetFpsFromBitrate = 12;
            else
                targetFpsFromBitrate = 15;
        } else {
            if (previousBitrate >= 200 && bitrate >= 50)
                targetFpsFromBitrate = 15;
            else
                targetFpsFromBitrate = 20;
        }
        return targetFpsFromBuffer < targetFpsFromBitrate ? targetFpsFromBuffer : targetFpsFromBitrate;
    }

    /**
     * The first argument receives System.currentTimeMillis(). The rate band and the target choose
     * a frameCount modulo pattern. At currentFps 30, a target of 10 keeps one frame in 3, 12 keeps
     * 2 in 5, 15 keeps every odd frame and 20 drops one in 3. No frame is skipped when currentFps
     * is 11 or below or not above the target.
     */
    private boolean shouldSkipFrame(long nowUs, long frameCount) {
        if ((nowUs - firstFrameTime) < 2000) //no throttling during the first two seconds
            return false;
        boolean skip = false;
        int targetFps = computeTargetFps();
        if (currentFps > targetFps) {
            if (currentFps > 26) {
                switch (targetFps) {
                    case 10:
                        skip = (frameCount % 3) != 0;
                        break;
                    case 12:
                        skip = (frameCount % 5) != 1 && (frameCount % 5) != 3;
                        break;
                    case 15:
                        skip = (frameCount % 2) == 0;
                        break;
                    case 20:
                        skip = (frameCount % 3) == 0;
                        break;
                }
            } else if (currentFps > 21) {
                switch (targetFps) {
                    case 10:
                        skip = (frameCount % 5) != 1 && (frameCount % 5) != 3;
                        break;
                    case 12:
                        skip = (frameCount % 2) == 0;
                        break;
                    case 15:
                        skip = (frameCount % 3) == 0;
                        break;
                    case 20:
                        skip = (frameCount % 5) == 0;
                        break;
                }
            } else if (currentFps > 16) {
                switch (targetFps) {
                    case 10:
                        skip = (frameCount % 2) == 0;
                        break;
                    case 12:
                        skip = (frameCount % 5) == 1 || (frameCount % 5) == 3;
                        break;
                    case 15:
                        skip = (frameCount % 4) == 0;
                        break;
                    case 20: //do nothing
                        break;
                }
            } else if (currentFps > 11) {
                switch (targetFps) {
                    case 10:
                        skip = (frameCount % 3) == 0;
                        break;
                    case 12:
                        skip = (frameCount % 5) == 0;
                        break;
                    case 15://don't care
                        break;
                    case 20://don't care
                        break;
                }
            }
        }
        return skip;
    }


    @Override
    public void setCameraSource(CameraControl cameraSource) {
        if (cameraSource instanceof PreviewCallbackCameraManager) {
            this.cameraDevice = (PreviewCallbackCameraManager) cameraSource;
            this.cameraDevice.setPreviewCallback(cameraPreviewCallback);
            this.cameraDevice.loadConfig(this.context);
        } else if (cameraSource instanceof CameraSource) {
            this.filterCamera = (CameraSource) cameraSource;
            filterCamera.storePreviewCallback(filterPreviewCallback);
            if (filterCamera.isFrontCamera()) {
                frameWidth = filterCamera.getFrontWidth();
                frameHeight = filterCamera.getFrontHeight();
            } else {
                frameWidth = filterCamera.getRearSize();
                frameHeight = filterCamera.getRearWidth();
            }
            int frameSize = frameWidth * frameHeight * 3 / 2;
            Logger.w(TAG, "filterdebug, init buffers, pixel width: " + frameWidth + ", pixel height:" + frameHeight);
            frameBuffers = new FrameBuffer[5];
            for (int i = 0; i < frameBuffers.length; i++) {
                frameBuffers[i] = new FrameBuffer(filterCamera.getFrameBufferSize() == 0 ? ImageFormat.NV21 : ImageFormat.YV12, frameSize);
            }
            filterInput = new FrameBuffer(filterCamera.getFrameBufferSize() == 0 ? ImageFormat.NV21 : ImageFormat.YV12, frameSize);
            filterOutput = new FrameBuffer(filterCamera.getFrameBufferSize() == 0 ? ImageFormat.NV21 : ImageFormat.YV12, frameSize);
        }
        this.paramsDirty = true;
    }

    @Override
    public void setSnapshotCallback(StreamerCallback callback) {
        this.snapshotCallback = callback;
    }

    @Override
    public void setFrameSink(VideoDataListener sink) {
        this.frameSink = sink;
    }

    @Override
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    @Override
    public void setDisplayRotation(int rotation) {

    }

    @Override
    public void requestSnapshot() {
        this.snapshotRequested.set(true);
    }

    /**
     * Compresses the frame as NV21 at cameraDevice's preview size with JPEG quality 80; returns
     * null when there is no cameraDevice.
     */
    private byte[] encodeJpeg(byte[] frame) {
        byte[] outData = null;
        if (null == cameraDevice) {
            return outData;
        }
        Camera.Size captureSize = this.cameraDevice.getPreviewSize2();
        int captureWidth = captureSize.width;
        int captureHeight = captureSize.height;
        YuvImage im = new YuvImage(frame, ImageFormat.NV21, captureWidth, captureHeight, null);
        ByteArrayOutputStream imageFile = new ByteArrayOutputStream();
        im.compressToJpeg(new Rect(0, 0, captureWidth, captureHeight), 80, imageFile);
        outData = imageFile.toByteArray();
        return outData;
    }


    /**
     * When the frame length differs from the stored size's w*h*3/2, finds a listed resolution with
     * that length and stores it. Example: 1280x720 expects 1,382,400 bytes, and a 460,800-byte
     * frame matches 640x480. Returns false when the stored size already fits or nothing matches.
     */
    private boolean matchFrameSize(int frameSize, CameraControl cameraSource) {
        boolean isMatched = false;
        int frontWidth = cameraSource.getFrontWidth();
        int frontHeight = cameraSource.getFrontHeight();
        int rearWidth = cameraSource.getRearWidth();
        int rearHeight = cameraSource.getRearHeight();
        List frontResolutions = cameraSource.getFrontResolutions();
        List rearResolutions = cameraSource.getRearResolutions();
        if (cameraSource.isFrontCamera() == true) {
            int expectedRaw = frontWidth * frontHeight * 3 / 2;//分辨率规格转换为NV21编码格式一帧数据大小
            if (frameSize == expectedRaw) {
                return isMatched;
            }

            // For the front camera, a null front list ends the search without checking the rear
            // list.
            if (frontResolutions != null) {
                Iterator it = frontResolutions.iterator();
                while (it.hasNext()) {
                    Camera.Size size = (Camera.Size) it.next();
                    expectedRaw = size.width * size.height * 3 / 2;
                    if (frameSize == expectedRaw) {
                        cameraSource.setFrontWidth(size.width);
                        cameraSource.setFrontHeight(size.height);
                        if (encoder != null) {
                            encoder.setAlternateSize(size.width, size.height);
                        }
                        isMatched = true;
                        break;
                    }
                }
            } else {
                return false;
            }

            // Rear-list matches are also stored as the front size and passed to setAlternateSize.
            if (isMatched == false && rearResolutions != null) {
                Iterator it = rearResolutions.iterator();
                while (it.hasNext()) {
                    Camera.Size size = (Camera.Size) it.next();
                    expectedRaw = size.width * size.height * 3 / 2;
                    if (frameSize == expectedRaw) {
                        cameraSource.setFrontWidth(size.width);
                        cameraSource.setFrontHeight(size.height);
                        if (encoder != null) {
                            encoder.setAlternateSize(size.width, size.height);
                        }
                        isMatched = true;
                        break;
                    }
                }
            }

        } else {
            int expectedRaw = rearWidth * rearHeight * 3 / 2;
            if (frameSize == expectedRaw) {
                return isMatched;
            }

            if (rearResolutions == null) {
                return false;
            }

            Iterator it = rearResolutions.iterator();
            while (it.hasNext()) {
                Camera.Size size = (Camera.Size) it.next();
                expectedRaw = size.width * size.height * 3 / 2;
                if (frameSize == expectedRaw) {
                    cameraSource.setRearWidth(size.width);
                    cameraSource.setRearHeight(size.height);
                    if (encoder != null) {
                        // The rear camera reports its new size through setInputSize, and the front
                        // camera through setAlternateSize.
                        encoder.setInputSize(size.width, size.height);
                    }
                    isMatched = true;
                    break;
                }
            }

        }
        return isMatched;
    }

    /**
     * The live queues themselves are returned, shared with the preview callback and the encode
     * thread.
     */
    public BlockingQueue getFreeQueue() {
        return this.freeQueue;
    }

    public BlockingQueue getPendingQueue() {
        return this.pendingQueue;
    }

    public long getEncodedCount() {
        return this.encodedCount;
    }

    /**
     * 编码
     */
    private class EncodeRunnable implements Runnable {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            while (encodeRunning == true) {
                DataPacket datapacket = null;
                datapacket = (DataPacket) pendingQueue.poll();
                if (null == datapacket) {
                    continue;
                }
                try {
                    // The timestamp is the packet's frameTime, in milliseconds since startTime.
                    encoder.encode(datapacket.data, datapacket.timestamp, datapacket.front, true, false);
                    freeQueue.offer(datapacket);//放回空闲队列
                } catch (InterruptedException e) {
                    Logger.e(TAG, "Error in encoding frame! ", e);
                }
            }
        }
    }

    @Override
    public void setEncoding(boolean encoding) {
        this.encoding = encoding;
    }
}
