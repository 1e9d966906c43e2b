/*
 * Robolectric tests that drive a live EVPlayer bound to an EVVideoView against the SdkServer from
 * Host, checking that a stream plays, that stopping it uploads its log, that a redirect is
 * followed, and that locate and redirect failures reach the error listener. setUp builds a fresh
 * player per test and records prepared-callback threads and error events in copy-on-write lists
 * that callbacks append to while the test thread reads.
 */
package com.brivatix.sdk.player;

import static com.brivatix.sdk.Host.await;
import static com.brivatix.sdk.Host.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.brivatix.sdk.Host;
import com.brivatix.sdk.player.base.EVPlayerBase;
import com.brivatix.sdk.player.base.EVPlayerParameter;
import com.brivatix.sdk.player.base.EVVideoView;
import com.brivatix.stubs.SdkServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Errors are kept as "error <code> <extra>" strings, the exact form the tests match on.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The thread each onPrepared ran on, so a test can check it was the main looper's.
     */
    private final List<Thread> preparedOn = new CopyOnWriteArrayList<>();
    private EVPlayer player;
    private EVVideoView view;

    @Before
    public void setUp() throws Exception {
        Host.initSdk();
        view = new EVVideoView(context());
        player = new EVPlayer(context());
        player.setParameter(new EVPlayerParameter.Builder().setLive(true).build());
        player.setVideoView(view);
        player.setOnPreparedListener(new EVPlayerBase.OnPreparedListener() {
            @Override
            public boolean onPrepared() {
                preparedOn.add(Thread.currentThread());
                return true;
            }
        });
        player.setOnErrorListener(new EVPlayerBase.OnErrorListener() {
            @Override
            public boolean onError(int error, int extra) {
                events.add("error " + error + " " + extra);
                return true;
            }
        });
        player.onCreate();
    }

    @Test
    public void watchStartPlaysADirectStreamAndWatchStopStopsItAndUploadsItsLog() throws Exception {
        player.watchStart("live/cam1?quality=hd");
        await(() -> view.isPlaying());
        assertEquals(1, preparedOn.size());
        // Prepared must arrive exactly once, and on the main thread.
        assertSame(Looper.getMainLooper().getThread(), preparedOn.get(0));

        player.watchStop();
        // Checked with no wait, so watchStop must halt the view before it returns.
        assertFalse(view.isPlaying());
        // the playback's log entries are uploaded when it closes
        SdkServer server = Host.server();
        // The close upload may land after watchStop returns, hence the wait; the vid field carries
        // the stream name from the path, cam1.
        await(() -> server.patches().toString().contains("\"action\":\"close\""));
        assertTrue(server.patches().toString().contains("\"vid\":\"cam1\""));
    }

    @Test
    public void aRedirectIsFollowedToTheDirectAddress() throws Exception {
        player.watchStart("live/cam2?redirect=1");
        await(() -> view.isPlaying());
        assertTrue(events.isEmpty());
    }

    @Test
    public void locateAndRedirectErrorsReachOnError() throws Exception {
        // With no stream name before the query, locating is expected to fail as -3001 with extra
        // 0.
        player.watchStart("live/?quality=hd");
        await(() -> events.contains("error -3001 0"));

        // A negative TTL is expected to make the redirect fail as -3002; the finally restores
        // 60000 so later tests get working redirects.
        Host.server().setRedirectTtl(-1);
        try {
            player.watchStart("live/cam3?redirect=1");
            await(() -> events.contains("error -3002 0"));
        } finally {
            Host.server().setRedirectTtl(60_000);
        }
        assertFalse(view.isPlaying());
    }
}
