/*
 * Drives a ready map through pause, resume, connectivity broadcasts, a label-focus setting and
 * destroy, and checks each step by the line the engine writes to stderr. It also checks which
 * thread AndroidUtil reports and runs work on.
 */
package com.kt.maps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.kt.maps.internal.RenderScheduler;
import com.kt.maps.util.AndroidUtil;
import com.kt.maps.util.GMapLabelOption;
import com.kt.maps.util.NonUiThreadAccessException;

import java.util.concurrent.atomic.AtomicReference;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class GMapLifecycleTest {
	@Test
	public void pauseResumeDestroyReachSchedulerAndEngine() {
		GMap map = MapTestSupport.readyMap(new MapOptions());
		RenderScheduler scheduler = map.getRenderScheduler();
		// onPause must log the engine pause and must not log anything that contains "resume".
		String paused = MapTestSupport.stderrOf(map::onPause);
		assertTrue(paused.contains("mapengine: pause") && !paused.contains("resume"));
		long tick = scheduler.lastTickInNanos;
		// the paused scheduler renders a frame at once when resumed
		String resumed = MapTestSupport.stderrOf(map::onResume);
		assertTrue(resumed.contains("mapengine: resume"));
		// A changed lastTickInNanos proves a frame was rendered during onResume itself rather than
		// later on the looper.
		assertNotEquals(tick, scheduler.lastTickInNanos);

		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadowed ConnectivityManager reports a connected Wi-Fi network, so the engine should
		// get type 1 (TYPE_WIFI) and connected 1.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(broadcast(app).contains("mapengine: setConnectivity type=1 connected=1"));
		// With no active network the map passes type -1 and connected 0.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertTrue(broadcast(app).contains("mapengine: setConnectivity type=-1 connected=0"));

		String label = MapTestSupport.stderrOf(() -> map.setGMapLabelFocusOption(
				new GMapLabelOption().setMode(GMapLabelOption.FocusMode.None).setImageCorrectionRatio(1.5f)));
		// FocusMode.None reaches the engine as 0, and the ratio is printed with two decimals.
		assertTrue(label, label.contains("mapengine: setLabelFocusMode mode=0 imageCorrectionRatio=1.50"));

		scheduler.schedule();
		// The first call queues a frame. The second stays pending, and destroy must remove it,
		// which leaves runnerCount at 0.
		scheduler.schedule(); // a delayed frame, dropped by destroy
		assertTrue(MapTestSupport.stderrOf(map::destroy).contains("mapengine: destroy"));
		assertEquals(0, scheduler.runnerCount);
		// destroy must also unregister the connectivity receiver, or the application would keep
		// delivering broadcasts to a dead map.
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
	}

	/**
	 * The broadcast is sent and then the main looper is idled, so the map's receiver runs inside
	 * the stderr capture.
	 */
	private static String broadcast(Context app) {
		return MapTestSupport.stderrOf(() -> {
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			MapTestSupport.idle();
		});
	}

	@Test
	public void androidUtilThreads() throws Exception {
		assertTrue(AndroidUtil.isUiThread());
		assertTrue(AndroidUtil.getTrustManager() instanceof X509TrustManager);
		AtomicReference<Object> off = new AtomicReference<>();
		AtomicReference<Thread> ranOn = new AtomicReference<>();
		Thread t = new Thread(() -> {
			try {
				AndroidUtil.checkUiThread();
			} catch (NonUiThreadAccessException e) {
				off.set(e);
			}
			// If runOnMainThread returns false, off is cleared, and then the assertNotNull below
			// fails even though the exception was caught.
			if (!AndroidUtil.runOnMainThread(() -> ranOn.set(Thread.currentThread()))) {
				off.set(null);
			}
		});
		t.start();
		t.join();
		assertNotNull(off.get());
		// The posted task runs only when the main looper is idled, so frames are pumped until it
		// has recorded its thread.
		assertTrue(MapTestSupport.runFramesUntil(() -> ranOn.get() != null));
		assertSame(Looper.getMainLooper().getThread(), ranOn.get());
	}
}
