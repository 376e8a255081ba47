/*
 * Bridges the GL thread's Renderer callbacks to the native engine, using the NativeManager handle
 * and skipping engine calls while that handle is not positive. Drawing is on demand: the engine
 * calls requestRender, which runs the owning view's drawRequest, and that view's thread then calls
 * onDrawFrame. Snapshots may be queued from any thread. They are read from the framebuffer right
 * after the next drawn frame and delivered on the main thread, and destroy answers any left over
 * with ExpiredView. surfaceReady limits onSurfaceReady to the first onSurfaceChanged.
 */
package com.kt.maps.internal.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.kt.geom.model.UTMK;
import com.kt.maps.internal.NativeManager;
import com.kt.maps.internal.util.Logger;
import com.kt.maps.model.Point;
import com.kt.maps.model.ResourceDescriptor;
import com.kt.maps.util.OnSnapshotReadyCallBack;
import com.kt.maps.util.OnSnapshotReadyCallBack.CaptureCode;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL renderer shared by every map view. It passes the GL thread's surface and frame events to
 * the engine, and the engine calls requestRender() when it wants a frame drawn.
 */
public class MapRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "MapRenderer";

    private final NativeManager nativeManager;
    /** Asks the owning view's GL thread to draw one frame. */
    private final Runnable drawRequest;
    /**
     * Filled from any thread by getSnapshot; drained on the GL thread by onDrawFrame and again by
     * destroy.
     */
    private final Queue<OnSnapshotReadyCallBack> snapshots = new ConcurrentLinkedQueue<>();
    /**
     * volatile because it is set outside the GL thread and read on it in onSurfaceChanged.
     */
    private volatile RendererListener listener;
    /**
     * Once true it is never reset, so a later surface or size change does not announce readiness
     * again.
     */
    private boolean surfaceReady;
    /**
     * Last surface size; readPixels sizes its read from these, so both are 0 before the first
     * onSurfaceChanged.
     */
    private int width, height;

    public MapRenderer(NativeManager nativeManager, Runnable drawRequest) {
        this.nativeManager = nativeManager;
        this.drawRequest = drawRequest;
        // The engine's renderer is created against the handle at construction, before any surface
        // exists.
        nativeInitRenderer(nativeManager.getNativeHandle());
    }

    public void setRendererListener(RendererListener listener) {
        this.listener = listener;
    }

    /** Called by the engine (after RenderScheduler's onRenderFrame) to have the next frame drawn. */
    public void requestRender() {
        drawRequest.run();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        final long handle = nativeManager.getNativeHandle();
        // A handle of 0 or less means there is no engine to talk to, and the callback then does
        // nothing.
        if (handle > 0) {
            nativeOnSurfaceCreated(handle);
        }
    }

    /** The first call, once the surface has its size, tells the listener the surface is ready. */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        final long handle = nativeManager.getNativeHandle();
        if (handle > 0) {
            nativeOnSurfaceChanged(handle, width, height);
        }
        // Checked after the engine has the new size, so the listener sees a surface that is
        // already sized.
        if (!surfaceReady) {
            surfaceReady = true;
            final RendererListener l = listener;
            if (l != null) {
                l.onSurfaceReady();
            }
        }
    }

    /** Draws the frame, then serves the snapshots asked for since the last frame. */
    @Override
    public void onDrawFrame(GL10 gl) {
        final long handle = nativeManager.getNativeHandle();
        if (handle > 0) {
            nativeOnDrawFrame(handle);
        }
        OnSnapshotReadyCallBack cb;
        // Each queued callback gets its own read of the same frame, so two requests made before
        // one frame give two separate bitmaps.
        while ((cb = snapshots.poll()) != null) {
            final Bitmap bitmap = readPixels();
            post(cb, bitmap, bitmap == null ? CaptureCode.GlException : CaptureCode.Success);
        }
    }

    /** Queues cb for the next drawn frame and asks for that frame. */
    public void getSnapshot(OnSnapshotReadyCallBack cb) {
        snapshots.add(cb);
        // The render is requested so the callback is served even when the engine would not draw on
        // its own.
        requestRender();
    }

    public Point getViwportPointFromModelPoint(UTMK point) {
        final float[] p = nativeGetViewportPointFromModelPoint(nativeManager.getNativeHandle(), point.x, point.y);
        // A null array from the engine becomes a null Point.
        return p == null ? null : new Point(p[0], p[1]);
    }

    public void setSyetemImage(ResourceDescriptor img, ResourceDescriptor info) {
        nativeSetSystemImage(nativeManager.getNativeHandle(), img, info);
    }

    /** Releases the engine's renderer; snapshots still waiting get ExpiredView. */
    public void destroy() {
        // The native renderer is released first; only callbacks queued by the time of this drain
        // get ExpiredView.
        nativeDestroyRenderer(nativeManager.getNativeHandle());
        OnSnapshotReadyCallBack cb;
        while ((cb = snapshots.poll()) != null) {
            post(cb, null, CaptureCode.ExpiredView);
        }
    }

    /** Reads the current frame into a bitmap, top row first; null on a GL error. */
    private Bitmap readPixels() {
        try {
            // 4 bytes per RGBA pixel; a 1000 x 800 frame has a stride of 4000 and needs a
            // 3,200,000-byte buffer.
            final int stride = width * 4;
            final ByteBuffer buf = ByteBuffer.allocateDirect(stride * height);
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
            // Checked right after the read so that a failed read yields null rather than a garbage
            // bitmap.
            final int error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR) {
                Logger.w(TAG, "glReadPixels failed: {}", error);
                return null;
            }
            // GL rows start at the bottom, bitmap rows at the top.
            final byte[] src = new byte[stride * height];
            final byte[] dst = new byte[src.length];
            buf.get(src);
            for (int y = 0; y < height; y++) {
                // Row y goes to row height-1-y; with a height of 800, GL row 0 (the bottom)
                // becomes bitmap row 799.
                System.arraycopy(src, y * stride, dst, (height - 1 - y) * stride, stride);
            }
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The bytes are copied as they are, four per pixel in the order read.
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(dst));
            return bitmap;
        } catch (RuntimeException e) {
            Logger.w(TAG, "snapshot failed", e);
            return null;
        }
    }

    private static void post(final OnSnapshotReadyCallBack cb, final Bitmap bitmap, final CaptureCode code) {
        // A Handler on the main Looper per callback, so the callback runs on the main thread after
        // the GL thread has moved on.
        new Handler(Looper.getMainLooper()).post(() -> cb.onSnapshotReady(bitmap, code));
    }

    private native void nativeInitRenderer(long handle);

    private native void nativeDestroyRenderer(long handle);

    private native void nativeOnSurfaceCreated(long handle);

    private native void nativeOnSurfaceChanged(long handle, int width, int height);

    private native void nativeOnDrawFrame(long handle);

    private native float[] nativeGetViewportPointFromModelPoint(long handle, double x, double y);

    private native void nativeSetSystemImage(long handle, ResourceDescriptor img, ResourceDescriptor info);
}
