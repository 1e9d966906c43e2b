/*
 * Holds one EGL display, context and window surface, which create builds and destroy tears down,
 * plus a GL program and three textures that rendering builds on its first frame. The calls run in
 * the order create, then rendering any number of times, then destroy; update may come in between.
 * rendering does nothing while the window surface is missing or cannot be made current, so a
 * failed create leaves it idle. The view size fields are volatile, so a size set by update on
 * another thread is seen by the next rendering.
 */
package com.brivatix.sdk.live.base.render;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.brivatix.sdk.core.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws I420 frames onto a SurfaceTexture with EGL14 and GLES20: the three planes go into three
 * luminance textures and a fragment shader turns them into RGB, scaled to the view. create() makes
 * the EGL window surface; the GL objects are made on the thread that renders, the first time it
 * does.
 */
public class GLESRender implements IRender {
    private static final String TAG = GLESRender.class.getSimpleName();

    /**
     * Passes the clip-space corner position straight through and hands its texture coordinate to
     * the fragment shader.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";
    /**
     * Limited-range YCbCr to RGB, read from the red channel because a luminance texture repeats
     * its byte into red, green and blue. Example: Y 235 (0.9216) with U and V at 128 (0.5) gives y
     * = 1.164 * (0.9216 - 0.0625) = 1.0, and u = v = 0, so the pixel is white.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D yTex;\n"
            + "uniform sampler2D uTex;\n"
            + "uniform sampler2D vTex;\n"
            + "void main() {\n"
            + "  float y = 1.164 * (texture2D(yTex, vTexCoord).r - 0.0625);\n"
            + "  float u = texture2D(uTex, vTexCoord).r - 0.5;\n"
            + "  float v = texture2D(vTex, vTexCoord).r - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.596 * v, y - 0.392 * u - 0.813 * v, y + 2.017 * u, 1.0);\n"
            + "}\n";

    /**
     * The four corners of clip space in triangle-strip order: bottom-left, bottom-right, top-left,
     * top-right.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * The bottom corners get t = 1, the last uploaded row, and the top corners get t = 0, the
     * first row, so the frame's first row is drawn at the top.
     */
    private static final float[] TEX = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    /**
     * Same as TEX with s swapped, so the frame's left edge lands on the right of the view.
     */
    private static final float[] TEX_MIRRORED = {1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f};

    /**
     * Start at the EGL "no object" values, so rendering can tell nothing was made and destroy can
     * tell there is nothing to tear down.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * 0 means "not built for the current context"; rendering builds it on demand and destroy sets
     * it back to 0.
     */
    private int program;
    /**
     * Texture names for the Y, U and V planes, used on texture units 0, 1 and 2.
     */
    private final int[] textures = new int[3];
    private int positionHandle;
    private int texCoordHandle;
    /**
     * Direct buffers in native byte order, as glVertexAttribPointer reads client memory directly.
     */
    private final FloatBuffer quad = floats(QUAD);
    private final FloatBuffer tex = floats(TEX);
    private final FloatBuffer texMirrored = floats(TEX_MIRRORED);

    /**
     * Set once in create; rendering derives the plane offsets and sizes in buff from them.
     */
    private int frameWidth;
    private int frameHeight;
    private volatile int viewWidth;
    private volatile int viewHeight;

