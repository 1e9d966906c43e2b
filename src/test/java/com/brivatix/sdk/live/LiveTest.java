/*
 * Robolectric tests that drive EVLive against LiveHost's fake cameras, pass-through codecs and
 * tone microphone, the stub SDK server, and ShadowFfmpegNdk, whose sent() list holds the pushed
 * audio and video packets and whose url() is null once no push runs. Each test calls setUp first,
 * which builds the SDK, the host and an EVLive whose listeners record info and error codes. stream
 * feeds frames, starts the push and waits for two info codes; assertions then count or inspect
 * sent packets. Condition waits go through await, and tearDown stops the push and waits for it to
 * end.
 */
package com.brivatix.sdk.live;

import static com.brivatix.sdk.Host.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.brivatix.sdk.Host;
import com.brivatix.sdk.core.EVSdk;
import com.brivatix.sdk.live.base.EVStreamerParameter;
import com.brivatix.sdk.live.base.audio.EVBgmPlayer;
import com.brivatix.sdk.live.base.util.Preferences;
import com.brivatix.sdk.live.base.view.CameraPreview;
import com.brivatix.sdk.live.wrapper.EVLive;
import com.brivatix.stubs.SdkServer;
import com.brivatix.stubs.ShadowFfmpegNdk;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * Listener codes in arrival order; copy-on-write lists let await poll them while the listeners
     * add to them.
     */
    private final List<Integer> infos = new CopyOnWriteArrayList<>();
    private final List<Integer> errors = new CopyOnWriteArrayList<>();
    private EVLive live;
    /**
     * Read by setUp, so a test that wants another rotation sets it before calling setUp.
     */
    private int displayRotation = 90;

    /**
     * toneLevel is the host microphone's tone amplitude: 8000 makes pushed audio loud enough for
     * loudAudioPackets, and 0 leaves it silent so only mixed music can be loud.
     */
    private void setUp(int toneLevel) throws Exception {
        Host.initSdk();
        ShadowFfmpegNdk.reset();
        LiveHost.setUp(toneLevel);
        live = new EVLive(context());
        live.setOnInfoListener(info -> infos.add(info));
        live.setOnErrorListener(error -> errors.add(error));
        live.onCreate();
        live.setParameter(new EVStreamerParameter.Builder().setUseFrontCamera(false).setIsBeautyOn(false)
                .setDisplayRotation(displayRotation).build());
    }

    /** Camera preview on a CameraPreview view, whose surface the host then creates. */
    private CameraPreview previewOnView() {
        CameraPreview preview = new CameraPreview(context(), null);
        live.setCameraPreview(preview);
        // Calling surfaceCreated by hand stands in for the view system creating the surface; after
        // it, tests expect LiveHost.camera to find an open camera.
        preview.surfaceCreated(preview.getHolder());
        return preview;
    }

    private void stream(String uri) throws Exception {
        LiveHost.startFrames(live);
        live.startStreaming(uri);
        // Returns only after the info listener has reported both 101 and 106.
        await(() -> infos.contains(101) && infos.contains(106));
    }

    @After
    public void tearDown() throws Exception {
        LiveHost.stopFrames();
        if (live != null) {
            // the push ends (and its threads with it) before the next test starts
            live.stopLive();
            await(() -> ShadowFfmpegNdk.url() == null);
            live.onDestroy();
        }
    }

    @Test
    public void startStreamingFollowsTheRedirectPushesAndStopLiveStops() throws Exception {
        setUp(8000);
        previewOnView();
        stream("live/cam9?redirect=1");
        assertEquals("rtmp://127.0.0.1/live/cam9", ShadowFfmpegNdk.url());
        SdkServer server = Host.server();
        // The match needs a report from the SDK with action publish, status success and the stream
        // name cam9 as lid.
        await(() -> server.reports().stream().anyMatch(r -> "publish".equals(r.get("action"))
                && "success".equals(r.get("status")) && "cam9".equals(r.get("lid"))));
        await(() -> count(p -> !p.audio) > 2 && count(p -> p.audio) > 2);
        assertTrue(errors.isEmpty());
        // key frames come at the interval EVStreamer sets
        List<Integer> keys = new ArrayList<>();
        await(() -> {
            keys.clear();
            int video = 0;
            for (ShadowFfmpegNdk.Packet p : ShadowFfmpegNdk.sent()) {
                if (!p.audio && p.key) {
                    keys.add(video);
                }
                // Only video packets advance the index, so keys holds positions among video frames
                // and interleaved audio does not shift them.
                video += p.audio ? 0 : 1;
            }
            return keys.size() >= 2;
        });
        // For example, key frames at video positions 0 and 25 give 25, the gap the SDK's key-frame
        // interval must produce.
        assertEquals(25, keys.get(1) - keys.get(0));

        live.stopLive();
        await(() -> ShadowFfmpegNdk.url() == null);
    }

    @Test
    public void locateAndRedirectErrorsAndAStartBeforeInitReachTheErrorListener() throws Exception {
        setUp(8000);
        previewOnView();
        // An empty stream name before the query must fail with -3001.
        live.startStreaming("live/?quality=hd");
        await(() -> errors.contains(-3001));

        // A negative redirect TTL on the stub server makes the redirect fail with -3002; finally
        // puts back 60 seconds even if the wait times out.
        Host.server().setRedirectTtl(-1);
        try {
            live.startStreaming("live/cam8?redirect=1");
            await(() -> errors.contains(-3002));
        } finally {
            Host.server().setRedirectTtl(60_000);
        }

        // EVSdk's static mTraceId is replaced by reflection and restored in finally, so the change
        // cannot outlive this test.
        Field traceId = EVSdk.class.getDeclaredField("mTraceId");
        traceId.setAccessible(true);
        Object saved = traceId.get(null);
        traceId.set(null, "");
        try {
            // A second EVLive, set up in an instance initializer, adds its errors to the same
            // list; its onCreate should report -2001 under the replaced trace id.
            new EVLive(context()) {{
                setOnErrorListener(error -> errors.add(error));
                onCreate();
            }};
            await(() -> errors.contains(-2001));
        } finally {
            traceId.set(null, saved);
        }
    }

    @Test
    public void switchAudioMuteSilencesThePushedAudio() throws Exception {
        setUp(8000);
        previewOnView();
        stream("live/mute1?");
        await(() -> loudAudioPackets() > 0);

        live.switchAudioMute();
        // The pause lets packets captured before the mute drain; only packets after the snapshot
        // taken next are checked.
        Thread.sleep(300);
        int sent = ShadowFfmpegNdk.sent().size();
        await(() -> count(p -> p.audio) > 0 && ShadowFfmpegNdk.sent().size() > sent + 10);
        List<ShadowFfmpegNdk.Packet> after = ShadowFfmpegNdk.sent().subList(sent, ShadowFfmpegNdk.sent().size());
        for (ShadowFfmpegNdk.Packet packet : after) {
            if (packet.audio) {
                assertEquals(0, peak(packet.data));
            }
        }
    }

    @Test
    public void cameraControlsChangeTheCamera() throws Exception {
        setUp(8000);
        // Only the front camera offers 640x360, so the height checked after the switch shows the
        // front camera's size was used.
        offerPreviewSizes(1, "640x360"); // a size only the front offers
        Preferences.getInstance(context()).putInt("camera_front_width", 0); // no front size stored yet
        previewOnView();
        Camera back = LiveHost.camera(live);
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());

        live.switchFlashlight();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, LiveHost.camera(live).getParameters().getFlashMode());

        int maxZoom = back.getParameters().getMaxZoom();
        live.setCameraZoom(maxZoom);
        assertEquals(maxZoom, LiveHost.camera(live).getParameters().getZoom());

        live.switchCamera();
        assertNotEquals(back, LiveHost.camera(live));
        assertEquals(360, LiveHost.camera(live).getParameters().getPreviewSize().height);
    }

    @Test
    public void theParametersDisplayRotationReachesTheCamera() throws Exception {
        displayRotation = 270;
        setUp(8000);
        previewOnView();
        // The shadow records the display orientation the SDK set, which must equal the parameter's
        // 270.
        assertEquals(270, shadowOf(LiveHost.camera(live)).getDisplayOrientation());
    }

    @Test
    @Config(shadows = CountingEGL14.class)
    public void aSurfaceTexturePreviewRendersFramesAndBeautyChangesThePushedFrames() throws Exception {
        setUp(8000);
        // A SurfaceTexture preview of 720x1280 replaces the view, so frames reach the EGL swaps
        // that CountingEGL14 counts.
        live.createPreview(new SurfaceTexture(0), 720, 1280);
        stream("live/beauty?");
        int swaps = CountingEGL14.swaps();
        // Swaps only grow, so the reading before is the baseline; more than three new swaps show
        // the preview is rendering.
        await(() -> CountingEGL14.swaps() > swaps + 3);

        // The host frames' luma is 120 plus noise of 0 to 15, so their neighbours differ by about
        // 5.3 on average (255/48 for two uniform picks); beauty must bring the spread measured
        // here below half.
        double plain = lumaSpread(newVideoFrames());
        live.switchBeauty(true);
        Thread.sleep(300);
        double smoothed = lumaSpread(newVideoFrames());
        assertTrue("beauty should smooth the frames: " + plain + " -> " + smoothed, smoothed < plain / 2);
    }

    @Test
    @Config(shadows = CountingEGL14.class)
    public void aTexturePreviewPushesAndDrawsTheOtherCameraAfterSwitchCameraToAnotherSize() throws Exception {
        setUp(8000);
        offerPreviewSizes(0, "960x540,640x480,320x240");
        offerPreviewSizes(1, "1280x720,640x360"); // sizes the rear camera doesn't offer
        Preferences.getInstance(context()).putInt("camera_rare_width", 0); // no sizes stored yet
        Preferences.getInstance(context()).putInt("camera_front_width", 0);
        live.createPreview(new SurfaceTexture(0), 1080, 1920);
        stream("live/turn?");

        // the host's frames keep coming through each switch, and one is in hand when it comes
        switchCameraAfterAFrame();
        // After the first switch the front camera runs at 1280x720, the larger of its two offered
        // sizes.
        assertEquals(720, LiveHost.camera(live).getParameters().getPreviewSize().height);
        int swaps = CountingEGL14.swaps();
        double plain = lumaSpread(newVideoFrames());
        await(() -> CountingEGL14.swaps() > swaps + 3);

        switchCameraAfterAFrame();
        // Back on the rear camera, which runs at 960x540 from its own list.
        assertEquals(540, LiveHost.camera(live).getParameters().getPreviewSize().height);
        newVideoFrames();

        // a beauty filter kept through the switches smooths the frames of either side
        live.switchBeauty(true);
        for (int i = 0; i < 4; i++) {
            switchCameraAfterAFrame();
            double smoothed = lumaSpread(newVideoFrames());
            assertTrue("beauty should smooth the frames: " + plain + " -> " + smoothed, smoothed < plain / 2);
        }
    }

    private static void offerPreviewSizes(int cameraId, String sizes) {
        // The size list set here outlasts release, so the SDK's later open of this camera id sees
        // it; LiveHost.setUp clears such parameters between tests.
        Camera camera = Camera.open(cameraId);
        camera.getParameters().set("preview-size-values", sizes);
        camera.release();
    }

    /** A frame reaches the camera's callback on the main looper, and the switch comes after it. */
    private void switchCameraAfterAFrame() {
        // deliverFrame runs on this thread and returns after the callback, so a frame is already
        // in hand when switchCamera runs.
        LiveHost.deliverFrame(live);
        live.switchCamera();
    }

    @Test
    public void startBgmPlayerMixesTheFileIntoThePushedAudioWhileTheHeadsetIsIn() throws Exception {
        // Silent microphone, so any loud audio packet must come from the background music.
        setUp(0);
        previewOnView();
        live.setBgmPlayer(EVBgmPlayer.getInstance());
        // A file that does not exist: the start returns false and the error listener gets -2002.
        assertFalse(live.startBgmPlayer(new File(context().getCacheDir(), "none.wav").getPath(), false));
        await(() -> errors.contains(-2002));

        stream("live/music?");
        // A looping one-second file at level 3000, well above loudAudioPackets' threshold of 500.
        assertTrue(live.startBgmPlayer(wav(3000).getPath(), true));
        int from = ShadowFfmpegNdk.sent().size();
        await(() -> count(p -> p.audio, from) > 5);
        // With the headset out no packet exceeds 500, so the music is kept out of the push.
        assertEquals(0, loudAudioPackets());

        live.setHeadsetPlugged(true);
        await(() -> loudAudioPackets() > 2);
        live.stopBgmPlayer();
    }

    @Test
    public void aBgmFileThatDoesNotLoopReportsItsEndOnce() throws Exception {
        setUp(0);
        EVBgmPlayer player = EVBgmPlayer.getInstance();
        AtomicInteger completions = new AtomicInteger();
        player.setOnBgmPlayerListener(new EVBgmPlayer.OnBgmPlayerListener() {
            @Override
            public void onError(int err) {
            }

            @Override
            public void onComplete() {
                completions.incrementAndGet();
            }
        });
        live.setBgmPlayer(player);
        // the second start switches from a looping file to one that ends
        assertTrue(live.startBgmPlayer(wav(3000).getPath(), true));
        assertTrue(live.startBgmPlayer(wav(3000).getPath(), false));
        await(() -> completions.get() > 0);
        Thread.sleep(300);
        assertEquals(1, completions.get());
        live.stopBgmPlayer();
    }

    private List<ShadowFfmpegNdk.Packet> newVideoFrames() throws Exception {
        // Returns only the video packets pushed after this call, once at least three of them have
        // arrived.
        int from = ShadowFfmpegNdk.sent().size();
        await(() -> count(p -> !p.audio, from) >= 3);
        List<ShadowFfmpegNdk.Packet> frames = new ArrayList<>();
        for (ShadowFfmpegNdk.Packet p : ShadowFfmpegNdk.sent().subList(from, ShadowFfmpegNdk.sent().size())) {
            if (!p.audio) {
                frames.add(p);
            }
        }
        return frames;
    }

    /** Mean absolute difference of horizontally neighbouring luma samples in the middle row. */
    private static double lumaSpread(List<ShadowFfmpegNdk.Packet> frames) {
        ShadowFfmpegNdk.Packet frame = frames.get(frames.size() - 1);
        // The luma plane is read as 360 samples wide at row 320; a row of just 120, 130, 125 would
        // give (10 + 5) / 2 = 7.5.
        int width = 360, row = 320 * width;
        double sum = 0;
        for (int x = 1; x < width; x++) {
            sum += Math.abs((frame.data[row + x] & 0xff) - (frame.data[row + x - 1] & 0xff));
        }
        return sum / (width - 1);
    }

    private static int loudAudioPackets() {
        return count(p -> p.audio && peak(p.data) > 500);
    }

    /**
     * Reads each 16-bit sample in both byte orders and keeps the smaller magnitude: bytes B8 0B
     * give 3000 little-endian and 18421 big-endian, so 3000 counts. An empty or all-zero buffer
     * gives 0.
     */
    private static int peak(byte[] pcm) {
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int le = Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
            int be = Math.abs((short) ((pcm[i + 1] & 0xff) | (pcm[i] << 8)));
            peak = Math.max(peak, Math.min(le, be) == 0 ? Math.max(le, be) : Math.min(le, be));
        }
        return peak;
    }

    private static int count(Predicate<ShadowFfmpegNdk.Packet> which) {
        return count(which, 0);
    }

    /**
     * from is clamped to the list's size, so a start past the end counts nothing instead of
     * throwing.
     */
    private static int count(Predicate<ShadowFfmpegNdk.Packet> which, int from) {
        List<ShadowFfmpegNdk.Packet> sent = ShadowFfmpegNdk.sent();
        int n = 0;
        for (ShadowFfmpegNdk.Packet p : sent.subList(Math.min(from, sent.size()), sent.size())) {
            n += which.test(p) ? 1 : 0;
        }
        return n;
    }

    /** A mono 44.1 kHz WAV file of one second at a constant level. */
    private static File wav(int level) throws Exception {
        int samples = 44100;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field: 36 header bytes plus 88200 data
        // bytes.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        // PCM format 1, one channel, 44100 Hz, byte rate 88200 (44100 × 2), block align 2, 16 bits
        // per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(44100)
                .putInt(88200).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) level);
        }
        // Always the same file in the cache directory, so each call overwrites the last.
        File file = new File(context().getCacheDir(), "bgm.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // StreamerService intents the SDK starts run only when runStartedServices picks them up,
        // so each poll runs them before testing the condition.
        Host.await(() -> {
            LiveHost.runStartedServices();
            return condition.getAsBoolean();
        });
    }
}
