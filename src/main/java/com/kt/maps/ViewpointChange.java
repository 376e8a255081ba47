/*
 * Immutable camera change built by one of two factories, each filling only its own fields. moveTo
 * keeps a Viewpoint, and fitBounds keeps Bounds and padding. apply picks the layer manager call
 * from which field is set. It passes the duration, timing, start velocity and optional completion
 * listener through unchanged.
 */
package com.kt.maps;

import com.kt.geom.model.Bounds;
import com.kt.maps.model.Viewpoint;

/**
 * A requested change of the map's Viewpoint: a move to a Viewpoint or a fit to Bounds. Apply it
 * with {@link GMap#change(ViewpointChange)} or {@link GMap#animate(ViewpointChange)}.
 */
public final class ViewpointChange {
	/**
	 * Null when built by fitBounds.
	 */
	private final Viewpoint viewpoint;
	/**
	 * Null when built by moveTo; a non-null value selects the fitBounds path in apply.
	 */
	private final Bounds bounds;
	private final int padding;

	private ViewpointChange(Viewpoint viewpoint, Bounds bounds, int padding) {
		this.viewpoint = viewpoint;
		this.bounds = bounds;
		this.padding = padding;
	}

	/**
	 * @param v the target Viewpoint.
	 */
	public static ViewpointChange moveTo(Viewpoint v) {
		return new ViewpointChange(v, null, 0);
	}

	/**
	 * @param b the bounds to fit in the view.
	 * @param padding margin in pixels around the bounds.
	 */
	public static ViewpointChange fitBounds(Bounds b, int padding) {
		return new ViewpointChange(null, b, padding);
	}

	public void apply(GMap map, int durationMs, GMap.AnimationTiming timing, float startVelocity) {
		// Same as the five-argument apply with no completion listener.
		apply(map, durationMs, timing, startVelocity, null);
	}

	/**
	 * Hands the change to the map's layer manager; l may be null.
	 */
	public void apply(GMap map, int durationMs, GMap.AnimationTiming timing, float startVelocity,
			GMap.OnAnimationCompleteListener l) {
		// The bounds field decides the branch; padding is used only on this path.
		if (bounds != null) {
			map.getNativeManager().getLayerManager().fitBounds(bounds, padding, durationMs, timing, startVelocity, l);
		} else {
			map.getNativeManager().getLayerManager().moveTo(viewpoint, durationMs, timing, startVelocity, l);
		}
	}
}
