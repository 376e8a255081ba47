/*
 * Holds two corners exactly as given, with no ordering or conversion. toString uses the runtime
 * class name, so subclasses print their own name.
 */
package com.kt.geom.model;

/**
 * A rectangle given by its min and max corners.
 */
public class Bounds {
	private final Coord min;
	private final Coord max;

	public Bounds(Coord min, Coord max) {
		this.min = min;
		this.max = max;
	}

	public Coord min() {
		return min;
	}

	public Coord max() {
		return max;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + min + " - " + max + "]";
	}
}
