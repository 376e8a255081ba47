/*
 * Gives the map tests the setup a running app would normally provide: an Activity, a GMap with the
 * shared state built first, and the GL surface callbacks. It also offers main-looper pumping with
 * a deadline, and captures stderr, where the engine and the Java side log their calls.
 */
package com.kt.maps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.kt.maps.internal.opengl.MapRenderer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Builds a map as GMapFragment does once the licence check has let it (the tests begin behind
 * that check), and plays the GL thread's part, which Robolectric lacks.
 */
public final class MapTestSupport {
	/**
	 * The surface size given to every map in showSurface, which is where the 1000x800 snapshot
	 * sizes come from.
	 */
	public static final int WIDTH = 1000;
	public static final int HEIGHT = 800;

	private MapTestSupport() {
	}

	public static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	public static GMap newMap(Activity activity, MapOptions options) {
		// The shared instance is built with the application context before the GMap, so the map
		// finds it already set up.
		GMapShared.getInstance(activity.getApplicationContext());
		return new GMap(activity, options);
	}

	/** A map whose GL surface is ready: onMapReady has run and the layer manager has started. */
	public static GMap readyMap(MapOptions options) {
		GMap map = newMap(activity(), options);
		showSurface(map);
		return map;
	}

	/** A GMapFragment in an Activity, its listener recording each map or failure code in results. */
	public static GMapFragment showFragment(final List<Object> results) {
		GMapFragment fragment = new GMapFragment();
		fragment.setOnMapReadyListener(new OnMapReadyListener() {
			public void onMapReady(GMap map) { results.add(map); }
			public void onFailReadyMap(GMapResultCode code) { results.add(code); }
		});
		// commitNow attaches the fragment synchronously, so its view exists by the time this
		// returns.
		activity().getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return fragment;
	}

	/** The GL thread's surface callbacks, then the main looper. */
	public static void showSurface(GMap map) {
		MapRenderer renderer = map.getADTGLMapView().getRenderer();
		// The GL and EGL arguments are null because the renderer gets no real GL context here.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the RenderScheduler's frames run on the main looper until the condition holds. */
	public static boolean runFramesUntil(BooleanSupplier condition) throws InterruptedException {
		return runFramesUntil(condition, 5000);
	}

	/**
	 * The condition is checked after each idle, and the loop sleeps 5 ms between rounds so other
	 * threads can post work. It returns false once the deadline passes without a match.
	 */
	public static boolean runFramesUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < deadline) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(5);
		}
		return false;
	}

	/** What the engine and the Java side write to stderr while the action runs. */
	public static String stderrOf(Runnable action) {
		PrintStream original = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush makes every println reach the buffer. The old stream is restored in finally,
		// so a failing action does not leave stderr redirected.
		System.setErr(new PrintStream(captured, true));
		try {
			action.run();
		} finally {
			System.setErr(original);
		}
		return captured.toString();
	}
}
