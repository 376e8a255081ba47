/*
 * Drives a MapRenderer on its own EGL14 thread. Callers change shared state (window, size and
 * flags) under this object's monitor and notify; loop waits on that monitor until a frame is due.
 * It then does EGL setup under the lock and calls the renderer outside it. releaseWindow and quit
 * block until the thread acknowledges them, by clearing windowChanged or by setting exited in
 * run's finally, so start must be called first or those waits return at once because the thread is
 * not alive.
 */
package com.kt.maps.internal.opengl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.kt.maps.internal.NativeManager;
import com.kt.maps.internal.util.Logger;

/**
 * A small EGL14 render thread, for views without GLSurfaceView's own thread (TextureView, car
 * surface). It owns the MapRenderer and draws into the window it is handed (a SurfaceTexture or a
 * Surface) only when a frame is requested. A failure to set up EGL ends the thread quietly.
 */
public class GLRenderThread extends Thread {

    private static final String TAG = "GLRenderThread";

    private final MapRenderer renderer;

    // Guarded by this.
    private Object window;
    /**
     * width and height are the latest size from setWindow; loop copies them under the lock before
     * onSurfaceChanged.
     */
    private int width, height;
    /**
     * windowChanged: the surface must be rebuilt; sizeChanged: onSurfaceChanged is due;
     * renderRequested: a frame is due; exited: run has released EGL.
     */
    private boolean windowChanged, sizeChanged, renderRequested, paused, preserveContext, quit, exited;

    // Used only on this thread; null when absent.
    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;
    private EGLSurface surface;

    public GLRenderThread(NativeManager nativeManager) {
        super(TAG);
        this.renderer = new MapRenderer(nativeManager, this::requestRender);
    }

    public MapRenderer getRenderer() {
        return renderer;
    }

    /** Draws into window from now on; called again with the same window when its size changes. */
    public synchronized void setWindow(Object window, int width, int height) {
        // Compared by identity and or-ed in, so a change still pending is not cleared: after
        // setWindow(A) then setWindow(B), a call with B and a new size keeps windowChanged true.
        windowChanged |= window != this.window;
        this.window = window;
        this.width = width;
        this.height = height;
        // Both flags are set, so even a same-window resize leads to onSurfaceChanged with the new
        // size and then a frame.
        sizeChanged = renderRequested = true;
        notifyAll();
    }

    /** Stops using the window and returns once its EGL surface is gone. */
    public synchronized void releaseWindow() {
        setWindow(null, 0, 0);
        // wait releases the monitor, so loop can destroy the surface and clear windowChanged;
        // exited and isAlive end the wait if the thread has ended or never started, and an
        // interrupt ends it early.
        while (windowChanged && !exited && isAlive()) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void requestRender() {
        renderRequested = true;
        notifyAll();
    }

    public synchronized void setPreserveEGLContextOnPause(boolean preserve) {
        preserveContext = preserve;
    }

    /** Stops drawing; without a preserved context the EGL surface and context are released. */
    public synchronized void onPause() {
        // Only sets the flag; the EGL release itself happens on the render thread in loop.
        paused = true;
        notifyAll();
    }

    public synchronized void onResume() {
        paused = false;
        // A frame is requested so the view is redrawn as soon as drawing resumes.
        renderRequested = true;
        notifyAll();
    }

    /** Ends the thread and waits for it to release EGL. */
    public synchronized void quit() {
        quit = true;
        notifyAll();
        while (!exited && isAlive()) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public void run() {
        // Any failure, including EGL setup errors, is logged and ends the thread; finally still
        // releases EGL and sets exited, waking quit and releaseWindow.
        try {
            loop();
        } catch (Throwable t) {
            Logger.w(TAG, "EGL thread ended", t);
        } finally {
            synchronized (this) {
                try {
                    releaseEgl(true);
                } catch (Throwable ignored) {
                }
                exited = true;
                notifyAll();
            }
        }
    }

    private void loop() throws InterruptedException {
        while (true) {
            // Values copied under the lock so the renderer runs outside it and caller threads
            // never block on a frame.
            final boolean created, changed;
            final int w, h;
            synchronized (this) {
                while (true) {
                    if (quit) {
                        return;
                    }
                    if (windowChanged) {
                        // Only the surface is destroyed; the context survives, so the new window
                        // gets a fresh surface but onSurfaceCreated is not called again.
                        releaseEgl(false);
                        windowChanged = false;
                        notifyAll();
                    }
                    // Runs on every pass while paused; repeated calls cost nothing because
                    // releaseEgl returns early once display is null.
                    if (paused && !preserveContext) {
                        releaseEgl(true);
                    }
                    // A frame is drawn only unpaused with a window and with something to do: after
                    // releaseWindow (window null) or onPause, the thread waits.
                    if (!paused && window != null && (surface == null || sizeChanged || renderRequested)) {
                        break;
                    }
                    wait();
                }
                // A new context means the renderer's GL state is gone, so onSurfaceCreated must
                // run before drawing.
                created = context == null;
                if (created) {
                    createContext();
                }
                // A new surface also gets onSurfaceChanged, so the renderer always knows the size
                // of the surface it draws into.
                changed = sizeChanged || surface == null;
                if (surface == null) {
                    // window is whatever setWindow received, a SurfaceTexture or a Surface, which
                    // this EGL14 overload accepts as an Object.
                    surface = EGL14.eglCreateWindowSurface(display, config, window, new int[] { EGL14.EGL_NONE }, 0);
                    if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
                        throw new IllegalStateException("eglCreateWindowSurface failed");
                    }
                }
                if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
                    throw new IllegalStateException("eglMakeCurrent failed");
                }
                // Cleared before drawing, so a request arriving during the frame triggers another
                // pass instead of being lost.
                sizeChanged = renderRequested = false;
                w = width;
                h = height;
            }
            if (created) {
                // The GL and config arguments are null; only the call order matters here.
                renderer.onSurfaceCreated(null, null);
            }
            if (changed) {
                renderer.onSurfaceChanged(null, w, h);
            }
            renderer.onDrawFrame(null);
            EGL14.eglSwapBuffers(display, surface);
        }
    }

    private void createContext() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == null || !EGL14.eglInitialize(display, new int[2], 0, new int[2], 1)) {
            throw new IllegalStateException("no EGL display");
        }
        // RGBA 8888 with a 16-bit depth buffer, renderable with ES 2, ending with EGL_NONE.
        final int[] attribs = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 16,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE };
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] count = new int[1];
        // Asks for at most one matching config; count[0] is 0 when none matched.
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new IllegalStateException("no EGL config");
        }
        config = configs[0];
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
        // context is reset to null so releaseEgl does not destroy a handle that never existed;
        // display stays set, so the final release still terminates it.
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            context = null;
            throw new IllegalStateException("eglCreateContext failed");
        }
    }

    /** Destroys the window surface and, if withContext, the context and display too. */
    private void releaseEgl(boolean withContext) {
        // A null display means nothing was set up or all was already released, so run's finally
        // may call this after any partial setup.
        if (display == null) {
            return;
        }
        // Unbinding first lets EGL free the surface and context right away; a current surface or
        // context is kept alive until it is unbound.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (surface != null) {
            EGL14.eglDestroySurface(display, surface);
            surface = null;
        }
        if (withContext) {
            if (context != null) {
                EGL14.eglDestroyContext(display, context);
                context = null;
            }
            EGL14.eglTerminate(display);
            display = null;
        }
    }
}
