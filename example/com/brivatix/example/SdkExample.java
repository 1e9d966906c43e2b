/*
 * Drives the SDK end to end inside one Robolectric test and prints each result with an [example]
 * prefix. Each step starts an asynchronous operation, then calls waitFor, which keeps running
 * LiveHost's started services and idling the main looper until a condition holds. Listeners record
 * progress in four volatile flags, and those conditions read the flags. The run waits for SDK init
 * before streaming, for publishing and sent packets before chat, for the connection before joining
 * a topic, and for the join before sending. Shutdown runs roughly in reverse and stops both
 * servers last.
 */
package com.brivatix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brivatix.sdk.core.EVSdk;
import com.brivatix.sdk.live.LiveHost;
import com.brivatix.sdk.live.base.EVStreamerParameter;
import com.brivatix.sdk.live.base.view.CameraPreview;
import com.brivatix.sdk.live.wrapper.EVLive;
import com.brivatix.sdk.message.wrapper.EVMessage;
import com.brivatix.sdk.message.wrapper.MessageCallback;
import com.brivatix.sdk.player.EVPlayer;
import com.brivatix.sdk.player.base.EVPlayerBase;
import com.brivatix.sdk.player.base.EVPlayerParameter;
import com.brivatix.sdk.player.base.EVVideoView;
import com.brivatix.stubs.MessageServer;
import com.brivatix.stubs.SdkServer;
import com.brivatix.stubs.ShadowFfmpegNdk;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One app's use of the SDK, run under Robolectric against the replacement servers in stubs/:
 * start the SDK, push a live stream from the camera, chat in a topic, watch the stream, stop.
 * It prints what each step gives. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Set by the player and streamer listeners and read by the polling loop; volatile so that a
     * write from whichever thread runs a listener is seen there.
     */
    private volatile boolean prepared;
    private volatile boolean published;
    /**
     * Static because Printer is a static nested class with no enclosing instance, so static fields
     * are the only ones it can set.
     */
    private static volatile boolean connected;
    private static volatile boolean joined;

    @Test
    public void run() throws Exception {
        SdkServer server = SdkServer.start();
        MessageServer messages = MessageServer.start(server);
        say("SDK server on " + server.base() + ", message server on port " + messages.getPort());
        Context app = RuntimeEnvironment.getApplication();

        EVSdk.setInitListener(new EVSdk.OnSDKInitListener() {
            @Override
            public void onSuccess() {
                say("EVSdk: init OK, trace id " + EVSdk.getTraceId());
            }

            @Override
            public void onFailed(int code, String msg) {
                say("EVSdk: init failed " + code + " " + msg);
            }
        });
        EVSdk.init(app, SdkServer.APP_ID, SdkServer.ACCESS_KEY, SdkServer.SECRET_KEY, "demo-user");
        // waitFor does not fail on timeout, so if init never succeeds the run carries on after 15
        // seconds and later steps print what went wrong.
        waitFor("SDK start", EVSdk::isInitOK);

        LiveHost.setUp(8000);
        EVLive live = new EVLive(app);
        live.setOnInfoListener(info -> {
            say("EVLive: info " + info);
            // The compound assignment keeps published true once an info code of 106 has arrived,
            // so later codes cannot clear it.
            published |= info == 106;
            return true;
        });
        live.setOnErrorListener(error -> {
            say("EVLive: error " + error);
            return true;
        });
        live.onCreate();
        live.setParameter(new EVStreamerParameter.Builder().setUseFrontCamera(false).build());
        CameraPreview preview = new CameraPreview(app, null);
        live.setCameraPreview(preview);
        // Invokes the surface callback directly so the preview behaves as if its surface had been
        // created.
        preview.surfaceCreated(preview.getHolder());
        LiveHost.startFrames(live);
        live.startStreaming("live/demo?redirect=1");
        waitFor("publishing", () -> published);
        // Needs at least 21 packets recorded by the stubbed native layer before continuing, so the
        // push has really produced output.
        waitFor("packets", () -> ShadowFfmpegNdk.sent().size() > 20);
        say("EVLive: pushing to " + ShadowFfmpegNdk.url() + ", " + ShadowFfmpegNdk.sent().size() + " packets sent");

        EVMessage message = new EVMessage(app);
        message.setMessageCallback(new Printer());
        message.connect();
        // joinTopic is issued only after Printer.onConnected has set connected, and send only
        // after onJoinOK has set joined.
        waitFor("message connection", () -> connected);
        message.joinTopic("demo");
        waitFor("topic join", () -> joined);
        message.send("demo-data", "hello, topic", "demo");
        say("EVMessage: sent 'hello, topic' to demo");
        message.addLikeCount("demo", 3);
        // With no condition to wait for, this steps for 1.5 seconds so replies to the send and the
        // like count can be delivered and printed; at 10 ms of sleep per step that is at most
        // about 150 steps.
        pause(1500);

        EVVideoView view = new EVVideoView(app);
        EVPlayer player = new EVPlayer(app);
        player.setParameter(new EVPlayerParameter.Builder().setLive(true).build());
        player.setVideoView(view);
        player.setOnPreparedListener(new EVPlayerBase.OnPreparedListener() {
            @Override
            public boolean onPrepared() {
                say("EVPlayer: prepared");
                prepared = true;
                return true;
            }
        });
        player.setOnErrorListener(new EVPlayerBase.OnErrorListener() {
            @Override
            public boolean onError(int error, int extra) {
                say("EVPlayer: error " + error + " " + extra);
                return true;
            }
        });
        player.onCreate();
        player.watchStart("live/demo?");
        // Waits for both the prepared callback and the view reporting playback.
        waitFor("playback", () -> prepared && view.isPlaying());
        say("EVPlayer: playing " + view.isPlaying());

        player.watchStop();
        say("EVPlayer: stopped, playing " + view.isPlaying());
        message.close();
        live.stopLive();
        // The push may end after stopLive returns, so this waits until the stubbed native layer
        // clears its url, and only then are frames stopped.
        waitFor("push stop", () -> ShadowFfmpegNdk.url() == null);
        LiveHost.stopFrames();
        say("EVLive: stopped after " + ShadowFfmpegNdk.sent().size() + " packets");
        // Steps for half a second so pending reports and log uploads can reach the SDK server
        // before its counts are printed.
        pause(500);
        say("SDK server received " + server.reports().size() + " reports and " + server.patches().size()
                + " log uploads");
        // The message server stops before the SDK server it was started with.
        messages.stop();
        server.stop();
        say("done");
    }

    private static void say(String line) {
        System.out.println("[example] " + line);
    }

    /** Lets the main looper and the started services run until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 s from the call: a call at t=0 keeps stepping until a check after
        // t=15000 ms, then prints a note and returns normally instead of throwing.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                say("gave up waiting for " + what);
                return;
            }
            step();
        }
    }

    private static void pause(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Loops on wall-clock time only, so the real pause can run past millis by up to one step.
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() throws InterruptedException {
        // Runs the services LiveHost has started, then drains the due main-looper tasks, where
        // Robolectric delivers posted callbacks; the 10 ms sleep lets background threads make
        // progress between passes.
        LiveHost.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /**
     * Prints every message event and sets the connected and joined flags that the run waits on;
     * the other callbacks only print.
     */
    private static class Printer implements MessageCallback {
        public void onConnected() { say("EVMessage: connected"); connected = true; }
        public void onJoinOK(List<String> users, String topic) {
            say("EVMessage: joined " + topic + ", users " + users);
            joined = true;
        }
        public void onNewMessage(String msg, String userdata, String userid, String topic) {
            say("EVMessage: message '" + msg + "' from " + userid + " in " + topic);
        }
        public void onUserJoin(List<String> users) { say("EVMessage: joined " + users); }
        public void onUserLeave(List<String> users) { say("EVMessage: left " + users); }
        public void onLikeCount(int count) { say("EVMessage: likes " + count); }
        public void onWatchingCount(int count) { say("EVMessage: watching " + count); }
        public void onWatchedCount(int count) { say("EVMessage: watched " + count); }
        public void onRiceRoll(int count) { say("EVMessage: rice rolls " + count); }
        public void onManagers(List<String> users, int type) { say("EVMessage: managers " + users + " " + type); }
        public void onShutups(List<String> users, int type) { say("EVMessage: shut up " + users + " " + type); }
        public void onKickUsers(List<String> users, int type) { say("EVMessage: kicked " + users + " " + type); }
        public void onPrivateInfo(List<String> info) { say("EVMessage: private info " + info); }
        public void onError(int code) { say("EVMessage: error " + code); }
        public void onReconnecting() { say("EVMessage: reconnecting"); }
        public void onReconnected() { say("EVMessage: reconnected"); }
        public void onReconnectFailed() { say("EVMessage: reconnect failed"); }
        public void onClose() { say("EVMessage: closed"); }
    }
}
