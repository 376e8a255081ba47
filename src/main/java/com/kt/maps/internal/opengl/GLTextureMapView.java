/*
 * Shows the map in a TextureView whose SurfaceTexture is drawn by a GLRenderThread. The texture
 * callbacks installed in init hand the texture and its size to that thread, and take the thread
 * off the texture when it goes away. Pause, resume, destroy and snapshot calls pass straight to
 * the thread or to the renderer it holds. Touches go to the handler set from outside, or to the
 * default TextureView handling when no handler is set. init installs the listener and then starts
 * the thread, so it belongs at the start of the view's life.
 */
package com.kt.maps.internal.opengl;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.kt.maps.internal.NativeManager;
import com.kt.maps.internal.RenderScheduler;
import com.kt.maps.internal.event.TouchEventHandler;
import com.kt.maps.util.OnSnapshotReadyCallBack;

/**
 * The TextureView map view (mapViewCategory 1), drawn by a GLRenderThread into its SurfaceTexture.
 */
public class GLTextureMapView extends TextureView implements KtGLMapView {

    /**
     * Created with the view and kept until onGLMapViewDestroy quits it; its renderer is what
     * getRenderer and getSnapshot use.
     */
    private final GLRenderThread thread;
    private TouchEventHandler touchEventHandler;

    public GLTextureMapView(Activity activity, RenderScheduler renderScheduler, NativeManager nativeManager) {
        super(activity);
        thread = new GLRenderThread(nativeManager);
    }

    @Override
    public void init() {
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // Available and size-changed hand over the same kind of data, the texture and its
                // current size, so the thread handles both alike.
                thread.setWindow(texture, width, height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                thread.setWindow(texture, width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Returning true lets TextureView release the texture after this call, so nothing
                // may draw into it afterwards; the thread is taken off it first.
                thread.releaseWindow();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        thread.start();
    }

    @Override
    public void setTouchEventHandler(TouchEventHandler h) {
        touchEventHandler = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a handler the default TextureView touch handling applies.
        return touchEventHandler != null ? touchEventHandler.onTouchEvent(event) : super.onTouchEvent(event);
    }

    @Override
    public Context getGLMapViewContext() {
        return getContext();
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
        return getLayerType();
    }

    @Override
    public View getGLMapView() {
        return this;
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
        // The thread is quit before its renderer is destroyed; destroy then answers any queued
        // snapshots with ExpiredView.
        thread.quit();
        thread.getRenderer().destroy();
    }

    @Override
    public void getSnapshot(OnSnapshotReadyCallBack cb) {
        thread.getRenderer().getSnapshot(cb);
    }
}
