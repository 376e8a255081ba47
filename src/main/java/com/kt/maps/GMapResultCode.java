/*
 * Outcomes of the licence check; a failure code reaches OnMapReadyListener.onFailReadyMap.
 */
package com.kt.maps;

/**
 * Result of the licence check. SUCCESS and EXPIRED come only from the licence server; an expired
 * key still builds a map.
 */
public enum GMapResultCode {
	SUCCESS,
	EXPIRED,
	/** No key is declared in the app's manifest meta-data. */
	NO_API_KEY,
	/** The licence server refused the key. */
	REFUSED,
	/** The licence server gave no answer. */
	NO_RESPONSE
}
