/*
 * Checks that a map fragment shown without a declared API key reports only the NO_API_KEY failure
 * code to its listener and never hands out a map.
 */
package com.kt.maps;

import static org.junit.Assert.*;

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
		List<Object> results = new ArrayList<>();
		GMapFragment fragment = MapTestSupport.showFragment(results);
		// The list holds exactly one entry, the failure code, so onMapReady was never called.
		assertEquals(List.of(GMapResultCode.NO_API_KEY), results);
		assertEquals(1, ((ViewGroup) fragment.getView()).getChildCount());
	}
}
