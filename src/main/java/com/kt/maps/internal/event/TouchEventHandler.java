/*
 * Stateless pass-through from the map views to EventManager; it returns whatever the manager
 * returns.
 */
package com.kt.maps.internal.event;

import android.view.MotionEvent;

/**
 * Touch entry point for the map views: forwards every event to the EventManager.
 */
public class TouchEventHandler {

    private final EventManager eventManager;

    public TouchEventHandler(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    /** @return true, the map consumes every touch event. */
    public boolean onTouchEvent(MotionEvent e) {
        return eventManager.onTouchEvent(e);
    }
}
