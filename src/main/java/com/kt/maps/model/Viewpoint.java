/*
 * Immutable view state whose centre may be null; the tests build Viewpoints with a null centre.
 * toString prints all four values.
 */
package com.kt.maps.model;

import com.kt.geom.model.Coord;

/**
 * A view state of the map: center, zoom level, and tilt and rotation in degrees.
 */
public class Viewpoint {
	public final Coord center;
	public final float zoom;
	public final float tilt;
	public final float rotation;

	public Viewpoint(Coord center, float zoom, float tilt, float rotation) {
		this.center = center;
		this.zoom = zoom;
		this.tilt = tilt;
		this.rotation = rotation;
	}

	@Override
	public String toString() {
		return "Viewpoint(" + center + ", zoom=" + zoom + ", tilt=" + tilt + ", rotation=" + rotation + ")";
	}
}
