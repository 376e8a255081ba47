/*
 * Checks overlay bookkeeping on a ready map: adding, removing, clearing and which overlays are
 * visible. It also calls the LayerManager callbacks for overlay tap, overlay drag and label tap
 * directly, as the engine would, and checks what reaches the listeners and the info window. Label
 * focus settings are checked by their engine log lines.
 */
package com.kt.maps.internal.layer;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.kt.maps.GMap;
import com.kt.maps.MapOptions;
import com.kt.maps.MapTestSupport;
import com.kt.maps.model.GMapLabelInfo;
import com.kt.maps.overlay.InfoWindow;
import com.kt.maps.overlay.Overlay;
import com.kt.maps.util.GMapLabelOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayAndLabelTest {
	/**
	 * Lives in the layer package so it can expose the layerManager field its base class holds once
	 * the overlay is added.
	 */
	static class O extends Overlay {
		LayerManager lm() {
			return layerManager;
		}
	}

	private final GMap map = MapTestSupport.readyMap(new MapOptions());

	@Test
	public void addRemoveClearAndVisibleOverlays() {
		O a = new O(), b = new O();
		b.setVisible(false);
		assertTrue(map.addOverlay(a));
		assertTrue(map.addOverlay(b));
		// Adding an overlay that is already on the map returns false.
		assertFalse(map.addOverlay(a));
		assertSame(map, a.getMap());
		// Only visible overlays are listed, so b, added while hidden, is left out.
		assertEquals(Collections.singletonList(a), new ArrayList<>(map.getVisibleOverlays()));
		map.removeOverlay(a);
		assertNull(a.getMap());
		assertTrue(map.getVisibleOverlays().isEmpty());
		b.setVisible(true);
		assertEquals(1, map.getVisibleOverlays().size());
		map.clearOverlays();
		assertNull(b.getMap());
		assertTrue(map.getVisibleOverlays().isEmpty());
	}

	@Test
	public void overlayTapDragAndInfoWindow() {
		O a = new O();
		map.addOverlay(a);
		LayerManager lm = a.lm();
		InfoWindow w = map.getInfoWindow();
		assertSame(map.getDefaultInfoWindowAdapter(), map.getInfoWindowAdapter());
		// With no tap listener, a tap opens the info window on that overlay, and the default
		// adapter supplies a TextView.
		lm.onOverlayTap(a.getId());
		assertSame(a, w.getOverlay());
		assertTrue(w.getView() instanceof TextView);
		w.hide();

		List<Overlay> tapped = new ArrayList<>();
		boolean[] consume = {true};
		map.setOnOverlayTapListener((m, o) -> {
			assertSame(map, m);
			tapped.add(o);
			return consume[0];
		});
		// The listener returns true, which consumes the tap, so the info window stays hidden.
		lm.onOverlayTap(a.getId());
		assertEquals(Collections.singletonList(a), tapped);
		assertFalse(w.isShown());

		consume[0] = false;
		View v = new View(map.context);
		InfoWindow.InfoWindowAdapter adapter = o -> v;
		map.setInfoWindowAdapter(adapter);
		assertSame(adapter, map.getInfoWindowAdapter());
		// When the listener returns false, the window opens with the custom adapter's view.
		lm.onOverlayTap(a.getId());
		assertSame(v, w.getView());
		// An adapter that returns null falls back to the default TextView.
		map.setInfoWindowAdapter(o -> null);
		lm.onOverlayTap(a.getId());
		assertTrue(w.getView() instanceof TextView);

		StringBuilder drags = new StringBuilder();
		map.setOnOverlayDragListener(new GMap.OnOverlayDragListener() {
			public void onOverlayDragstart(GMap m, Overlay o) { drags.append(o == a ? "s" : "?"); }
			public void onOverlayDrag(GMap m, Overlay o) { drags.append(o == a ? "d" : "?"); }
			public void onOverlayDragend(GMap m, Overlay o) { drags.append(o == a ? "e" : "?"); }
		});
		// Phases 0, 1 and 2 map in order to drag start, drag and drag end.
		for (int phase = 0; phase < 3; phase++) {
			lm.onOverlayDrag(a.getId(), phase);
		}
		assertEquals("sde", drags.toString());

		map.removeOverlay(a);
		assertFalse(w.isShown());
		// Once the overlay is removed, callbacks for its id reach no listener. tapped keeps its
		// three taps and drags keeps "sde".
		lm.onOverlayTap(a.getId());
		lm.onOverlayDrag(a.getId(), 0);
		assertEquals(3, tapped.size());
		assertEquals("sde", drags.toString());
	}

	@Test
	public void labelListenersAndFocusSettings() {
		O o = new O();
		// The overlay hands its layer manager to the map, which gives the test a handle for
		// calling label callbacks.
		map.setLayermanager(o);
		List<GMapLabelInfo> taps = new ArrayList<>(), presses = new ArrayList<>();
		map.setOnMapLabelInfoListener((m, i) -> taps.add(i));
		map.setOnMapLabelInfoLongPressListener((m, i) -> presses.add(i));
		o.lm().onLabelInfoTap(7L, 3, "Hall", 953900, 1952000);
		o.lm().onLabelInfoLongPress(8L, 4, "Park", 1, 2);
		assertEquals(1, taps.size());
		GMapLabelInfo t = taps.get(0);
		// The id, category and name pass through unchanged. x and y come out as doubles.
		assertEquals("7 3 Hall 953900.0 1952000.0", t.id + " " + t.category + " " + t.name + " " + t.position.x + " " + t.position.y);
		assertEquals(1, presses.size());
		assertEquals(8L, presses.get(0).id);

		String log = MapTestSupport.stderrOf(() -> {
			map.setGMapLabelFocusOption(new GMapLabelOption().setMode(GMapLabelOption.FocusMode.None).setImageCorrectionRatio(1.5f));
			map.addLabelFocusCategory(4);
			map.removeLabelFocusCategory(5);
			map.releaseLabelFocus();
		});
		for (String s : new String[] {"setLabelFocusMode mode=0 imageCorrectionRatio=1.50",
				"addLabelFocusCategory 4", "removeLabelFocusCategory 5", "releaseLabelFocus"}) {
			assertTrue(s, log.contains("mapengine: " + s));
		}
	}
}
