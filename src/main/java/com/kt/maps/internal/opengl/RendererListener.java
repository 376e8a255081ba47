/*
 * Lets the map learn, from the GL thread, that the drawing surface exists with a size.
 */
package com.kt.maps.internal.opengl;

public interface RendererListener {
    /** Called once, on the GL thread, when the surface first has its size. */
    void onSurfaceReady();
}
