/*
 * Immutable bounds in model coordinates, with west and east along x and south and north along y.
 * In the tests, a 1000 x 800 px view at 32 m/px around (953900, 1952000) spans 937900..969900 by
 * 1939200..1964800.
 */
package com.kt.maps.model;

/**
 * The model-coordinate extent visible in the view.
 */
public class VisibleRegion {
	public final double west;
	public final double south;
	public final double east;
	public final double north;

	public VisibleRegion(double west, double south, double east, double north) {
		this.west = west;
		this.south = south;
		this.east = east;
		this.north = north;
	}
}
