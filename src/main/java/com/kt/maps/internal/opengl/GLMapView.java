/*
 * Adapts GLSurfaceView to the KtGLMapView interface, so the map runs on GLSurfaceView's own render
 * thread with a MapRenderer. The renderer is handed this view's requestRender, and with
 * RENDERMODE_WHEN_DIRTY that is what triggers frames. init must run once after construction,
 * before the view draws. Lifecycle and snapshot calls are forwarded to GLSurfaceView or the
 * renderer, and touches go to the TouchEventHandler once one is set.
 */
package com.kt.maps.internal.opengl;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import com.kt.maps.internal.NativeManager;
import com.kt.maps.internal.RenderScheduler;
import com.kt.maps.internal.event.TouchEventHandler;
import com.kt.maps.util.OnSnapshotReadyCallBack;

/**
 * The GLSurfaceView map view (mapViewCategory 0): GLES 2, drawn only when the engine asks.
 */
public class GLMapView extends GLSurfaceView implements KtGLMapView {

    private final MapRenderer renderer;
    private TouchEventHandler touchEventHandler;

    public GLMapView(Activity activity, RenderScheduler renderScheduler, NativeManager nativeManager) {
        super(activity);
        // The method reference passes GLSurfaceView.requestRender, so when the renderer asks for a
        // frame, onDrawFrame runs on the GL thread.
        renderer = new MapRenderer(nativeManager, this::requestRender);
    }

    @Override
    public void init() {
        // The order matters: GLSurfaceView requires the client version before setRenderer, and
        // setRenderMode needs the GL thread that setRenderer creates. A second init would throw,
        // since setRenderer may be called only once.
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void setTouchEventHandler(TouchEventHandler h) {
        touchEventHandler = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a handler set, it alone decides whether the event is consumed; the default View
        // handling is skipped.
        return touchEventHandler != null ? touchEventHandler.onTouchEvent(event) : super.onTouchEvent(event);
    }

    @Override
    public Context getGLMapViewContext() {
        return getContext();
    }

    @Override
    public MapRenderer getRenderer() {
        return renderer;
    }

    @Override
    public void setPreserveEGLContextOnPauseForGLMapView(boolean preserve) {
        setPreserveEGLContextOnPause(preserve);
    }

    @Override
    public int getLayerTypeForGLMapView() {
        return getLayerType();
    }

    @Override
    public View getGLMapView() {
        return this;
    }

    @Override
    public void onGLMapViewPause() {
        onPause();
    }

    @Override
    public void onGLMapViewResume() {
        onResume();
    }

    /** GLSurfaceView's own thread ends when the view leaves its window. */
    @Override
    public void onGLMapViewDestroy() {
        renderer.destroy();
    }

    @Override
    public void getSnapshot(OnSnapshotReadyCallBack cb) {
        renderer.getSnapshot(cb);
    }
}
