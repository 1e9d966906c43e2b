/*
 * Wraps a compiled RenderScript kernel so Java code can set its global variables and run it over
 * byte images. The short constructor finds the raw resource named by SCRIPT_NAME in the
 * application's package and passes it to the full constructor. The full constructor loads the
 * script and builds the element types. Each setter writes a script global through its slot number
 * and keeps a Java copy, which the matching getter returns. Field and kernel IDs expose the same
 * slots for script groups. skinBlur checks both allocations against U8 and against each other
 * before launching the kernel.
 */
package com.brivatix.sdk.live;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

/**
 * Java binding for the "skinblur" RenderScript kernel loaded from raw resources.
 */
public class SkinBlurScript extends ScriptC {
    /**
     * Raw resource name looked up at run time by the one-argument constructor;
     * Resources.getIdentifier returns 0 when no such resource exists.
     */
    private static final String SCRIPT_NAME = "skinblur";
    /**
     * Slot of the kernel inside the compiled script, shared by getKernelID and the forEach launch
     * so both address the same kernel.
     */
    private static final int FOREACH_KERNEL = 1;

    /**
     * Slot numbers 0 to 6 must match the order of the globals in the compiled script, because
     * setVar and createFieldID address variables only by index.
     */
    private static final int IN_SLOT = 0;
    private Allocation input;
    private Element elementAllocation;

    private static final int WIDTH_SLOT = 1;
    private int width;
    private Element elementI32;

    private static final int HEIGHT_SLOT = 2;
    private int height;

    private static final int THRESHOLD_SLOT = 3;
    private int threshold;

    private static final int SIGMA_SLOT = 4;
    private float sigma;
    private Element elementF32;

    private static final int ITERATIONS_SLOT = 5;
    private int iterations;

    private static final int CHANNELS_SLOT = 6;
    private int channels;
    private Element elementU8;

    private FieldPacker fieldPackerF;
    private FieldPacker fieldPackerG;
    private FieldPacker fieldPackerH;

    public SkinBlurScript(RenderScript rs) {
        // Resolves the resource id through the application context, so the script must be packaged
        // as a raw resource of this app.
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier(SCRIPT_NAME, "raw", rs.getApplicationContext().getPackageName()));
    }

    public SkinBlurScript(RenderScript rs, Resources resources, int resId) {
        // ScriptC loads and creates the native script here; the element lookups below use the same
        // RenderScript context.
        super(rs, resources, resId);
        elementAllocation = Element.ALLOCATION(rs);
        elementI32 = Element.I32(rs);
        elementF32 = Element.F32(rs);
        // The U8 element is the reference type that skinBlur compares both allocations against.
        elementU8 = Element.U8(rs);
    }

    public synchronized void setInput(Allocation in) {
        // Writes the script first and the cache second, so the cache does not change if setVar
        // throws; synchronized keeps the pair consistent across concurrent setters.
        setVar(IN_SLOT, in);
        input = in;
    }

    /**
     * Returns the cached Java copy, not a value read back from the script; it is null before any
     * setInput.
     */
    public Allocation getInput() {
        return input;
    }

    public Script.FieldID getInputFieldID() {
        // Builds a FieldID for the input slot, for binding this global inside a script group.
        return createFieldID(IN_SLOT, null);
    }

    public synchronized void setWidth(int w) {
        setVar(WIDTH_SLOT, w);
        width = w;
    }

    /**
     * Like each int getter here, this returns 0 until its setter runs, because the cache starts at
     * the Java default.
     */
    public int getWidth() {
        return width;
    }

    public Script.FieldID getWidthFieldID() {
        return createFieldID(WIDTH_SLOT, null);
    }

    public synchronized void setHeight(int h) {
        setVar(HEIGHT_SLOT, h);
        height = h;
    }

    public int getHeight() {
        return height;
    }

    public Script.FieldID getHeightFieldID() {
        return createFieldID(HEIGHT_SLOT, null);
    }

    public synchronized void setThreshold(int v) {
        setVar(THRESHOLD_SLOT, v);
        threshold = v;
    }

    public int getThreshold() {
        return threshold;
    }

    public Script.FieldID getThresholdFieldID() {
        return createFieldID(THRESHOLD_SLOT, null);
    }

    public synchronized void setSigma(float v) {
        setVar(SIGMA_SLOT, v);
        sigma = v;
    }

    public float getSigma() {
        return sigma;
    }

    public Script.FieldID getSigmaFieldID() {
        return createFieldID(SIGMA_SLOT, null);
    }

    public synchronized void setIterations(int v) {
        setVar(ITERATIONS_SLOT, v);
        iterations = v;
    }

    public int getIterations() {
        return iterations;
    }

    public Script.FieldID getIterationsFieldID() {
        return createFieldID(ITERATIONS_SLOT, null);
    }

    public synchronized void setChannels(int v) {
        setVar(CHANNELS_SLOT, v);
        channels = v;
    }

    public int getChannels() {
        return channels;
    }

    public Script.FieldID getChannelsFieldID() {
        return createFieldID(CHANNELS_SLOT, null);
    }

    public Script.KernelID getKernelID() {
        // Builds a new KernelID on every call, for adding the forEach kernel to a script group.
        return createKernelID(FOREACH_KERNEL, 43, null, null);
    }

    public void skinBlur(Allocation ain, Allocation aout) {
        // Null launch options run the kernel over the whole allocation.
        skinBlur(ain, aout, null);
    }

    public void skinBlur(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        // Both element checks run before the shape check, so a wrong element type is reported even
        // when the sizes also differ.
        if (!ain.getType().getElement().isCompatible(elementU8)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        if (!aout.getType().getElement().isCompatible(elementU8)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        Type t0 = ain.getType();
        Type t1 = aout.getType();
        // Every dimension must match: for example, a 640 by 360 input with a 640 by 480 output
        // fails on getY and throws before any kernel work starts.
        if ((t0.getCount() != t1.getCount()) || (t0.getX() != t1.getX()) || (t0.getY() != t1.getY()) || (t0.getZ() != t1.getZ()) || (t0.hasFaces() != t1.hasFaces()) || (t0.hasMipmaps() != t1.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // Queues kernel slot 1 with no user data; sc, when non-null, limits the launch region.
        forEach(FOREACH_KERNEL, ain, aout, null, sc);
    }
}
