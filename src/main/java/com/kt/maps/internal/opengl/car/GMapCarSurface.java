/*
 * Draws the map into a Surface handed in by a car host instead of into a View. The host's
 * setSurface and releaseSurface play the part of the texture callbacks in the TextureView variant
 * and go to the same kind of GLRenderThread; init only starts the thread. With no view, touches
 * are dropped, the layer type is LAYER_TYPE_NONE and getGLMapView returns null, so callers must
 * handle a null view. Lifecycle and snapshot calls pass through to the thread and its renderer as
 * in the view variant.
 */
package com.kt.maps.internal.opengl.car;

import android.content.Context;
import android.view.Surface;
import android.view.View;

import com.kt.maps.internal.NativeManager;
import com.kt.maps.internal.RenderScheduler;
import com.kt.maps.internal.event.TouchEventHandler;
import com.kt.maps.internal.opengl.GLRenderThread;
import com.kt.maps.internal.opengl.KtGLMapView;
import com.kt.maps.internal.opengl.MapRenderer;
import com.kt.maps.util.OnSnapshotReadyCallBack;

/**
 * The map on a car display: no View, it draws with a GLRenderThread into the Surface a car host
 * hands in with setSurface and takes back with releaseSurface.
 */
public class GMapCarSurface implements KtGLMapView {

    /**
     * Kept for getGLMapViewContext, since there is no View to take a context from.
     */
    private final Context context;
    private final GLRenderThread thread;

    public GMapCarSurface(Context context, RenderScheduler renderScheduler, NativeManager nativeManager) {
        this.context = context;
        this.thread = new GLRenderThread(nativeManager);
    }

    /** Draws into surface from now on; call again when its size changes. */
    public void setSurface(Surface surface, int width, int height) {
        // The same call serves the first surface and later size changes.
        thread.setWindow(surface, width, height);
    }

    /** Stops drawing into the surface; on return the host may release it. */
    public void releaseSurface() {
        thread.releaseWindow();
    }

    @Override
    public void init() {
        thread.start();
    }

    /** There is no view to touch. */
    @Override
    public void setTouchEventHandler(TouchEventHandler h) {
    }

    @Override
    public Context getGLMapViewContext() {
        return context;
    }

    @Override
    public MapRenderer getRenderer() {
        return thread.getRenderer();
    }

    @Override
    public void setPreserveEGLContextOnPauseForGLMapView(boolean preserve) {
        thread.setPreserveEGLContextOnPause(preserve);
    }

    @Override
    public int getLayerTypeForGLMapView() {
        // No view means no hardware or software layer.
        return View.LAYER_TYPE_NONE;
    }

    @Override
    public View getGLMapView() {
        return null;
    }

    @Override
    public void onGLMapViewPause() {
        thread.onPause();
    }

    @Override
    public void onGLMapViewResume() {
        thread.onResume();
    }

    @Override
    public void onGLMapViewDestroy() {
        // The thread is quit before its renderer is destroyed, so queued snapshots get
        // ExpiredView.
        thread.quit();
        thread.getRenderer().destroy();
    }

    @Override
    public void getSnapshot(OnSnapshotReadyCallBack cb) {
        thread.getRenderer().getSnapshot(cb);
    }
}
