/*
 * The contract GMap draws through, implemented both by a TextureView wrapper and by a car surface
 * with no View. Each passes render-thread control (start, pause, resume, destroy), the renderer
 * and snapshots through to the same MapRenderer.
 */
package com.kt.maps.internal.opengl;

import android.content.Context;
import android.view.View;

import com.kt.maps.internal.event.TouchEventHandler;
import com.kt.maps.util.OnSnapshotReadyCallBack;

/**
 * What GMap needs from the GL map view it draws into: a GLSurfaceView, a TextureView or a car
 * surface.
 */
public interface KtGLMapView {
    /**
     * Starts the implementation's render thread.
     */
    void init();

    void setTouchEventHandler(TouchEventHandler h);

    Context getGLMapViewContext();

    /**
     * The renderer owned by the implementation's render thread.
     */
    MapRenderer getRenderer();

    void setPreserveEGLContextOnPauseForGLMapView(boolean preserve);

    int getLayerTypeForGLMapView();

    /** The Android view, or null when there is none (car surface). */
    View getGLMapView();

    void onGLMapViewPause();

    void onGLMapViewResume();

    void onGLMapViewDestroy();

    /** Captures the next drawn frame and posts it to cb on the main thread. */
    void getSnapshot(OnSnapshotReadyCallBack cb);
}
