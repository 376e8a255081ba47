/*
 * Java side of the engine's layer manager for one map. Public calls convert their arguments to
 * engine units: UTM-K x and y, radians, timing ordinals and flat coordinate arrays. Each goes with
 * the native handle from NativeManager. Every camera request gets a new animation id, and its
 * completion listener waits in completeListeners until the engine reports end or cancel. Engine
 * callbacks build Java values on the calling thread, then post work to the main thread, which
 * reads the current listener field. Overlays are kept by id so tap and drag reports can find them.
 */
package com.kt.maps.internal.layer;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.kt.geom.model.Bounds;
import com.kt.geom.model.Coord;
import com.kt.geom.model.UTMK;
import com.kt.geom.model.UTMKBounds;
import com.kt.maps.GMap;
import com.kt.maps.GMapShared;
import com.kt.maps.internal.NativeManager;
import com.kt.maps.internal.util.Logger;
import com.kt.maps.model.GMapLabelInfo;
import com.kt.maps.model.Point;
import com.kt.maps.model.Viewpoint;
import com.kt.maps.model.VisibleRegion;
import com.kt.maps.overlay.InfoWindow;
import com.kt.maps.overlay.Overlay;
import com.kt.maps.util.AndroidUtil;
import com.kt.maps.util.GTrafficManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the map's listeners, overlays and info window adapter, and hands camera, limits, gestures
 * and layer settings to the engine. The engine reports back through the package-private on...
 * methods below, from the thread that called into it; listeners always run on the main thread.
 * Angles go to and come from the engine in radians; the public API uses degrees.
 */
public class LayerManager {

    private static final String TAG = "LayerManager";

    /**
     * Gesture codes shared by the engine's enable and query calls.
     */
    private static final int GESTURE_PAN = 0;
    private static final int GESTURE_ZOOM = 1;
    private static final int GESTURE_ROTATE = 2;
    private static final int GESTURE_TILT = 3;

    /** How an animation ended, as told to {@link GMap.OnAnimationCompleteListener}. */
    public enum AnimationState {
        COMPLETED,
        CANCELLED
    }

    private final NativeManager nativeManager;
    private final Context context;

    /**
     * Keyed by overlay id; insertion order is kept, so clearOverlays and getVisibleOverlays walk
     * overlays in the order they were added.
     */
    private final Map<Integer, Overlay> overlays = new LinkedHashMap<>();
    /**
     * Records only what was set through this manager; a layer absent here reads as visible.
     */
    private final Map<String, Boolean> layerVisibility = new HashMap<>();
    private final InfoWindow infoWindow = new InfoWindow();
    /**
     * Built once in the constructor. It returns a new empty TextView on every call and ignores the
     * overlay.
     */
    private final InfoWindow.InfoWindowAdapter defaultInfoWindowAdapter;
    private InfoWindow.InfoWindowAdapter infoWindowAdapter;

    /** Per-animation complete listeners, by the id handed to the engine with the request. */
    private final Map<Integer, GMap.OnAnimationCompleteListener> completeListeners = new HashMap<>();
    /**
     * Incremented on every move or fit while holding completeListeners; the highest id is the
     * latest request.
     */
    private int animationId;
    /**
     * Written while holding completeListeners but read by getFPS without the lock; volatile makes
     * the latest write visible there.
     */
    private volatile float fps;
    /**
     * Cache of the engine's latest report. init seeds it, and it stays null if the engine returns
     * no viewpoint.
     */
    private volatile Viewpoint viewpoint;

    private GMap.OnViewpointChangeListener viewpointChangeListener;
    private GMap.OnIdleListener idleListener;
    private GMap.OnAnimationEndListener animationEndListener;
    private GMap.OnMapTapListener mapTapListener;
    private GMap.OnMapLongpressListener mapLongpressListener;
    private GMap.OnMapScaleListener mapScaleListener;
    private GMap.OnOverlayTapListener overlayTapListener;
    private GMap.OnOverlayDragListener overlayDragListener;
    private GMap.OnMapLabelInfoListener labelInfoListener;
    private GMap.OnMapLabelInfoLongPressListener labelInfoLongPressListener;
    private GMap.GTrafficLayerAdaptor trafficAdaptor;

