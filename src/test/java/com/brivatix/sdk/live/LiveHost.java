package com.brivatix.sdk.live;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.brivatix.sdk.live.base.streamer.StreamerService;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The Android host's part for live streaming under Robolectric: a back and a front camera that
 * deliver NV21 frames, codecs that pass their input through, a microphone that plays a tone, and
 * the started StreamerService run for each intent the SDK sends it.
 */
public final class LiveHost {
    // an AAC encoder's input holds 2048 samples; an AVC encoder's a whole 720p frame
    private static final int AUDIO_BUFFER = 4096;
    private static final int VIDEO_BUFFER = 1280 * 720 * 3 / 2;
    private static volatile short sToneLevel;
    private static Thread sFeeder;

    private LiveHost() {
    }

    /** Sets the host up with a microphone that hears a tone of the given level (0: silence). */
    public static void setUp(int toneLevel) {
        sToneLevel = (short) toneLevel;
        ShadowCamera.clearCameraInfo(); // and the parameters an earlier test gave the cameras
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);

        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(AUDIO_BUFFER, AUDIO_BUFFER, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(VIDEO_BUFFER, VIDEO_BUFFER, (in, out) -> out.put(in)));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build())
                .build());

        // a blocking microphone: each read takes as long as its samples last at 44.1 kHz
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int phase;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (sToneLevel * Math.sin(2 * Math.PI * 440 * phase++ / 44100));
                }
                try {
                    Thread.sleep(Math.max(1, size * 1000L / 44100));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** Runs StreamerService for every intent started since the last call. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (StreamerService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(StreamerService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** The camera the streamer has open, as the device's camera service would hold it. */
    public static Camera camera(Object live) throws Exception {
        Object streamer = field(live, "mEVStreamer");
        Object manager = field(streamer, "mCameraManager");
        if (manager == null) {
            manager = field(streamer, "mTextureCameraManager");
        }
        return manager == null ? null : (Camera) manager.getClass().getMethod("getCamera").invoke(manager);
    }

    /**
     * Delivers a grey-and-skin NV21 frame of the preview size to the camera's callback every 50 ms,
     * on the main looper: as on a device, on the thread that opened the camera and switches it.
     */
    public static synchronized void startFrames(Object live) {
        stopFrames();
        Handler main = new Handler(Looper.getMainLooper());
        sFeeder = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                CountDownLatch delivered = new CountDownLatch(1);
                main.post(() -> {
                    deliverFrame(live);
                    delivered.countDown();
                });
                try {
                    delivered.await();
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "host-camera");
        sFeeder.start();
    }

    /** Delivers one frame of the preview size to the open camera's callback, on this thread. */
    static void deliverFrame(Object live) {
        try {
            Camera camera = camera(live);
            if (camera != null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                shadowOf(camera).invokePreviewCallback(frame(size.width, size.height));
            }
        } catch (Exception e) {
            // the camera is released: try again with the next frame
        }
    }

    public static synchronized void stopFrames() {
        if (sFeeder != null) {
            sFeeder.interrupt();
            sFeeder = null;
        }
    }

    /** A frame whose luma is noisy and whose chroma is skin-coloured, so the beauty filter has work. */
    static byte[] frame(int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        java.util.Random random = new java.util.Random(7);
        for (int i = 0; i < width * height; i++) {
            nv21[i] = (byte) (120 + random.nextInt(16));
        }
        for (int i = width * height; i < nv21.length; i += 2) {
            nv21[i] = (byte) 150;      // V (Cr)
            nv21[i + 1] = (byte) 110;  // U (Cb)
        }
        return nv21;
    }

    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
