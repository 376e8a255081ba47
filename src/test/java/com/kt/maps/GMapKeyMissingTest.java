package com.kt.maps;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GMapKeyMissingTest {
	@Test
	public void noKeyDeclaredGivesNoApiKeyAndNoMap() {
		Activity activity = MapTestSupport.activity();
		GMapFragment fragment = new GMapFragment();
		List<Object> results = new ArrayList<>();
		fragment.setOnMapReadyListener(new OnMapReadyListener() {
			public void onMapReady(GMap map) { results.add(map); }
			public void onFailReadyMap(GMapResultCode code) { results.add(code); }
		});
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertEquals(List.of(GMapResultCode.NO_API_KEY), results);
		assertEquals(1, ((ViewGroup) fragment.getView()).getChildCount());
	}
}