    public LayerManager(NativeManager nativeManager, Context context) {
        this.nativeManager = nativeManager;
        this.context = context;
        this.defaultInfoWindowAdapter = overlay -> new TextView(this.context);
    }

    private long handle() {
        return nativeManager.getNativeHandle();
    }

    private GMap map() {
        return nativeManager.getMap();
    }

    /** Registers this manager with the engine, which keeps a reference and reports to it. */
    public void init() {
        nativeInitLayerManager(handle());
        // Seeding the cache right after registration gives getViewpoint a value before the first
        // change report.
        viewpoint = toViewpoint(nativeGetViewpoint(handle()));
    }

    /** The map is shown: the engine reports the current viewpoint and scale at the next frame. */
    public void start() {
        nativeStart(handle());
    }

    public void destroy() {
        nativeDestroyLayerManager(handle());
    }

    /** The start velocity ("frame rate of the animation") of the running animation, 0 when none. */
    public float getFPS() {
        return fps;
    }

    // ---- camera ----

    public void moveTo(Viewpoint v, int durationMs, GMap.AnimationTiming t, float startVelocity, GMap.OnAnimationCompleteListener l) {
        // A null center goes to the engine as NaN for x and y. A Coord that is not a UTMK is
        // copied into one with the same x and y.
        final UTMK c = v.center == null ? null : UTMK.valueOf(v.center);
        // The id is taken before the native call, so the listener is registered before the engine
        // can report this animation's end.
        final int id = beginAnimation(startVelocity, l);
        // Tilt and rotation are converted from degrees; for example, 45 degrees becomes about
        // 0.785 rad.
        nativeMoveTo(handle(), c == null ? Double.NaN : c.x, c == null ? Double.NaN : c.y, v.zoom,
                (float) Math.toRadians(v.tilt), (float) Math.toRadians(v.rotation), durationMs, timing(t), id);
    }

    public void fitBounds(Bounds b, int padding, int durationMs, GMap.AnimationTiming t, float startVelocity, GMap.OnAnimationCompleteListener l) {
        // The bounds are normalised first, so the engine always gets min corners no larger than
        // max corners.
        final UTMKBounds u = UTMKBounds.valueOf(b);
        final int id = beginAnimation(startVelocity, l);
        nativeFitBounds(handle(), u.min().x, u.min().y, u.max().x, u.max().y, padding, durationMs, timing(t), id);
    }

    private int beginAnimation(float startVelocity, GMap.OnAnimationCompleteListener l) {
        synchronized (completeListeners) {
            // Pre-increment makes ids start at 1: the first request gets 1, the second 2.
            final int id = ++animationId;
            // Without a listener no entry is added, so a later end or cancel for that id finds
            // nothing to call.
            if (l != null) {
                completeListeners.put(id, l);
            }
            // The newest request's start velocity replaces any earlier one, even while that
            // animation is still running.
            fps = startVelocity;
            return id;
        }
    }

    private static int timing(GMap.AnimationTiming t) {
        // A null timing is sent as DEFAULT's ordinal, so the engine's codes follow this enum's
        // declaration order.
        return (t == null ? GMap.AnimationTiming.DEFAULT : t).ordinal();
    }

    public void stopAnimation() {
        nativeStopAnimation(handle());
    }

    public boolean isAnimationInProgress() {
        return nativeIsAnimationInProgress(handle());
    }

    /** The latest viewpoint the engine reported. */
    public Viewpoint getViewpoint() {
        return viewpoint;
    }

    public VisibleRegion getVisibleRegion() {
        final double[] r = nativeGetVisibleRegion(handle());
        // A null array from the engine yields null; otherwise entries 0 to 3 fill the region in
        // the order noted on the native method.
        return r == null ? null : new VisibleRegion(r[0], r[1], r[2], r[3]);
    }

    public Coord getModelPointFromViewportPoint(Point p) {
        final double[] c = nativeGetModelPointFromViewportPoint(handle(), p.x, p.y);
        // A null array yields null; otherwise the result is always a UTMK.
        return c == null ? null : new UTMK(c[0], c[1]);
    }

    /** Metres per pixel at the current zoom. */
    public float getResolution() {
        // NaN asks the engine for the resolution at its current zoom.
        return nativeGetResolution(handle(), Float.NaN);
    }

