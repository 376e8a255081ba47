/*
 * Covers what happens around the GL views: snapshot result codes through a map's life, and
 * RenderScheduler frame pacing, FPS measurement and pause. It also covers a car surface that runs
 * its own EGL thread, and the texture-view map category. The GL thread's work is played by calling
 * the renderer directly or by pumping the main looper.
 */
package com.kt.maps;

import static com.kt.maps.GMap.AnimationTiming.LINEAR;
import static com.kt.maps.MapTestSupport.*;
import static com.kt.maps.util.OnSnapshotReadyCallBack.CaptureCode.*;
import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import com.kt.geom.model.UTMK;
import com.kt.maps.internal.RenderScheduler;
import com.kt.maps.internal.opengl.GLTextureMapView;
import com.kt.maps.internal.opengl.MapRenderer;
import com.kt.maps.internal.opengl.car.GMapCarSurface;
import com.kt.maps.model.Viewpoint;
import com.kt.maps.util.OnSnapshotReadyCallBack;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class GMapViewsTest {
	final List<Object> shots = new ArrayList<>();
	/**
	 * Each snapshot is recorded as its code, followed by the bitmap size when a bitmap came back.
	 */
	final OnSnapshotReadyCallBack cb = (bmp, code) -> shots.add(code + (bmp == null ? "" : " " + bmp.getWidth() + "x" + bmp.getHeight()));
	final GMap[] ready = new GMap[1];
	final OnMapReadyListener onReady = new OnMapReadyListener() {
		public void onMapReady(GMap m) { ready[0] = m; }
		// Any failure to get ready fails the test.
		public void onFailReadyMap(GMapResultCode code) { fail(); }
	};

	@Test
	public void snapshotCodes() {
		GMap map = newMap(activity(), new MapOptions());
		MapRenderer gl = map.getADTGLMapView().getRenderer();
		map.getSnapshot(cb); // before the surface has a size: glReadPixels of 0 x 0
		// Calling onDrawFrame directly plays the GL thread and serves the pending snapshot
		// request.
		gl.onDrawFrame(null);
		showSurface(map);
		map.getSnapshot(cb);
		gl.onDrawFrame(null);
		map.getSnapshot(cb); // still waiting for a frame when the map goes
		map.destroy();
		map.getSnapshot(cb);
		// Callbacks still queued on the main looper are delivered here before the list is checked.
		idle();
		// The sequence is: no size yet, then a real 1000x800 frame, then a request still pending
		// at destroy, then a request made after destroy.
		assertEquals(Arrays.asList("GlException", "Success 1000x800", "ExpiredView", "ExpiredView"), shots);
	}

	@Test
	public void schedulerFramesFpsAndPause() throws Exception {
		GMap map = readyMap(new MapOptions());
		RenderScheduler rs = map.getRenderScheduler();
		AtomicInteger frames = new AtomicInteger();
		float[] fps = {-1};
		map.setOnViewpointChangeListener((m, v, going) -> frames.incrementAndGet());
		rs.setOnFpsListener(f -> fps[0] = f);
		ViewpointChange far = ViewpointChange.moveTo(new Viewpoint(new UTMK(1953900, 1952000), 6, 0, 0));
		// The target is 1,000,000 m away and the duration is long, so the animation does not
		// finish during the test and the listener fires on every frame.
		map.animate(far, 100000, LINEAR); // moves on every frame
		rs.startMeasureFps();
		frames.set(0);
		assertTrue(runFramesUntil(() -> frames.get() >= 3));
		// The clock is moved 2 s ahead without any frames, so the measured rate is frames/2. The
		// listener has not been called yet at that point.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		assertEquals(-1, fps[0], 0);
		assertEquals(frames.get() / 2f, rs.stopMeasureFps(), 1e-4f);
		assertTrue(runFramesUntil(() -> fps[0] > 0));

		// pause stops new frames, but one frame already queued still runs on the next idle, so n
		// is taken only after that.
		rs.pause();
		Thread.sleep(130);
		idle(); // the frame queued before the pause
		int n = frames.get();
		Thread.sleep(130);
		idle();
		assertEquals(n, frames.get());
		rs.resume();
		// resume renders one frame at once, synchronously.
		assertEquals(n + 1, frames.get());
		assertTrue(runFramesUntil(() -> frames.get() > n + 2));

		// a start velocity of 100 fps asks for 10 ms frames instead of 60 ms
		map.animate(far, 100000, LINEAR, 100f);
		frames.set(0);
		long t0 = System.nanoTime();
		assertTrue(runFramesUntil(() -> frames.get() >= 10));
		assertTrue(System.nanoTime() - t0 < 400_000_000L);

		// a new request while a frame is delayed replaces it: one chain at 10 fps, not two
		map.animate(far, 100000, LINEAR, 10f);
		frames.set(0);
		runFramesUntil(() -> false, 2000);
		// A single 10 fps chain gives about 20 frames in 2 s. Two chains would give about 40, so
		// 30 leaves room for slack but not for a second chain.
		assertTrue(frames.get() + " frames in 2 s at 10 fps", frames.get() <= 30);

		// without a start velocity an animation runs at the map's render tick, here 100 fps
		map.stopAnimation();
		GMap fast = readyMap(new MapOptions().renderTick(100f));
		AtomicInteger fastFrames = new AtomicInteger();
		fast.setOnViewpointChangeListener((m, v, going) -> fastFrames.incrementAndGet());
		fast.animate(far, 100000, LINEAR);
		long t1 = System.nanoTime();
		assertTrue(runFramesUntil(() -> fastFrames.get() >= 10));
		assertTrue(System.nanoTime() - t1 < 400_000_000L);
	}

	@Test
	public void carSurfaceDrawsWithItsOwnEglThread() throws Exception {
		// Built on the application context with no Android View. The car surface draws on its own
		// EGL thread, so readiness is polled.
		GMap map = new GMap(RuntimeEnvironment.getApplication(), new MapOptions());
		map.setOnMapReadyListener(onReady);
		assertNull(map.getView());
		((GMapCarSurface) map.getADTGLMapView()).setSurface(new Surface(new SurfaceTexture(0)), 1000, 800);
		assertTrue(runFramesUntil(() -> ready[0] == map));
		map.getSnapshot(cb);
		assertTrue(runFramesUntil(() -> !shots.isEmpty()));
		assertEquals("Success 1000x800", shots.get(0));
	}

	@Test
	public void textureViewCategory() {
		// MapOption_GLTextureView makes the map's view a GLTextureMapView, which still becomes
		// ready through the same renderer callbacks.
		GMap map = newMap(activity(), new MapOptions().setMapViewCategory(GMap.MapOption_GLTextureView));
		assertTrue(map.getView() instanceof GLTextureMapView);
		map.setOnMapReadyListener(onReady);
		showSurface(map);
		assertSame(map, ready[0]);
	}
}