    /**
     * frameWidth and frameHeight are the I420 frames' size in pixels, viewWidth and viewHeight
     * the size to draw them at.
     */
    @Override
    public void create(SurfaceTexture surface, int pixelFormat, int frameWidth, int frameHeight,
                       int viewWidth, int viewHeight) {
        // The sizes are stored before any EGL call, so they hold even when create returns early on
        // an EGL failure.
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version into version[0] and the minor into version[1]. An
        // early return leaves eglSurface unset, which keeps rendering idle.
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            Logger.e(TAG, "no EGL display");
            return;
        }
        // 8-bit red, green and blue, a config that can run ES 2.0, and window surfaces; the list
        // ends with EGL_NONE.
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one matching config; numConfigs[0] of 0 means none matched.
        if (!EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] == 0) {
            Logger.e(TAG, "no EGL config");
            return;
        }
        // Client version 2 matches the GLES20 calls and the shaders below.
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        // The window surface wraps the SurfaceTexture; each eglSwapBuffers in rendering hands a
        // drawn frame to it.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface,
                new int[]{EGL14.EGL_NONE}, 0);
    }

    @Override
    public void update(int width, int height) {
        // Takes effect at the next rendering's glViewport.
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Draws one I420 frame, mirrored left to right when asked (the front camera).
     */
    @Override
    public void rendering(byte[] buff, boolean needFlipHorizontally) {
        // The context is made current on the calling thread for every frame, and the GL objects
        // below belong to it.
        if (eglSurface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            return;
        }
        // initGL runs here, on the thread that now holds the context. If it fails, program stays 0
        // and the next frame tries again.
        if (program == 0 && !initGL()) {
            return;
        }
        // I420 layout: Y is w*h bytes, then U and V are each (w/2)*(h/2). For 640x480, U starts at
        // 307200 and V at 307200 + 76800 = 384000, in 460800 bytes in all.
        int lumaSize = frameWidth * frameHeight;
        int chromaWidth = frameWidth / 2;
        int chromaHeight = frameHeight / 2;
        // The frame is stretched to the whole view, whatever its aspect ratio.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glUseProgram(program);
        upload(0, buff, 0, frameWidth, frameHeight);
        upload(1, buff, lumaSize, chromaWidth, chromaHeight);
        upload(2, buff, lumaSize + chromaWidth * chromaHeight, chromaWidth, chromaHeight);
        // Two floats per vertex, tightly packed (stride 0).
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0,
                needFlipHorizontally ? texMirrored : tex);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        // Four vertices in a strip make two triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    @Override
    public void destroy() {
        // The context is released from this thread before the surface and context are destroyed
        // and the display terminated.
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglTerminate(eglDisplay);
        }
        // With the handles reset, a later rendering returns at once, and a later create starts
        // from scratch.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        // The program belonged to the destroyed context, so the next context gets a new one from
        // initGL.
        program = 0;
    }

    /**
     * Compiles both shaders, links them, looks up the two attributes, makes three textures with
     * linear filtering and edge clamping, and binds each sampler to its texture unit. Returns
     * false when either shader fails to compile or no program can be made.
     */
    private boolean initGL() {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        program = GLES20.glCreateProgram();
        if (vertex == 0 || fragment == 0 || program == 0) {
            Logger.e(TAG, "failed to build the YUV program");
            // Reset to 0, so rendering tries the build again on its next frame.
            program = 0;
            return false;
        }
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        // glUniform1i below sets uniforms of the program in use, so the program is selected first.
        GLES20.glUseProgram(program);
        GLES20.glGenTextures(3, textures, 0);
        String[] samplers = {"yTex", "uTex", "vTex"};
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // ES 2.0 samples textures with non-power-of-two sizes, such as 640x480, only with
            // clamp-to-edge wrapping and no mipmaps.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Sampler i reads unit i, matching upload's glActiveTexture(GL_TEXTURE0 + plane) for
            // plane i.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
        }
        return true;
    }

    /**
     * Replaces the whole texture for one plane with glTexImage2D on each frame, reading width *
     * height bytes from buff at offset.
     */
    private void upload(int plane, byte[] buff, int offset, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + plane);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[plane]);
        // Rows are tightly packed bytes of any length. For example, a 90-pixel-wide frame has
        // 45-byte chroma rows, which the default 4-byte alignment would misread.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // ByteBuffer.wrap sets the buffer's position to offset, so GL starts reading at the
        // plane's first byte.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(buff, offset, width * height));
    }

    /**
     * Returns 0 when compilation fails, so initGL only has to test for zero.
     */
    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        return status[0] == 0 ? 0 : shader;
    }

    private static FloatBuffer floats(float[] values) {
        // 4 bytes per float. Position goes back to 0 after put, so GL reads from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