    /** Metres per pixel at the given zoom level. */
    public float getResolution(float zoom) {
        return nativeGetResolution(handle(), zoom);
    }

    public void setVanishingPointX(float x) {
        nativeSetVanishingPointX(handle(), x);
    }

    // ---- limits and gestures ----

    public void setMinZoom(float minZoom) {
        nativeSetMinZoom(handle(), minZoom);
    }

    public void setMaxZoom(float maxZoom) {
        nativeSetMaxZoom(handle(), maxZoom);
    }

    /** Max tilt in degrees keyed by zoom level. */
    public void setMaxTilt(Map<Float, Float> maxTilt) {
        // The two arrays line up by position in the map's iteration order. Tilts are converted
        // from degrees, so zoom 17 with 60 degrees becomes zoom 17 with about 1.047 rad.
        final float[] zooms = new float[maxTilt.size()];
        final float[] tilts = new float[zooms.length];
        int i = 0;
        for (Map.Entry<Float, Float> e : maxTilt.entrySet()) {
            zooms[i] = e.getKey();
            tilts[i++] = (float) Math.toRadians(e.getValue());
        }
        nativeSetMaxTilt(handle(), zooms, tilts);
    }

    public void setMaxExtent(Bounds maxExtent) {
        // As in fitBounds, the corners are normalised before being sent as left, bottom, right and
        // top.
        final UTMKBounds b = UTMKBounds.valueOf(maxExtent);
        nativeSetMaxExtent(handle(), b.min().x, b.min().y, b.max().x, b.max().y);
    }

    public void setPanGesturesEnabled(boolean enabled) {
        nativeSetGestureEnabled(handle(), GESTURE_PAN, enabled);
    }

    public boolean isPanGesturesEnabled() {
        return nativeIsGestureEnabled(handle(), GESTURE_PAN);
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        nativeSetGestureEnabled(handle(), GESTURE_ZOOM, enabled);
    }

    public boolean isZoomGesturesEnabled() {
        return nativeIsGestureEnabled(handle(), GESTURE_ZOOM);
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        nativeSetGestureEnabled(handle(), GESTURE_ROTATE, enabled);
    }

    public boolean isRotateGesturesEnabled() {
        return nativeIsGestureEnabled(handle(), GESTURE_ROTATE);
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        nativeSetGestureEnabled(handle(), GESTURE_TILT, enabled);
    }

    public boolean isTiltGesturesEnabled() {
        return nativeIsGestureEnabled(handle(), GESTURE_TILT);
    }

    // ---- layers and engine settings ----

    /** Layers are visible until set otherwise. */
    public void setLayerVisible(String layer, boolean visible) {
        // Recorded locally so isLayerVisible can answer without asking the engine.
        layerVisibility.put(layer, visible);
        nativeSetLayerVisible(handle(), layer, visible);
    }

    public boolean isLayerVisible(String layer) {
        final Boolean v = layerVisibility.get(layer);
        // A layer never set counts as visible.
        return v == null || v;
    }

    public void setLanguage(GMap.Language lang) {
        nativeSetLanguage(handle(), lang.getLang());
    }

    public void addBuildingFocus(Coord coord) {
        // A single coordinate travels as a two-element x, y array.
        nativeAddBuildingFocus(handle(), toXY(Collections.singletonList(coord)));
    }

    public void addBuildingFocuses(List<Coord> coords) {
        nativeAddBuildingFocus(handle(), toXY(coords));
    }

    public void removeBuildingFocus(Coord coord) {
        nativeRemoveBuildingFocus(handle(), toXY(Collections.singletonList(coord)));
    }

    public void removeBuildingFocuses(List<Coord> coords) {
        nativeRemoveBuildingFocus(handle(), toXY(coords));
    }

    public void clearBuildingFocuses() {
        nativeClearBuildingFocus(handle());
    }

    public void applyPoiPath(List<? extends Coord> path, double distance, float startScale, float endScale) {
        nativeApplyPoiPath(handle(), toXY(path), distance, startScale, endScale);
    }

    public void cancelPoiPath() {
        nativeCancelPoiPath(handle());
    }

    public void setBuilding3dEnabled(boolean enabled) {
        nativeSetBuilding3dEnabled(handle(), enabled);
    }

