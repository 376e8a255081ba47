/*
 * Robolectric tests of the map fragment and of map construction, run against StubServers, with an
 * API key put into the manifest meta-data before each test so the licence check has a key to send.
 * They cover a refused licence leaving only the scale group and its logo, and layout attributes
 * parsed into MapOptions and then clamped by the engine. They also cover building GMap and the
 * engine from an Activity after the shared singleton has been cleared.
 */
package com.kt.maps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kt.geom.model.UTMK;
import com.kt.maps.internal.NativeManager;
import com.kt.maps.model.Viewpoint;
import com.kt.maps.stubs.StubServers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GMapFragmentTest {
	@Before
	public void setUp() throws Exception {
		Bundle meta = new Bundle();
		// The same meta-data name GMapKeyManager reads the key from.
		meta.putString("com.kt.maps.API_KEY", "test-key");
		android.content.Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = meta;
		// Started before and stopped after each test.
		StubServers.start();
	}

	@After
	public void tearDown() {
		StubServers.stop();
	}

	@Test
	public void refusedKeyGivesNoMapButLogoAndScale() throws Exception {
		List<Object> results = new ArrayList<>();
		GMapFragment fragment = MapTestSupport.showFragment(results);

		// The result callback receives exactly one code, REFUSED.
		assertEquals(List.of(GMapResultCode.REFUSED), results);
		ViewGroup root = (ViewGroup) fragment.getView();
		// With the key refused, the root holds only the scale group and no map view.
		assertEquals(1, root.getChildCount());
		ViewGroup scale = (ViewGroup) root.getChildAt(0);
		ImageView logo = (ImageView) scale.getChildAt(0);
		// The logo drawable appears only after frames run, so the test waits for it before
		// checking its 40 px width.
		assertTrue(MapTestSupport.runFramesUntil(() -> logo.getDrawable() != null));
		assertEquals(40, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());

		fragment.setScaleVisible(false);
		assertEquals(View.GONE, scale.getVisibility());
		fragment.setScaleVisible(true);
		assertEquals(View.VISIBLE, scale.getVisibility());
	}

	@Test
	public void layoutAttributesReachTheEngine() throws Exception {
		MapOptions o = inflate(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.centerX, "1000000").addAttribute(R.attr.centerY, "1900000")
				.addAttribute(R.attr.zoom, "13").addAttribute(R.attr.tilt, "55")
				.addAttribute(R.attr.maxExtentMinX, "940000").addAttribute(R.attr.maxExtentMinY, "1940000")
				.addAttribute(R.attr.maxExtentMaxX, "960000").addAttribute(R.attr.maxExtentMaxY, "1960000")
				.addAttribute(R.attr.maxZoom, "12.5").addAttribute(R.attr.maxTilt, "10:30,15:60")
				.addAttribute(R.attr.panGesturesEnabled, "false").addAttribute(R.attr.tiltGesturesEnabled, "false")
				.addAttribute(R.attr.renderFps, "25").addAttribute(R.attr.mapStyle, "@raw/com_kt_maps_style").build());
		// renderFps 25 gives a tick of 1 s / 25 = 40,000,000 ns.
		assertEquals(40_000_000L, o.getRenderTick());
		// An absent attribute stays null in the options, yet the map below reports zoom gestures
		// as enabled.
		assertNull(o.isZoomGesturesEnabled());

		final MapOptions options = o;
		final GMap[] built = new GMap[1];
		String log = MapTestSupport.stderrOf(() -> built[0] = MapTestSupport.newMap(MapTestSupport.activity(), options));
		// The engine's stderr shows the mapStyle resource being read while the map is built.
		assertTrue(log, log.contains("mapengine: initStyle: read "));
		GMap map = built[0];
		Viewpoint v = map.getViewpoint();
		UTMK c = UTMK.valueOf(v.center);
		// clamped into the extent (left, bottom, right, top) and maxZoom; tilt to 45 interpolated at 12.5
		assertEquals(960000, c.x, 0.5);
		assertEquals(1940000, c.y, 0.5);
		assertEquals(12.5f, v.zoom, 1e-4);
		// Zoom 13 is held to maxZoom 12.5; with caps "10:30,15:60", 12.5 is halfway between 10 and
		// 15, so the cap is 45, below the requested 55.
		assertEquals(45f, v.tilt, 1e-3);
		assertFalse(map.isPanGesturesEnabled());
		assertFalse(map.isTiltGesturesEnabled());
		assertTrue(map.isZoomGesturesEnabled());

		// image tiles: tilt, max tilt and the tilt gesture are ignored; one centre coordinate sets no viewpoint
		o = inflate(Robolectric.buildAttributeSet().addAttribute(R.attr.tileMode, "1")
				.addAttribute(R.attr.centerX, "950000").addAttribute(R.attr.centerY, "1950000")
				.addAttribute(R.attr.tilt, "20").addAttribute(R.attr.maxTilt, "10:30")
				.addAttribute(R.attr.tiltGesturesEnabled, "false").build());
		assertEquals(GMap.TileMode.image, o.getTileMode());
		assertEquals(0f, o.getViewpoint().tilt, 0);
		assertNull(o.getMaxTilt());
		assertNull(o.isTiltGesturesEnabled());
		// A centre with only an x coordinate gives no viewpoint at all.
		assertNull(inflate(Robolectric.buildAttributeSet().addAttribute(R.attr.centerX, "1").build()).getViewpoint());
	}

	@Test
	public void activityConstructorCreatesSharedDataAndTakesNullOptions() throws Exception {
		Field instance = GMapShared.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The singleton is cleared by reflection so the GMap constructor must create GMapShared
		// anew.
		instance.set(null, null);
		GMap map = new GMap(MapTestSupport.activity(), new MapOptions());
		// getInstance(null) returns the instance the constructor made, with no context needed.
		assertNotNull(GMapShared.getInstance(null));

		NativeManager engine = new NativeManager(map, MapTestSupport.activity());
		// init accepts null and still produces a positive handle.
		engine.init(null);
		assertTrue(engine.getNativeHandle() > 0);
	}

	/**
	 * Runs the fragment's onInflate and reads its private options field by reflection, returning
	 * what the attributes were parsed into.
	 */
	private static MapOptions inflate(AttributeSet attrs) throws Exception {
		GMapFragment fragment = new GMapFragment();
		fragment.onInflate(RuntimeEnvironment.getApplication(), attrs, null);
		Field f = GMapFragment.class.getDeclaredField("options");
		f.setAccessible(true);
		return (MapOptions) f.get(fragment);
	}
}
