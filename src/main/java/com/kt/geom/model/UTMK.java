/*
 * Marks a coordinate as UTM-K. valueOf copies x and y unchanged, with no projection.
 */
package com.kt.geom.model;

/**
 * A coordinate in the UTM-K system, the model coordinate system of the map.
 */
public class UTMK extends Coord {

	public UTMK(double x, double y) {
		super(x, y);
	}

	/**
	 * Returns c itself when it is already a UTMK, otherwise a UTMK with the same x and y.
	 */
	public static UTMK valueOf(Coord c) {
		// A null argument comes back as null.
		if (c == null || c instanceof UTMK) {
			return (UTMK) c;
		}
		return new UTMK(c.x, c.y);
	}
}