    public void setBuilding3dMinZoom(int zoom) {
        nativeSetBuilding3dMinZoom(handle(), zoom);
    }

    /** Link ids per state (system name), handed to the engine's network layer. */
    public void setNetworkLayerLinkStates(Map<Byte, ? extends Collection<Integer>> linkStates) {
        // Each entry becomes one state and one row of link ids at the same index. For example, {2:
        // [10, 11], 5: [7]} gives states [2, 5] and links [[10, 11], [7]], in the map's iteration
        // order.
        final byte[] states = new byte[linkStates.size()];
        final int[][] links = new int[states.length][];
        int i = 0;
        for (Map.Entry<Byte, ? extends Collection<Integer>> e : linkStates.entrySet()) {
            states[i] = e.getKey();
            links[i] = new int[e.getValue().size()];
            int j = 0;
            for (Integer id : e.getValue()) {
                links[i][j++] = id;
            }
            i++;
        }
        nativeSetNetworkLayerLinkStates(handle(), states, links);
    }

    /** Installs the adaptor turning link speeds into states; its request type goes to the shared traffic manager. */
    public void setOnNetworkTrafficAdaptor(GMap.GTrafficLayerAdaptor adaptor) {
        // Stored even when null. A null adaptor makes onNetworkLinks ignore later link reports and
        // leaves the traffic manager's type as it was.
        this.trafficAdaptor = adaptor;
        if (adaptor != null) {
            // GMapShared must already exist or context must be non-null, because getInstance
            // creates it on first use.
            GMapShared.getInstance(context).getTrafficManager().setType(adaptor.setTypeForRequestSpeedToState());
        }
    }

    private static double[] toXY(List<? extends Coord> coords) {
        // Two slots per coordinate, laid out as [x0, y0, x1, y1, ...]; an empty list gives an
        // empty array.
        final double[] xy = new double[coords.size() * 2];
        int i = 0;
        for (Coord c : coords) {
            final UTMK u = UTMK.valueOf(c);
            xy[i++] = u.x;
            xy[i++] = u.y;
        }
        return xy;
    }

    // ---- overlays and info window ----

    public void setLayermanager(Overlay overlay) {
        // Gives the overlay this manager but does not add it to overlays.
        overlay.setLayerManager(this);
    }

    /** @return false if the overlay was already added. */
    public boolean addOverlay(Overlay overlay) {
        // Overlays are keyed by id, so a different overlay with the same id is also refused.
        if (overlays.containsKey(overlay.getId())) {
            return false;
        }
        overlays.put(overlay.getId(), overlay);
        return true;
    }

    public void removeOverlay(Overlay overlay) {
        overlays.remove(overlay.getId());
        // Hides the info window only when it belongs to this exact overlay instance.
        if (infoWindow.isShown() && infoWindow.getOverlay() == overlay) {
            infoWindow.hide();
        }
    }

    public void clearOverlays() {
        for (Overlay o : overlays.values()) {
            o.setMap(null);
        }
        overlays.clear();
        if (infoWindow.isShown()) {
            infoWindow.hide();
        }
    }

    public Collection<Overlay> getVisibleOverlays() {
        // Builds a new list on each call, in insertion order; later changes to overlays do not
        // show in it.
        final List<Overlay> visible = new ArrayList<>();
        for (Overlay o : overlays.values()) {
            if (o.isVisible()) {
                visible.add(o);
            }
        }
        return visible;
    }

    public void setInfoWindowAdapter(InfoWindow.InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    /** The adapter set, or the default one when none is. */
    public InfoWindow.InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter != null ? infoWindowAdapter : defaultInfoWindowAdapter;
    }

    /** A plain TextView. */
    public InfoWindow.InfoWindowAdapter getDefaultInfoWindowAdapter() {
        return defaultInfoWindowAdapter;
    }

    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    private void showInfoWindow(Overlay overlay) {
        // A custom adapter may return null, in which case the default TextView is used so a window
        // is always shown.
        View view = getInfoWindowAdapter().getInfoWindow(overlay);
        if (view == null) {
            view = defaultInfoWindowAdapter.getInfoWindow(overlay);
        }
        infoWindow.show(overlay, view);
    }

