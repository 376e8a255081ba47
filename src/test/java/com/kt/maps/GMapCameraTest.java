/*
 * Robolectric tests of camera behaviour on a map from readyMap, with frames driven by
 * runFramesUntil. They check that animations advance only on frames and report listener events in
 * order, and that a new animation or stopAnimation cancels the running one. Jumps and bound fits
 * must land on computed viewpoints, and calls from other threads must be refused with no effect.
 * They also check the pixel-to-model projection and that zoom, tilt and extent limits clamp a
 * requested viewpoint. Expected numbers come from the default view in the class comment.
 */
package com.kt.maps;

import static com.kt.maps.GMap.AnimationTiming.LINEAR;
import static com.kt.maps.MapTestSupport.*;
import static org.junit.Assert.*;

import com.kt.geom.model.Coord;
import com.kt.geom.model.UTMK;
import com.kt.geom.model.UTMKBounds;
import com.kt.maps.model.Point;
import com.kt.maps.model.Viewpoint;
import com.kt.maps.model.VisibleRegion;
import com.kt.maps.util.NonUiThreadAccessException;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Default view: centre (953900, 1952000), zoom 6 = 32 m/px, 1000 x 800 px. */
@RunWith(RobolectricTestRunner.class)
public class GMapCameraTest {
	/**
	 * An x of 0 gives the Viewpoint a null centre.
	 */
	static ViewpointChange to(double x, double y, float zoom, float tilt, float rot) {
		return ViewpointChange.moveTo(new Viewpoint(x == 0 ? null : new UTMK(x, y), zoom, tilt, rot));
	}

	/**
	 * Rotation is not compared here; tests that care check it separately.
	 */
	static void assertView(GMap map, double x, double y, float zoom, float tilt) {
		Viewpoint v = map.getViewpoint();
		assertEquals(x, v.center.x, 1e-3);
		assertEquals(y, v.center.y, 1e-3);
		assertEquals(zoom, v.zoom, 1e-3f);
		assertEquals(tilt, v.tilt, 1e-3f);
	}

	@Test
	public void animateRunsOnFramesAndTellsListeners() throws Exception {
		GMap map = readyMap(new MapOptions());
		List<String> ev = new ArrayList<>();
		map.setOnViewpointChangeListener((m, v, going) -> ev.add(going ? "move" : "moved"));
		map.setOnIdleListener(m -> ev.add("idle"));
		map.setOnAnimationEndListener(new GMap.OnAnimationEndListener() {
			public void onAnimationComplete() { ev.add("end"); }
			public void onAnimationCancel() { ev.add("cancel"); }
		});
		// A 300 ms linear move to (960000, 1950000), zoom 9, tilt 30, rotation 90 with no delay;
		// the callback records the end state's name.
		map.animate(to(960000, 1950000, 9, 30, 90), 300, LINEAR, 0, s -> ev.add(s.name()));
		assertTrue(map.isAnimationInProgress());
		assertTrue(runFramesUntil(() -> ev.contains("idle")));
		assertFalse(map.isAnimationInProgress());
		assertView(map, 960000, 1950000, 9, 30);
		assertEquals(90, map.getViewpoint().rotation, 1e-3f);
		int n = ev.size();
		// At least one event precedes the last four, and all of those are "move".
		assertTrue(n > 4 && ev.subList(0, n - 4).stream().allMatch("move"::equals));
		assertEquals(Arrays.asList("moved", "end", "COMPLETED", "idle"), ev.subList(n - 4, n));

		// a new animation cancels the running one; each complete listener hears only its own
		ev.clear();
		map.setOnViewpointChangeListener(null);
		map.setOnIdleListener(null);
		// Listeners are cleared so only end, cancel and per-animation states are recorded; at 10 s
		// neither animation can finish on its own.
		map.animate(to(0, 0, 12, 0, 0), 10000, LINEAR, 0, s -> ev.add("a" + s));
		map.animate(to(0, 0, 3, 0, 0), 10000, LINEAR, 0, s -> ev.add("b" + s));
		// The second animate cancels the first: the end listener hears cancel, and only a's
		// callback gets CANCELLED.
		assertEquals(Arrays.asList("cancel", "aCANCELLED"), ev);
		map.stopAnimation();
		assertFalse(map.isAnimationInProgress());
		// stopAnimation cancels b the same way.
		assertEquals(Arrays.asList("cancel", "aCANCELLED", "cancel", "bCANCELLED"), ev);
	}

	@Test
	public void moveToAndFitBoundsJump() throws Exception {
		GMap map = readyMap(new MapOptions());
		map.moveTo(new Viewpoint(new UTMK(1000000, 1900000), 8, 10, 0));
		// Even moveTo completes through frames, so the test waits for the animation flag to clear.
		assertTrue(runFramesUntil(() -> !map.isAnimationInProgress()));
		assertView(map, 1000000, 1900000, 8, 10);
		// 100 km x 80 km into (1000 - 2*100) x (800 - 2*100) px: 133.3 m/px
		map.change(ViewpointChange.fitBounds(new UTMKBounds(900000, 1900000, 1000000, 1980000), 100));
		assertTrue(runFramesUntil(() -> !map.isAnimationInProgress()));
		// Across, 100 km into 800 px needs 125 m/px, and up, 80 km into 600 px needs 133.3 m/px;
		// the larger wins so both fit. The centre is the middle of the bounds, and tilt 10 is
		// kept.
		assertEquals(80000 / 600f, map.getResolution(), 0.01f);
		assertView(map, 950000, 1940000, map.getViewpoint().zoom, 10);
	}

