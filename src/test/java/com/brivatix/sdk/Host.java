package com.brivatix.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.brivatix.sdk.core.EVSdk;
import com.brivatix.stubs.SdkServer;

import java.util.function.BooleanSupplier;

/** The host's part in the tests: the replacement server, the SDK's start, the main looper. */
public final class Host {
    private Host() {
    }

    public static SdkServer server() throws Exception {
        return SdkServer.start();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Starts the SDK against the replacement server, once per class loader. */
    public static void initSdk() throws Exception {
        server();
        if (!EVSdk.isInitOK()) {
            EVSdk.init(context(), SdkServer.APP_ID, SdkServer.ACCESS_KEY, SdkServer.SECRET_KEY, "user-a");
            await(EVSdk::isInitOK);
        }
    }
}