    // ---- listeners ----

    public void setOnViewpointChangeListener(GMap.OnViewpointChangeListener l) {
        // Listener setters only store the field. Posted callbacks read it when they run, so a
        // listener replaced or cleared before a queued task runs applies to that task too.
        viewpointChangeListener = l;
    }

    public void setOnIdleListener(GMap.OnIdleListener l) {
        idleListener = l;
    }

    public void setOnAnimationEndListener(GMap.OnAnimationEndListener l) {
        animationEndListener = l;
    }

    public void setMapTapListener(GMap.OnMapTapListener l) {
        mapTapListener = l;
    }

    public void setMapLongpressListener(GMap.OnMapLongpressListener l) {
        mapLongpressListener = l;
    }

    public void setMapScaleListener(GMap.OnMapScaleListener l) {
        mapScaleListener = l;
    }

    public void setOverlayTapListener(GMap.OnOverlayTapListener l) {
        overlayTapListener = l;
    }

    public void setOverlayDragListener(GMap.OnOverlayDragListener l) {
        overlayDragListener = l;
    }

    public void setMapLabelInfoListener(GMap.OnMapLabelInfoListener l) {
        labelInfoListener = l;
    }

    public void setMapLabelInfoLongPressListener(GMap.OnMapLabelInfoLongPressListener l) {
        labelInfoLongPressListener = l;
    }

    // ---- engine callbacks (called by the engine through JNI) ----

    /** Engine: the viewpoint moved (tilt and rotation in radians); continuously while animating or dragging. */
    void onViewpointChange(double x, double y, float zoom, float tilt, float rotation, boolean continuously) {
        // The engine passes angles in radians; packing them in nativeGetViewpoint's array shape
        // lets toViewpoint convert both the same way.
        final Viewpoint v = toViewpoint(new double[]{x, y, zoom, tilt, rotation});
        // The cache is updated on the engine's thread before the listener runs, so getViewpoint
        // already returns the new value.
        viewpoint = v;
        AndroidUtil.runOnMainThread(() -> {
            // Read on the main thread when the task runs, not when it was posted.
            final GMap.OnViewpointChangeListener l = viewpointChangeListener;
            if (l != null) {
                l.onViewpointChange(map(), v, continuously);
            }
        });
    }

    /** Engine: the viewpoint settled. */
    void onIdle() {
        AndroidUtil.runOnMainThread(() -> {
            final GMap.OnIdleListener l = idleListener;
            if (l != null) {
                l.onIdle(map());
            }
        });
    }

    /** Engine: the scale changed; resolution in metres per pixel. */
    void onScaleChange(float resolution, float zoom) {
        AndroidUtil.runOnMainThread(() -> {
            final GMap.OnMapScaleListener l = mapScaleListener;
            if (l != null) {
                l.onMapScaleChanged(resolution, zoom);
            }
        });
    }

    /** Engine: the animation with this id reached its target. */
    void onAnimationEnd(int id) {
        animationFinished(id, AnimationState.COMPLETED);
    }

    /** Engine: the animation with this id was stopped or replaced. */
    void onAnimationCancel(int id) {
        animationFinished(id, AnimationState.CANCELLED);
    }

    private void animationFinished(int id, AnimationState state) {
        final GMap.OnAnimationCompleteListener complete;
        synchronized (completeListeners) {
            // remove makes each completion listener fire at most once per id.
            complete = completeListeners.remove(id);
            // Only the latest request resets the velocity; ending an older, replaced animation
            // leaves the newer one's value alone.
            if (id == animationId) {
                fps = 0;
            }
        }
        AndroidUtil.runOnMainThread(() -> {
            final GMap.OnAnimationEndListener l = animationEndListener;
            if (l != null) {
                // The map-wide listener has one method per state, while the per-animation listener
                // receives the state itself. The map-wide one runs first.
                if (state == AnimationState.COMPLETED) {
                    l.onAnimationComplete();
                } else {
                    l.onAnimationCancel();
                }
            }
            if (complete != null) {
                complete.onAnimationComplete(state);
            }
        });
    }

