/*
 * Feeds synthetic finger events to a ready map's view and checks the effect on the camera and the
 * tap listeners. It covers drag panning, two-finger pinch zoom, and what the gesture switches turn
 * off. Positions follow from the default view in the class comment: one pixel is 32 m, so 100 px
 * is 3200 m.
 */
package com.kt.maps;

import static android.view.MotionEvent.*;
import static com.kt.maps.MapTestSupport.readyMap;
import static org.junit.Assert.*;

import android.view.MotionEvent;
import com.kt.geom.model.Coord;
import com.kt.geom.model.UTMK;
import com.kt.maps.model.Point;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Default view: centre (953900, 1952000), zoom 6 = 32 m/px, 1000 x 800 px. */
@RunWith(RobolectricTestRunner.class)
public class GMapTouchTest {
	/** One event at time t with a pointer per (x, y) pair. */
	static MotionEvent ev(long t, int action, float... xy) {
		int n = xy.length / 2;
		// Pointer ids run 0..n-1 in argument order, and each pointer is a finger.
		PointerProperties[] pp = new PointerProperties[n];
		PointerCoords[] pc = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new PointerProperties();
			pp[i].id = i;
			pp[i].toolType = TOOL_TYPE_FINGER;
			pc[i] = new PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		// The down time is 0 and the event time is t. Meta state, button state, device id, edge
		// flags, source and flags are all 0, and both precisions are 1.
		return obtain(0, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static void touch(GMap map, MotionEvent... events) {
		for (MotionEvent e : events) {
			assertTrue(map.getView().dispatchTouchEvent(e));
		}
	}

	static void drag(GMap map) {
		// The finger moves 100 px right, which pans the camera 3200 m west: 953900 - 3200 =
		// 950700.
		touch(map, ev(0, ACTION_DOWN, 500, 400), ev(50, ACTION_MOVE, 600, 400), ev(100, ACTION_UP, 600, 400));
	}

	/** Second finger goes down 200 px from the first, then they spread to 400 px: +1 zoom. */
	static void pinch(GMap map) {
		// The pointer index in the upper action bits marks the second finger as the one going down
		// or up.
		touch(map, ev(0, ACTION_DOWN, 400, 400),
				ev(10, ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 400, 400, 600, 400),
				ev(50, ACTION_MOVE, 300, 400, 700, 400),
				ev(60, ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, 300, 400, 700, 400),
				ev(70, ACTION_UP, 300, 400));
	}

	static Coord centre(GMap map) {
		return map.getCoordFromViewportPoint(new Point(500, 400));
	}

	@Test
	public void panAndPinchOnlyWhileEnabled() {
		GMap map = readyMap(new MapOptions());
		drag(map);
		// Only x changes, from 953900 to 950700, because the drag was purely horizontal.
		assertEquals(new UTMK(950700, 1952000), centre(map));

		map.setPanGesturesEnabled(false);
		map.setRotateGesturesEnabled(false);
		map.setTiltGesturesEnabled(false);
		assertEquals("false true false false", map.isPanGesturesEnabled() + " " + map.isZoomGesturesEnabled()
				+ " " + map.isRotateGesturesEnabled() + " " + map.isTiltGesturesEnabled());
		drag(map);
		// With pan disabled the same drag leaves the centre where it was.
		assertEquals(new UTMK(950700, 1952000), centre(map));

		pinch(map);
		// The finger gap doubles from 200 px to 400 px, which halves the resolution from 32 to 16
		// m/px.
		assertEquals(16f, map.getResolution(), 1e-4f);
		map.setZoomGesturesEnabled(false);
		assertFalse(map.isZoomGesturesEnabled());
		pinch(map);
		assertEquals(16f, map.getResolution(), 1e-4f);
		// The pinch midpoint is the view centre (500, 400), so zooming never moved the centre.
		assertEquals(new UTMK(950700, 1952000), centre(map));
	}

	@Test
	public void tapAndLongPressGiveTheTouchedCoord() {
		GMap map = readyMap(new MapOptions());
		Coord[] tap = new Coord[1], press = new Coord[1];
		map.setOnMapTapListener((m, c) -> tap[0] = m == map ? c : null);
		map.setOnMapLongpressListener((m, c) -> press[0] = m == map ? c : null);
		touch(map, ev(0, ACTION_DOWN, 600, 300), ev(100, ACTION_UP, 600, 300));
		// (600, 300) is 100 px right of the centre and 100 px above it: 953900 + 3200 = 957100,
		// and 1952000 + 3200 = 1955200 because y grows upward.
		assertEquals(new UTMK(957100, 1955200), tap[0]);
		assertNull(press[0]);

		tap[0] = null;
		// The finger is held for 600 ms and moves only 3 by 2 px, so this is a long press and not
		// a tap or a drag. The reported coord is the down point (400, 500): x = 950700 and y =
		// 1948800.
		touch(map, ev(1000, ACTION_DOWN, 400, 500), ev(1600, ACTION_MOVE, 403, 502), ev(1700, ACTION_UP, 403, 502));
		assertEquals(new UTMK(950700, 1948800), press[0]);
		assertNull(tap[0]);
	}
}
