/*
 * Holds the one overlay the info window is shown for and its view: show replaces both, and hide
 * clears both. isShown checks only the overlay, so show with a null overlay counts as hidden. The
 * adapter lets the app supply the view for a given overlay.
 */
package com.kt.maps.overlay;

import android.view.View;

/**
 * The info window of the map: the overlay it is shown for and the view that shows it.
 */
public class InfoWindow {
	private Overlay overlay;
	private View view;

	public InfoWindow() {
	}

	public void show(Overlay overlay, View view) {
		this.overlay = overlay;
		this.view = view;
	}

	public void hide() {
		this.overlay = null;
		this.view = null;
	}

	/**
	 * @return the overlay shown, or null when hidden.
	 */
	public Overlay getOverlay() {
		return overlay;
	}

	/**
	 * @return the view shown, or null when hidden.
	 */
	public View getView() {
		return view;
	}

	public boolean isShown() {
		return overlay != null;
	}

	/**
	 * Supplies the view of the info window for an overlay.
	 */
	public interface InfoWindowAdapter {
		View getInfoWindow(Overlay overlay);
	}
}
