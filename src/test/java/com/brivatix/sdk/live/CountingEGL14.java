/*
 * Stands in for EGL14 under Robolectric, counting each eglSwapBuffers call on any surface and
 * always reporting success.
 */
package com.brivatix.sdk.live;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

/** Robolectric's EGL14, counting the frames swapped onto window surfaces. */
@Implements(EGL14.class)
public class CountingEGL14 extends ShadowEGL14 {
    /**
     * Shared by all instances and never reset, so callers compare against a count read beforehand.
     */
    private static final AtomicInteger SWAPS = new AtomicInteger();

    public static int swaps() {
        return SWAPS.get();
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        SWAPS.incrementAndGet();
        return true;
    }
}
