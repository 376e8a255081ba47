/*
 * Exercises the image tile provider against local stub servers. A ResponseCache hook sees every
 * tile request the HTTP client makes and can hold a level to test cancelling. It checks URL
 * building, including the hex and flipped-origin form, the success and failure lines sent to the
 * engine, and that init rejects a missing spec or a spec without a profile.
 */
package com.kt.maps;

import static com.kt.maps.MapTestSupport.*;
import static org.junit.Assert.*;

import com.kt.maps.internal.ImageTileProvider;
import com.kt.maps.internal.model.ImageTileSpec;
import com.kt.maps.stubs.StubServers;

import java.lang.reflect.Field;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageTileTest {
	static final String P = "/TileResource/BaseMap/256/";
	/** Tile requests seen by the HTTP client: path -> download thread. */
	static final Map<String, Thread> got = new ConcurrentHashMap<>();
	/** Holds level 11 downloads until opened; cut: one was interrupted meanwhile. */
	static final CountDownLatch gate = new CountDownLatch(1);
	static volatile boolean cut;

	@Before
	public void up() throws Exception {
		StubServers.start();
		// A cache that returns null still lets the request go to the network. Its get() is only
		// used to note each tile path and the thread fetching it.
		ResponseCache.setDefault(new ResponseCache() {
			public CacheResponse get(URI u, String m, Map<String, List<String>> h) {
				got.put(u.getPath(), Thread.currentThread());
				// Only level 11 paths wait, for at most 5 s, until the gate opens. An interrupt
				// sets cut and the wait resumes, so the download thread does not end early.
				for (long end = System.currentTimeMillis() + 5000; u.getPath().startsWith(P + "11/")
						&& gate.getCount() > 0 && System.currentTimeMillis() < end;) {
					try {
						gate.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						cut = true;
					}
				}
				return null;
			}

			public CacheRequest put(URI u, URLConnection c) {
				return null;
			}
		});
	}

	@AfterClass
	public static void down() {
		StubServers.stop();
	}

	/**
	 * Reads a private field by reflection, looked up on the object's own class only.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static Thread download(String path) throws Exception {
		assertTrue(path, runFramesUntil(() -> got.containsKey(path)));
		return got.get(path);
	}

	/** Plays the engine: asks for tile column 3, row 5 and waits for its download to end. */
	static String load(ImageTileProvider p, int level, String path) {
		return stderrOf(() -> {
			try {
				// The tile key packs the column into the high 16 bits and the row into the low
				// bits: 3 << 16 | 5 = 196613.
				p.requestTiles(level, new int[] { 3 << 16 | 5 }, 7);
				// Joining the download thread makes the engine callback part of the stderr
				// capture.
				download(path).join(5000);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** GMap's own provider, made once the surface is ready. */
	static ImageTileProvider provider(GMap map) throws Exception {
		// The provider does not exist until the surface is ready. showSurface creates it and logs
		// its init.
		assertNull(field(map, "imageTileProvider"));
		assertTrue(stderrOf(() -> showSurface(map)).contains("mapengine: imageTileProvider init"));
		return (ImageTileProvider) field(map, "imageTileProvider");
	}

	static GMap imageMap() {
		return newMap(activity(), new MapOptions().tileMode(GMap.TileMode.image));
	}

	@Test
	public void tilesFromSpec() throws Exception {
		ImageTileProvider p = provider(imageMap());
		String log = load(p, 10, P + "10/5/3.png");
		assertTrue(log, log.contains("mapengine: tile loaded level=10 column=3 row=5 bitmap=256x256"));
		// Level 15 is outside the spec's levels, so the path holds "null", the stub answers 404,
		// and the engine gets error 8.
		log = load(p, 15, P + "null/5/3.png"); // past the spec's levels: 404
		assertTrue(log, log.contains("mapengine: tile failed level=15 column=3 row=5 error=8"));
	}

	@Test
	public void hexFlipCancelNoSpec() throws Exception {
		GMap map = imageMap();
		ImageTileProvider p = provider(map);
		int id = p.requestTiles(11, new int[] { 3 << 16 | 5 }, 7)[0];
		Thread t = download(P + "11/5/3.png");
		// Cancelling drops the task from taskMap and interrupts the download thread, which the
		// held level-11 request sees as cut.
		p.cancelTask(id);
		assertFalse(((Map<?, ?>) field(p, "taskMap")).containsKey(id));
		assertTrue(runFramesUntil(() -> cut));
		// The gate is opened so the held thread can finish before the spec is changed.
		gate.countDown();
		t.join(5000);

		// The spec comes from the shared singleton, so it is restored after use to keep other
		// tests on the default layout.
		ImageTileSpec s = GMapShared.getInstance(null).getImageMapSpec();
		s.isHex = true;
		s.origin.x = s.boundingBox.maxx;
		s.origin.y = s.boundingBox.maxy;
		// level 10: 512 m tiles, 2048 a side; flipped 2047 - 5, 2047 - 3
		String log = load(p, 10, P + "10/r000007fa/c000007fc.png");
		assertTrue(log, log.contains("mapengine: tile loaded level=10 column=3 row=5 bitmap=256x256"));
		s.isHex = false;
		s.origin.x = s.boundingBox.minx;
		s.origin.y = s.boundingBox.miny;

		assertThrows(IllegalStateException.class,
				() -> new ImageTileProvider(map.getView().getContext(), map.getNativeManager(), null).init());
		ImageTileSpec noProfile = new ImageTileSpec();
		noProfile.tileSets = new ImageTileSpec.TileSets();
		assertThrows(IllegalStateException.class,
				() -> new ImageTileProvider(map.getView().getContext(), map.getNativeManager(), noProfile).init());
	}
}
