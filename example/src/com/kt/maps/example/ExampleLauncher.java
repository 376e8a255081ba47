/*
 * Runs MapActivity through its whole lifecycle on the JVM with Robolectric, with the stub servers
 * up for the run. After setup it searches the window's view tree for a KtGLMapView. If one is
 * there, it drives that view's renderer by hand through surface creation, a 1080x1920 resize and
 * one frame. It then drains the main looper so posted callbacks run before the activity is paused,
 * stopped and destroyed.
 */
package com.kt.maps.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.kt.maps.internal.opengl.KtGLMapView;
import com.kt.maps.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example app under Robolectric, the Android host here. It plays only the host's part
 * that Robolectric lacks: the stand-in servers on this machine, and the GL thread's surface
 * callbacks for a map view that the screen holds. Run with: mvn -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void launch() throws Exception {
		// Started before the activity so requests made during setup find a server; the finally
		// block stops them even when a step throws.
		StubServers.start();
		try {
			System.out.println("starting MapActivity");
			ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
			KtGLMapView mapView = findMapView(controller.get().getWindow().getDecorView());
			if (mapView != null) {
				System.out.println("map view shown; the GL thread gets a 1080x1920 surface");
				// No real GL context exists, so the GL arguments are null. The calls follow a GL
				// thread's order: create, size, then draw.
				mapView.getRenderer().onSurfaceCreated(null, null);
				mapView.getRenderer().onSurfaceChanged(null, 1080, 1920);
				mapView.getRenderer().onDrawFrame(null);
			} else {
				System.out.println("no map view shown");
			}
			// Runs the tasks posted to the main thread, such as listener callbacks, before
			// teardown begins.
			shadowOf(Looper.getMainLooper()).idle();
			controller.pause().stop().destroy();
			System.out.println("MapActivity destroyed");
		} finally {
			StubServers.stop();
		}
	}

	/**
	 * Depth-first search in child order; returns the first KtGLMapView found, or null when the
	 * tree holds none.
	 */
	private static KtGLMapView findMapView(View view) {
		if (view instanceof KtGLMapView) {
			return (KtGLMapView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				KtGLMapView found = findMapView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
