/*
 * Touches the shared traffic manager so that it is built before road types are read.
 */
package com.kt.maps;

/**
 * Road types for the traffic layer adaptor, read from the shared data.
 */
class GMapRoadType {
	/**
	 * Makes sure the shared traffic data the road types come from exists.
	 */
	void init(GMapShared shared) {
		shared.getTrafficManager();
	}
}
