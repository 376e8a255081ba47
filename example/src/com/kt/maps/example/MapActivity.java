/*
 * Shows the map screen from its layout. As each fragment attaches, any GMapFragment gets a
 * listener that prints the ready map's centre and zoom, or the failure code.
 */
package com.kt.maps.example;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.kt.maps.GMap;
import com.kt.maps.GMapFragment;
import com.kt.maps.GMapResultCode;
import com.kt.maps.OnMapReadyListener;
import com.kt.maps.model.Viewpoint;

/**
 * The example app's map screen: a layout holding GMapFragment, and a listener that prints what the
 * map reports. The listener is set when the fragment attaches, before the fragment builds its view.
 */
public class MapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Other fragment types are left untouched; only a GMapFragment gets the listener.
		if (fragment instanceof GMapFragment) {
			((GMapFragment) fragment).setOnMapReadyListener(new OnMapReadyListener() {
				@Override
				public void onMapReady(GMap map) {
					Viewpoint v = map.getViewpoint();
					System.out.println("onMapReady: centre " + v.center + ", zoom " + v.zoom);
				}

				@Override
				public void onFailReadyMap(GMapResultCode code) {
					System.out.println("onFailReadyMap: " + code);
				}
			});
		}
	}
}
