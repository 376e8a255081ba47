/*
 * Robolectric tests that drive a ready map against the stub servers and read the engine's stderr
 * log lines to check what reaches the native engine for traffic. Each test starts the servers and
 * hands in a B2C session first; the servers stop once, after the whole class. trafficReachesEngine
 * follows engine links through the traffic adaptor into engine states, then checks colours, link
 * states and the cached-link refresh. mainTrafficId checks the main-link lookup and the viewpoint
 * fitted to it.
 */
package com.kt.maps.internal.layer;

import static com.kt.maps.MapTestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Color;

import com.kt.maps.*;
import com.kt.maps.internal.NativeManager;
import com.kt.maps.stubs.StubServers;
import com.kt.maps.util.*;

import java.lang.reflect.Method;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrafficLayerTest {
	@Before
	public void up() throws Exception {
		// start() returns at once while the servers already run, so calling it before every test
		// costs nothing; only the class-level down() stops them.
		StubServers.start();
		// traffic over the B2C session (no API key is declared in tests)
		GMapShared.setB2CSession(StubServers.B2C_SESSION, "t");
	}

	@AfterClass
	public static void down() {
		StubServers.stop();
	}

	/**
	 * Turns a false result of runFramesUntil into a test failure and an interrupt into an
	 * AssertionError, so it can be called inside lambdas that may not throw InterruptedException.
	 */
	static void until(BooleanSupplier c) {
		try {
			assertTrue(runFramesUntil(c));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void trafficReachesEngine() throws Exception {
		GMap map = readyMap(new MapOptions());
		// getNativeManager is not accessible, so it is reached by reflection to get the
		// LayerManager the test feeds links into directly.
		Method g = GMap.class.getDeclaredMethod("getNativeManager");
		g.setAccessible(true);
		LayerManager lm = ((NativeManager) g.invoke(map)).getLayerManager();
		List<Integer> speeds = new ArrayList<>();
		// Records every speed it is asked about. A speed above 40 on road type 64 maps to
		// GTrafficLight, and everything else maps to GTrafficCongested. For example, 1001 fetched
		// at 42 must come back as state 1, and 1002 at 18 as state 4.
		map.setGTrafficLayerAdaptor(new GMap.GTrafficLayerAdaptor() {
			public GMap.GTrafficState speedToState(int s, int roadType) {
				speeds.add(s);
				return s > 40 && roadType == 64 ? GMap.GTrafficState.GTrafficLight : GMap.GTrafficState.GTrafficCongested;
			}

			public GMap.GTrafficStateRequestType setTypeForRequestSpeedToState() {
				return GMap.GTrafficStateRequestType.GPANE;
			}
		}, map.getView().getContext());
		GTrafficManager tm = GMapShared.getInstance(null).getTrafficManager();
		// The GPANE request type chosen by the adaptor must show up as "pane" on the shared
		// manager.
		assertEquals("pane", tm.getTypeString());

		// the engine shows links 1001, 1002 and 4242 (unknown to the traffic host)
		String log = stderrOf(() -> {
			lm.onNetworkLinks(new int[] { 1001, 1002, 4242 });
			// The wait is for 2 speeds, not 3: 4242 yields no speed, so waiting for 3 would time
			// out.
			until(() -> speeds.size() == 2);
		});
		// The count is 2 because 4242 got no state, and the log pairs each link with the adaptor's
		// state code.
		assertTrue(log, log.contains("mapengine: setNetworkTrafficStates links=2 ")
				&& log.contains(" 1001:1") && log.contains(" 1002:4"));
		assertEquals(new HashSet<>(Arrays.asList(42, 18)), new HashSet<>(speeds));

		// Worked example: 0x80FF0000 has alpha 0x80 = 128, and 128/255 ≈ 0.502 prints as 0.50 with
		// rgb 255,0,0. Color.GREEN (0xFF00FF00) gives 0,255,0 at alpha 1.00.
		log = stderrOf(() -> map.setTrafficColorConfig(new GTrafficColorConfig().light(0x80FF0000).congested(Color.GREEN)));
		assertEquals("mapengine: applyTrafficColor id=1 rgb=255,0,0 alpha=0.50\n"
				+ "mapengine: applyTrafficColor id=4 rgb=0,255,0 alpha=1.00\n", log);

		Map<Byte, List<Integer>> states = new HashMap<>();
		states.put((byte) 1, Arrays.asList(1001, 1002));
		states.put((byte) 4, Arrays.asList(2001));
		// Two state keys over 1001, 1002 and 2001 give states=2 links=3.
		log = stderrOf(() -> map.setNetworkLayerLinkStates(states));
		assertTrue(log, log.contains("mapengine: setNetworkLayerLinkStates states=2 links=3"));

		// fetched links are also route links; 4242 is only cached
		Map<String, Object> link = new HashMap<>();
		link.put("linkid", 4242);
		tm.putCachedLinks(link);
		log = stderrOf(() -> map.updateNetworkLink(false));
		assertTrue(log, log.contains("mapengine: updateNetworkLink"));
		// updateNetworkLink(false) must still reach the engine but leave the cache alone; only the
		// no-argument call below drops the cache-only link 4242.
		assertTrue(tm.getCachedLinks().containsKey(4242));
		map.updateNetworkLink();
		assertFalse(tm.getCachedLinks().containsKey(4242));
		assertTrue(tm.getCachedLinks().containsKey(1001));
	}

	@Test
	public void mainTrafficId() {
		GMap map = readyMap(new MapOptions());
		// The main links of a known id come back as a list, and an unknown id gives null.
		assertEquals("[1001,1002,1003]", map.getMainLinks("seoul").toString());
		assertNull(map.getMainLinks("nowhere"));
		// An unknown id must send nothing at all to the engine.
		assertFalse(stderrOf(() -> map.setMainTrafficID("nowhere")).contains("mapengine"));

		String log = stderrOf(() -> map.setMainTrafficID("seoul"));
		// The network type must be set before the content id, in that order, within one log.
		assertTrue(log, log.contains("mapengine: setNetworkType 1\nmapengine: setNetworkContentID seoul"));
		// seoul widened by 10000: x 930000..980000, y 1930000..1970000 in 1000x800 px -> 50 m/px
		until(() -> Math.abs(map.getViewpoint().center.x - 955000) < 0.01);
		assertEquals(1950000, map.getViewpoint().center.y, 0.01);
		assertEquals(Math.log(2048 / 50.0) / Math.log(2), map.getViewpoint().zoom, 1e-3);
	}
}