    /** Engine: a tap at this viewport point. */
    void onMapTap(float x, float y) {
        // The viewport point is converted to a model coordinate on the engine's thread before
        // posting; c is null when the engine gives no point.
        final Coord c = getModelPointFromViewportPoint(new Point(x, y));
        AndroidUtil.runOnMainThread(() -> {
            final GMap.OnMapTapListener l = mapTapListener;
            if (l != null) {
                l.onMapTap(map(), c);
            }
        });
    }

    /** Engine: a long press at this viewport point. */
    void onMapLongPress(float x, float y) {
        final Coord c = getModelPointFromViewportPoint(new Point(x, y));
        AndroidUtil.runOnMainThread(() -> {
            final GMap.OnMapLongpressListener l = mapLongpressListener;
            if (l != null) {
                l.onMapLongpress(map(), c);
            }
        });
    }

    /** Engine: an overlay was tapped; unless a listener consumes it, its info window is shown. */
    void onOverlayTap(int overlayId) {
        AndroidUtil.runOnMainThread(() -> {
            // The lookup runs on the main thread, so an overlay removed after the tap but before
            // this task runs is not found and the tap is ignored.
            final Overlay o = overlays.get(overlayId);
            if (o == null) {
                return;
            }
            final GMap.OnOverlayTapListener l = overlayTapListener;
            // A listener that returns true consumes the tap, and the info window is left as it
            // was.
            if (l == null || !l.onOverlayTap(map(), o)) {
                showInfoWindow(o);
            }
        });
    }

    /** Engine: an overlay drag; phase 0 start, 1 move, 2 end. */
    void onOverlayDrag(int overlayId, int phase) {
        AndroidUtil.runOnMainThread(() -> {
            final Overlay o = overlays.get(overlayId);
            final GMap.OnOverlayDragListener l = overlayDragListener;
            if (o == null || l == null) {
                return;
            }
            // Any phase other than 0 or 1 is treated as the end of the drag.
            if (phase == 0) {
                l.onOverlayDragstart(map(), o);
            } else if (phase == 1) {
                l.onOverlayDrag(map(), o);
            } else {
                l.onOverlayDragend(map(), o);
            }
        });
    }

    /** Engine: a map label was tapped. */
    void onLabelInfoTap(long id, int category, String name, double x, double y) {
        // Label coordinates from the engine are taken as UTM-K.
        final GMapLabelInfo info = new GMapLabelInfo(id, category, name, new UTMK(x, y));
        AndroidUtil.runOnMainThread(() -> {
            final GMap.OnMapLabelInfoListener l = labelInfoListener;
            if (l != null) {
                l.onMapLabelInfo(map(), info);
            }
        });
    }

    /** Engine: a map label was long-pressed. */
    void onLabelInfoLongPress(long id, int category, String name, double x, double y) {
        final GMapLabelInfo info = new GMapLabelInfo(id, category, name, new UTMK(x, y));
        AndroidUtil.runOnMainThread(() -> {
            final GMap.OnMapLabelInfoLongPressListener l = labelInfoLongPressListener;
            if (l != null) {
                l.onMapLabelInfoLongPress(map(), info);
            }
        });
    }

