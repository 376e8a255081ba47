/*
 * Bounds in UTM-K whose corners are sorted per axis, so callers may pass any two opposite corners.
 */
package com.kt.geom.model;

/**
 * Bounds in UTM-K. The corners are normalised, so min() holds the smaller x and y.
 */
public class UTMKBounds extends Bounds {

	public UTMKBounds(double minx, double miny, double maxx, double maxy) {
		this(new UTMK(minx, miny), new UTMK(maxx, maxy));
	}

	public UTMKBounds(UTMK a, UTMK b) {
		// Example: corners (5, 1) and (2, 4) give min (2, 1) and max (5, 4).
		super(new UTMK(Math.min(a.x, b.x), Math.min(a.y, b.y)),
				new UTMK(Math.max(a.x, b.x), Math.max(a.y, b.y)));
	}

	@Override
	public UTMK min() {
		return (UTMK) super.min();
	}

	@Override
	public UTMK max() {
		return (UTMK) super.max();
	}

	/**
	 * Returns b itself when it is already a UTMKBounds, otherwise its corners converted to UTMK.
	 */
	public static UTMKBounds valueOf(Bounds b) {
		if (b == null || b instanceof UTMKBounds) {
			return (UTMKBounds) b;
		}
		// The converted corners pass through the normalising constructor, so an unordered Bounds
		// comes out ordered.
		return new UTMKBounds(UTMK.valueOf(b.min()), UTMK.valueOf(b.max()));
	}
}
