/*
 * Robolectric tests that run the SDK against the server returned by Host.server and check what
 * arrives in callbacks and on the server side. Each test sends work through EVSdk, ApiHelper,
 * OkHttpRequest or QualityMonitor. It then calls Host.await, which idles the main looper until a
 * callback has fired or a matching record shows up in server.reports() or server.patches(). find
 * looks up server-side reports by one key. The Callback base lets each test override only the
 * callbacks it expects.
 */
package com.brivatix.sdk.core;

import static com.brivatix.sdk.Host.await;
import static com.brivatix.sdk.Host.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.brivatix.sdk.Host;
import com.brivatix.sdk.core.bean.AddrEntity;
import com.brivatix.sdk.core.bean.LocateInfoEntity;
import com.brivatix.sdk.core.bean.SdkInitEntity;
import com.brivatix.sdk.core.bean.StreamerStatistics;
import com.brivatix.sdk.core.net.ApiHelper;
import com.brivatix.sdk.core.net.MyRequestCallBack;
import com.brivatix.sdk.core.net.OkHttpRequest;
import com.brivatix.sdk.core.service.ResourceMonitorService;
import com.brivatix.sdk.core.stats.QualityMonitor;
import com.brivatix.stubs.SdkServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private SdkServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so the server field is set for find and the patch count checks.
        server = Host.server();
    }

    @Test
    public void initCallsBackOnTheMainThreadWithATraceId() throws Exception {
        final AtomicReference<Thread> thread = new AtomicReference<>();
        // Destroy comes before the listener is set and init is called, so the listener records the
        // onSuccess of this init call.
        EVSdk.destroy();
        EVSdk.setInitListener(new EVSdk.OnSDKInitListener() {
            @Override
            public void onSuccess() {
                thread.set(Thread.currentThread());
            }

            @Override
            public void onFailed(int code, String msg) {
            }
        });
        EVSdk.init(context(), SdkServer.APP_ID, SdkServer.ACCESS_KEY, SdkServer.SECRET_KEY, "user-a");
        await(() -> thread.get() != null);
        // The listener is cleared so later init calls in other tests do not reach this one.
        EVSdk.setInitListener(null);

        // onSuccess stored its own thread, so this proves the callback was delivered on the main
        // looper's thread.
        assertSame(Looper.getMainLooper().getThread(), thread.get());
        assertTrue(EVSdk.isInitOK());
        assertFalse(EVSdk.getTraceId().isEmpty());
    }

    @Test
    public void aLocateThatRedirectsEndsInADirectAddress() throws Exception {
        Host.initSdk();
        final List<AddrEntity> hops = new ArrayList<>();
        final ApiHelper api = ApiHelper.getInstance(context());
        // The redirect call passes this same callback, so its answer comes back to this onSuccess.
        // A direct address stops the chain. The test expects exactly two hops: one redirect, then
        // one direct address.
        api.videoLocate("live/cam1?redirect=1", new Callback<LocateInfoEntity>() {
            @Override
            public void onSuccess(String url, LocateInfoEntity result) {
                AddrEntity addr = result.getAddrs().get(0);
                hops.add(addr);
                if (!addr.isDirect()) {
                    api.liveStartRedirect(addr.getAddr(), addr.getAdd_headers(), this);
                }
            }
        });
        await(() -> hops.size() == 2);

        assertFalse(hops.get(0).isDirect());
        assertTrue(hops.get(1).isDirect());
        assertEquals("rtmp://127.0.0.1/live/cam1", hops.get(1).getAddr());
        assertEquals("cam1", hops.get(1).getLid());
    }

    @Test
    public void aQualityReportAndPatchLogsReachTheServer() throws Exception {
        Host.initSdk();
        // The nanoTime suffix makes the action unique, so find cannot match a report left by an
        // earlier test.
        String action = "probe" + System.nanoTime();
        QualityMonitor.addInterfaceRequest("http://x/y", 12, 0, "", true, "sdk", action);
        await(() -> find(server.reports(), "action", action) != null);
        Map<String, String> report = find(server.reports(), "action", action);
        assertEquals(SdkServer.APP_ID, report.get("appid"));
        assertEquals(EVSdk.getTraceId(), report.get("traceid"));
        // The delay of 12 given to addInterfaceRequest is expected back as the string "12".
        assertEquals("12", report.get("delay"));

        final List<String> answers = new ArrayList<>();
        // The count from before the loop limits the check below to the patches sent by this loop.
        int before = server.patches().size();
        // One patch is sent with gzip on and one with it off. Each body carries its own flag, and
        // only the presence of both values is checked, not their order.
        for (boolean gzip : new boolean[]{true, false}) {
            ApiHelper.getInstance(context()).postPatchLog(new JSONObject().put("gzip", gzip), gzip,
                    new Callback<String>() {
                        @Override
                        public void onSuccess(String url, String result) {
                            answers.add(url);
                        }
                    });
        }
        await(() -> answers.size() == 2);
        List<Boolean> received = new ArrayList<>();
        for (JSONObject patch : server.patches().subList(before, server.patches().size())) {
            received.add(patch.optBoolean("gzip"));
        }
        assertTrue(received.contains(true) && received.contains(false));
    }

    @Test
    public void theResourceMonitorThatInitStartsFeedsTheLiveHeartbeat() throws Exception {
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // Both values are MiB shifted into bytes. The assertions below expect memtotal 4096 and
        // memused 75.0, which is (4096 - 1024) / 4096 * 100.
        mem.totalMem = 4096L << 20;
        mem.availMem = 1024L << 20;
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mem);
        EVSdk.destroy();
        EVSdk.init(context(), SdkServer.APP_ID, SdkServer.ACCESS_KEY, SdkServer.SECRET_KEY, "user-a");
        QualityMonitor.clear();
        // The service is built from the intent that init started, taken with
        // getNextStartedService, and is then run with flags 0 and start id 1.
        ServiceController<ResourceMonitorService> service = Robolectric.buildService(ResourceMonitorService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // The wait ends once the monitor has stored a memory total. Only then is the service
        // destroyed and the heartbeat sent.
        await(() -> QualityMonitor.getQualityStatistics().getMemTotal() > 0);
        service.destroy();

        // The unique URL lets find pick out this heartbeat among all reports.
        String url = "rtmp://127.0.0.1/live/beat" + System.nanoTime();
        QualityMonitor.addLiveStatistics("beat", url, 0, "",
                new StreamerStatistics(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), "");
        await(() -> find(server.reports(), "url", url) != null);
        Map<String, String> beat = find(server.reports(), "url", url);
        assertEquals("75.0", beat.get("memused"));
        assertEquals("4096", beat.get("memtotal"));
    }

    @Test
    public void aServerErrorReachesOnErrorWithItsCode() throws Exception {
        final AtomicReference<Integer> code = new AtomicReference<>();
        // Init is called with a wrong secret, and the server is expected to answer with
        // ERR_SIGNATURE through onError.
        ApiHelper.getInstance(context()).sdkManager_init(SdkServer.APP_ID, "not-the-secret", "u",
                new Callback<SdkInitEntity>() {
                    @Override
                    public void onError(String url, int errCode, String msg) {
                        code.set(errCode);
                    }
                });
        await(() -> code.get() != null);
        assertEquals(SdkServer.ERR_SIGNATURE, (int) code.get());
    }

    @Test
    public void cancellingByTagSparesUntaggedCalls() throws Exception {
        final List<String> results = new ArrayList<>();
        OkHttpRequest request = new OkHttpRequest(context());
        request.getAsString(server.base() + "/real?appid=x", new Callback<String>() {
            @Override
            public void onSuccess(String url, String result) {
                results.add(result);
            }
        });
        // The tag was never given to the request above, so the untagged call is expected to finish
        // and deliver a result.
        request.cancelRequest("some-tag");
        await(() -> results.size() == 1);
        assertNotNull(results.get(0));
    }

    /**
     * Returns the first report whose value for key equals value, or null if there is none. A
     * report without the key gives null and never matches.
     */
    private static Map<String, String> find(List<Map<String, String>> reports, String key, String value) {
        for (Map<String, String> r : reports) {
            if (value.equals(r.get(key))) {
                return r;
            }
        }
        return null;
    }

    /**
     * onSuccess does nothing by default. onFailure throws an AssertionError with the message, so a
     * test overrides only the callbacks it expects.
     */
    private abstract static class Callback<T> extends MyRequestCallBack<T> {
        @Override
        public void onSuccess(String url, T result) {
        }

        @Override
        public void onFailure(String url, String msg) {
            throw new AssertionError(msg);
        }
    }
}
