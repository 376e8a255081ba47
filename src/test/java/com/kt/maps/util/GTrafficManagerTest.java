/*
 * Robolectric tests of GTrafficManager against the stub traffic server, covering cache hits,
 * fetches, forced refetch, synchronous calls, B2C sessions and a 401 refusal. Before each test,
 * the app's API key is declared as manifest metadata and the shared GMapShared instance is
 * obtained. call() turns the async callback into a returned value, and speed() and cache() read
 * and write entries shaped as {"linkid", "speed"}.
 */
package com.kt.maps.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.kt.maps.GMap.GTrafficStateRequestType;
import com.kt.maps.GMapShared;
import com.kt.maps.MapTestSupport;
import com.kt.maps.stubs.StubServers;

import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** b2b* runs first: the B2C session, once handed in, selects B2C for the rest of the process. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GTrafficManagerTest {
	@Before
	public void up() throws Exception {
		StubServers.start();
		// B2B requests carry the app's key: declared here as an app declares it in its manifest
		Application app = RuntimeEnvironment.getApplication();
		Bundle meta = new Bundle();
		meta.putString("com.kt.maps.API_KEY", "test-key");
		// The metadata is written into Robolectric's package info before
		// GMapShared.getInstance(app) is called below.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		GMapShared.getInstance(app);
	}

	@AfterClass
	public static void down() {
		StubServers.stop();
	}

	/** The callback's result map, or the failure code. */
	static Object call(Consumer<GTrafficManager.GTrafficStateCallBack> request) throws Exception {
		// The callback writes and the frame loop reads through an AtomicReference. A success
		// carrying a null map would never end the wait, and the assertion would fail.
		AtomicReference<Object> r = new AtomicReference<>();
		request.accept(new GTrafficManager.GTrafficStateCallBack() {
			public void success(Map result) {
				r.set(result);
			}

			public void fail(int code) {
				// Failure codes are stored boxed as Integer, so assertEquals(401, call(...))
				// compares two Integers.
				r.set(code);
			}
		});
		assertTrue(MapTestSupport.runFramesUntil(() -> r.get() != null));
		return r.get();
	}

	static Object speed(Object result, int link) {
		// The result map is keyed by Integer link id, and a link missing from the result gives
		// null rather than an exception.
		Map<?, ?> m = (Map<?, ?>) ((Map<?, ?>) result).get(link);
		return m == null ? null : m.get("speed");
	}

	static void cache(GTrafficManager m, int link, int speed) {
		Map<String, Object> l = new HashMap<>();
		l.put("linkid", link);
		l.put("speed", speed);
		m.putCachedLinks(l);
	}

	@Test
	public void b2bCacheFetchAndRefetch() throws Exception {
		GTrafficManager m = GMapShared.getInstance(null).getTrafficManager();
		cache(m, 1001, 1);
		// 4242 is unknown to the traffic host and is dropped, so only 1001 and 1002 come back, and
		// the size is 2.
		Object r = call(cb -> m.getTrafficState(new ArrayList<>(Arrays.asList(1001, 1002, 4242)), cb));
		assertEquals(1, speed(r, 1001)); // cached: not requested
		assertEquals(18, speed(r, 1002)); // fetched over https
		assertEquals(2, ((Map<?, ?>) r).size());

		// updateTrafficState must refetch a link even though it is cached: the server's 42
		// replaces the cached 1, both in the result and in the cache.
		r = call(cb -> m.updateTrafficState(new ArrayList<>(Arrays.asList(1001)), cb));
		assertEquals(42, speed(r, 1001));
		assertEquals(42, m.getCachedLinks().get(1001).get("speed"));

		cache(m, 2002, 5);
		// The synchronous call mixes a cache hit (2002 at 5) with a fetch (2001 at 7), and it
		// caches what it fetched.
		r = m.getTrafficStateSync(new ArrayList<>(Arrays.asList(2002, 2001)));
		assertEquals(5, speed(r, 2002));
		assertEquals(7, speed(r, 2001));
		assertTrue(m.getCachedLinks().containsKey(2001));
	}

	@Test
	public void b2cSessionAndFailure() throws Exception {
		// A session with a token is used by a fresh GPANE manager, and link 1003 is fetched at 95.
		GMapShared.setB2CSession(StubServers.B2C_SESSION, "token");
		GTrafficManager m = new GTrafficManager(GTrafficStateRequestType.GPANE);
		assertEquals(95, speed(m.getTrafficStateSync(new ArrayList<>(Arrays.asList(1003))), 1003));

		// a session without a token is refused (401)
		GMapShared.setB2CSession(StubServers.B2C_SESSION, null);
		List<Integer> told = new ArrayList<>();
		m.setListener((map, code) -> told.add(code));
		ArrayList<Integer> links = new ArrayList<>(Arrays.asList(2002));
		// Both synchronous calls fail with an empty map, yet the listener must hear 401 only once.
		// The session status then asks for a refresh, and the async path reports the same 401
		// through fail().
		assertTrue(m.getTrafficStateSync(links).isEmpty());
		assertTrue(m.getTrafficStateSync(links).isEmpty());
		assertEquals(Arrays.asList(401), told);
		assertEquals(GMapShared.B2CSessionStatus.RequireRefresh, GMapShared.getB2CSessionStatus());
		assertEquals(401, call(cb -> m.getTrafficState(links, cb)));
	}
}
