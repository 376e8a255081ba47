/*
 * Copies each MotionEvent into plain arrays and hands them to the engine with the native handle,
 * so the engine sees every pointer of the event in one call. It always reports the event as
 * consumed.
 */
package com.kt.maps.internal.event;

import android.view.MotionEvent;

import com.kt.maps.internal.NativeManager;

/**
 * Hands the map view's touch events to the engine, which turns them into pan, zoom, tap and long
 * press.
 */
public class EventManager {

    private final NativeManager nativeManager;

    public EventManager(NativeManager nativeManager) {
        this.nativeManager = nativeManager;
    }

    /** Passes the masked action, every pointer's position and the event time to the engine. */
    public boolean onTouchEvent(MotionEvent e) {
        // Positions are indexed by pointer index, so xs[i] and ys[i] follow the event's pointer
        // order. Only current positions are copied, not historical samples.
        final int count = e.getPointerCount();
        final float[] xs = new float[count];
        final float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            xs[i] = e.getX(i);
            ys[i] = e.getY(i);
        }
        // getActionMasked drops the pointer-index bits, so a second finger arrives as plain
        // ACTION_POINTER_DOWN.
        nativeOnTouchEvent(nativeManager.getNativeHandle(), e.getActionMasked(), count, xs, ys, e.getEventTime());
        return true;
    }

    private native void nativeOnTouchEvent(long handle, int action, int pointerCount, float[] xs, float[] ys, long eventTime);
}
