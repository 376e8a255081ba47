/*
 * Immutable record of a picked label, with its id, category, name and UTMK position all set once
 * in the constructor.
 */
package com.kt.maps.model;

import com.kt.geom.model.UTMK;

/**
 * A map label (POI) picked by a tap or long press.
 */
public class GMapLabelInfo {
	public final long id;
	public final int category;
	public final String name;
	public final UTMK position;

	public GMapLabelInfo(long id, int category, String name, UTMK position) {
		this.id = id;
		this.category = category;
		this.name = name;
		this.position = position;
	}
}