    /**
     * Engine: the network layer shows these links. Their traffic comes from the shared traffic
     * manager; each link's speed and road type (its "value", 61-68, or 0 when absent) go through
     * the adaptor, and the states (ordinal of GTrafficState) go back to the engine.
     */
    void onNetworkLinks(int[] linkIds) {
        // Read once so that the reply below uses the same adaptor even if it is replaced
        // meanwhile.
        final GMap.GTrafficLayerAdaptor adaptor = trafficAdaptor;
        // Nothing is requested without an adaptor or without links.
        if (adaptor == null || linkIds == null || linkIds.length == 0) {
            return;
        }
        // Boxed into a list because the traffic manager takes a list of ids.
        final ArrayList<Integer> links = new ArrayList<>();
        for (int id : linkIds) {
            links.add(id);
        }
        GMapShared.getInstance(context).getTrafficManager().getTrafficState(links, new GTrafficManager.GTrafficStateCallBack() {
            @Override
            public void success(Map result) {
                // Sized for every entry; skipped entries leave unused tail slots, which copyOf
                // trims.
                final int[] ids = new int[result.size()];
                final int[] states = new int[ids.length];
                int n = 0;
                for (Object o : result.entrySet()) {
                    final Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                    // A value that is not a map is treated as an empty map, so it has no speed and
                    // the entry is skipped.
                    final Map<?, ?> link = e.getValue() instanceof Map ? (Map<?, ?>) e.getValue() : Collections.emptyMap();
                    final Object speed = link.get("speed");
                    final Object roadType = link.get("value");
                    // An entry needs an Integer id and an Integer speed. A missing or non-Integer
                    // road type is sent as 0.
                    if (!(e.getKey() instanceof Integer) || !(speed instanceof Integer)) {
                        continue;
                    }
                    // Example: id 42 with speed 30 and value 63 calls speedToState(30, 63). A null
                    // state is sent as GTrafficUnknown's ordinal.
                    final GMap.GTrafficState s = adaptor.speedToState((Integer) speed,
                            roadType instanceof Integer ? (Integer) roadType : 0);
                    ids[n] = (Integer) e.getKey();
                    states[n++] = (s == null ? GMap.GTrafficState.GTrafficUnknown : s).ordinal();
                }
                // Only the n filled entries go to the engine.
                nativeSetNetworkTrafficStates(handle(), Arrays.copyOf(ids, n), Arrays.copyOf(states, n));
            }

            @Override
            public void fail(int code) {
                // A failed request is only logged, and nothing is sent to the engine.
                Logger.w(TAG, "traffic state request failed: {}", code);
            }
        });
    }

    /** {x, y, zoom, tilt rad, rotation rad} from the engine, or null. */
    private static Viewpoint toViewpoint(double[] v) {
        // Example: {100, 200, 15, 0.5236, 0} gives centre (100, 200), zoom 15, tilt about 30
        // degrees and rotation 0.
        return v == null ? null : new Viewpoint(new UTMK(v[0], v[1]), (float) v[2],
                (float) Math.toDegrees(v[3]), (float) Math.toDegrees(v[4]));
    }

    private native void nativeInitLayerManager(long handle);
    private native void nativeDestroyLayerManager(long handle);
    private native void nativeStart(long handle);
    private native void nativeMoveTo(long handle, double x, double y, float zoom, float tilt, float rotation, int durationMs, int timing, int animationId);
    private native void nativeFitBounds(long handle, double minX, double minY, double maxX, double maxY, int padding, int durationMs, int timing, int animationId);
    private native void nativeStopAnimation(long handle);
    private native boolean nativeIsAnimationInProgress(long handle);
    /** {x, y, zoom, tilt, rotation}, angles in radians. */
    private native double[] nativeGetViewpoint(long handle);
    /** {west, south, east, north}. */
    private native double[] nativeGetVisibleRegion(long handle);
    private native double[] nativeGetModelPointFromViewportPoint(long handle, float x, float y);
    /** zoom NaN means the current zoom. */
    private native float nativeGetResolution(long handle, float zoom);
    private native void nativeSetVanishingPointX(long handle, float x);
    private native void nativeSetMinZoom(long handle, float minZoom);
    private native void nativeSetMaxZoom(long handle, float maxZoom);
    private native void nativeSetMaxTilt(long handle, float[] zooms, float[] tilts);
    private native void nativeSetMaxExtent(long handle, double left, double bottom, double right, double top);
    private native void nativeSetGestureEnabled(long handle, int gesture, boolean enabled);
    private native boolean nativeIsGestureEnabled(long handle, int gesture);
    private native void nativeSetLayerVisible(long handle, String layer, boolean visible);
    private native void nativeSetLanguage(long handle, int lang);
    private native void nativeAddBuildingFocus(long handle, double[] xy);
    private native void nativeRemoveBuildingFocus(long handle, double[] xy);
    private native void nativeClearBuildingFocus(long handle);
    private native void nativeApplyPoiPath(long handle, double[] xy, double distance, float startScale, float endScale);
    private native void nativeCancelPoiPath(long handle);
    private native void nativeSetBuilding3dEnabled(long handle, boolean enabled);
    private native void nativeSetBuilding3dMinZoom(long handle, int zoom);
    private native void nativeSetNetworkLayerLinkStates(long handle, byte[] states, int[][] links);
    private native void nativeSetNetworkTrafficStates(long handle, int[] links, int[] states);
}
