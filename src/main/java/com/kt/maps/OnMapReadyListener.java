package com.kt.maps;

/**
 * Notified when a map is ready to use, or when it could not be created.
 */
public interface OnMapReadyListener {

	/**
	 * Called on the main thread once the map surface is ready.
	 * @param map the ready map.
	 */
	void onMapReady(GMap map);

	/**
	 * Called when the map could not be created, e.g. because the licence check failed.
	 * @param code the failure result.
	 */
	void onFailReadyMap(GMapResultCode code);
}
