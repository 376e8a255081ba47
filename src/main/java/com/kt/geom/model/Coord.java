/*
 * Value type of two doubles with equality by exact class and bitwise-consistent comparison.
 */
package com.kt.geom.model;

/**
 * An immutable model coordinate (x, y).
 */
public class Coord {
	public final double x, y;

	public Coord(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing exact classes means a Coord never equals a UTMK with the same x and y.
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		final Coord c = (Coord) o;
		// Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, which matches
		// Double.hashCode.
		return Double.compare(x, c.x) == 0 && Double.compare(y, c.y) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(x) + Double.hashCode(y);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + x + ", " + y + ")";
	}
}