	@Test
	public void negativeDurationAndOtherThreadsRefused() throws Exception {
		GMap map = readyMap(new MapOptions());
		ViewpointChange vc = to(0, 0, 9, 0, 0);
		assertThrows(IllegalArgumentException.class, () -> map.animate(vc, -1));
		assertThrows(IllegalArgumentException.class, () -> map.animate(vc, -1, LINEAR, 0, null));
		List<Runnable> calls = Arrays.asList(() -> map.moveTo(new Viewpoint(null, 9, 0, 0)),
				() -> map.animate(vc), () -> map.animate(vc, 100, LINEAR), map::stopAnimation,
				() -> map.getCoordFromViewportPoint(new Point(0, 0)));
		List<Object> refused = Collections.synchronizedList(new ArrayList<>());
		for (Runnable call : calls) {
			// Each call gets its own thread, joined at once, so they run one after another.
			Thread t = new Thread(() -> {
				try {
					call.run();
				} catch (NonUiThreadAccessException e) {
					refused.add(e);
				}
			});
			t.start();
			t.join();
		}
		assertEquals(calls.size(), refused.size());
		assertFalse(map.isAnimationInProgress());
		// None of the refused calls had an effect: there is no animation, and the resolution is
		// still 32 m/px at zoom 6.
		assertEquals(32f, map.getResolution(), 1e-4f);
		map.animate(vc); // on the UI thread, through every shorter overload
		assertTrue(map.isAnimationInProgress());
		assertTrue(runFramesUntil(() -> map.getViewpoint().zoom == 9f));
	}

	@Test
	public void projection() {
		GMap map = readyMap(new MapOptions());
		// (600, 300) is 100 px right of and 100 px above the centre (500, 400); at 32 m/px that
		// adds 3200 to x and 3200 to y, since model y grows upward.
		Coord c = map.getCoordFromViewportPoint(new Point(600, 300));
		assertEquals(new UTMK(957100, 1955200), c);
		// The reverse: 3200 m west and 3200 m south of the centre is 100 px left and 100 px down,
		// giving (400, 500).
		Point p = map.getViewportPointFromCoord(new Coord(950700, 1948800));
		assertEquals(400, p.x, 1e-3f);
		assertEquals(500, p.y, 1e-3f);
		assertEquals(32f, map.getResolution(), 1e-4f);
		// Resolution halves per zoom level: 32 / 2^(14-6) = 32 / 256 = 0.125.
		assertEquals(0.125f, map.getResolution(14), 1e-6f);
		VisibleRegion r = map.getVisibleRegion();
		// The half extents are 500 * 32 = 16000 and 400 * 32 = 12800 around the centre (953900,
		// 1952000).
		assertArrayEquals(new double[] {937900, 1939200, 969900, 1964800},
				new double[] {r.west, r.south, r.east, r.north}, 1e-3);
		map.destroy();
		// After destroy the projection gives null.
		assertNull(map.getViewportPointFromCoord(c));
	}

	@Test
	public void limitsHoldTheViewpoint() throws Exception {
		GMap map = readyMap(new MapOptions());
		map.setMinZoom(8);
		// Raising minZoom above the current 6 pulls the zoom up to 8 over frames.
		assertTrue(runFramesUntil(() -> map.getViewpoint().zoom == 8f));
		map.setMaxZoom(10);
		Map<Float, Float> tilt = new HashMap<>();
		tilt.put(8f, 10f);
		tilt.put(12f, 30f);
		// Tilt caps given per zoom and interpolated between them; zoom 10 lies halfway from 8 to
		// 12, so its cap is 20.
		map.setMaxTilt(tilt);
		map.setMaxExtent(new UTMKBounds(940000, 1940000, 960000, 1960000));
		map.moveTo(new Viewpoint(new UTMK(990000, 1900000), 13, 60, 0));
		assertTrue(runFramesUntil(() -> !map.isAnimationInProgress()));
		// Zoom 13 is held to 10 and tilt 60 to the cap of 20 there; the centre lands on the extent
		// corner (960000, 1940000).
		assertView(map, 960000, 1940000, 10, 20);
		map.moveTo(new Viewpoint(new UTMK(900000, 1990000), 2, 60, 0));
		assertTrue(runFramesUntil(() -> !map.isAnimationInProgress()));
		// Zoom 2 is raised to the minimum 8, where the tilt cap is 10; the centre goes to the
		// opposite corner, (940000, 1960000).
		assertView(map, 940000, 1960000, 8, 10);
	}
}
