/*
 * Immutable pair of viewport pixel coordinates, as returned by the renderer's model-to-viewport
 * projection.
 */
package com.kt.maps.model;

/**
 * A point in viewport pixels.
 */
public class Point {
	public final float x;
	public final float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		return "Point(" + x + ", " + y + ")";
	}
}
