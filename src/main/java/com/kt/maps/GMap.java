package com.kt.maps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntDef;
import androidx.annotation.Keep;

import com.kt.geom.model.Bounds;
import com.kt.geom.model.Coord;
import com.kt.geom.model.UTMK;
import com.kt.geom.model.UTMKBounds;
import com.kt.maps.internal.ConnectivityChangeReciever;
import com.kt.maps.internal.ImageTileProvider;
import com.kt.maps.internal.NativeManager;
import com.kt.maps.internal.RenderScheduler;
import com.kt.maps.internal.event.TouchEventHandler;
import com.kt.maps.internal.layer.LayerManager;
import com.kt.maps.internal.opengl.GLMapView;
import com.kt.maps.internal.opengl.GLTextureMapView;
import com.kt.maps.internal.opengl.KtGLMapView;
import com.kt.maps.internal.opengl.RendererListener;
import com.kt.maps.internal.opengl.car.GMapCarSurface;
import com.kt.maps.model.GMapLabelInfo;
import com.kt.maps.model.Point;
import com.kt.maps.model.ResourceDescriptor;
import com.kt.maps.model.ResourceDescriptorFactory;
import com.kt.maps.model.Viewpoint;
import com.kt.maps.model.VisibleRegion;
import com.kt.maps.overlay.InfoWindow;
import com.kt.maps.overlay.Overlay;
import com.kt.maps.util.AndroidUtil;
import com.kt.maps.util.GMapKeyManager;
import com.kt.maps.util.GMapLabelOption;
import com.kt.maps.util.GTrafficColorConfig;
import com.kt.maps.util.OnSnapshotReadyCallBack;

import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A GMap represents a map and allows changing its view such as bearing, tilt, zoom, pan.
 */
public final class GMap {
	public static final String STATE_HAS_SAVED_STATE = "kt_map_savedState";
	private final String TAG = "GMap";

	/**
	 * The result code comes from the GMapKeyManager singleton, so it is shared by every map
	 * instance.
	 */
	public GMapResultCode getResultCode() {
		return GMapKeyManager.getInstance().getResultCode();
	}

	private final NativeManager nativeManager;
	private KtGLMapView view;
	private ImageTileProvider imageTileProvider;

	private BroadcastReceiver receiver;

	private OnMapReadyListener onMapReadyListener;

	private RenderScheduler renderScheduler;

	public static final int MapOption_GLSurfaceView = 0;
	public static final int MapOption_GLTextureView = 1;

	GMapShared shared;

	public Context context;

	private TileMode tileMode;

	private static final int IMAGE_MAP_MAX_ZOOM = 14;
	@Keep
    private static final int CONNECTION_TIMEOUT = 3;
	@Keep
    private static final int READ_TIMEOUT = 5;
	@Keep
    private static final String IMAGE_MAP_SPEC_BASE_URL = CONST_URL.URL;

	private final class CONST_URL {
		public static final String URL = "http://tiles.example/TileResource/BaseMap/256/";
	}


	@IntDef ({ MapOption_GLSurfaceView, MapOption_GLTextureView, })
	@Retention (RetentionPolicy.SOURCE)
	public @interface MapViewCategory {}

	/**
	 * Activity-based constructor. Based on the options it builds either a GLSurfaceView-backed or
	 * a TextureView-backed map, and it attaches touch handling. The render scheduler must exist
	 * before the view, because both view types take it in their constructors.
	 */
	GMap(Activity activity, MapOptions options){

		context = activity.getApplicationContext();

		shared = GMapShared.getInstance(context);
		nativeManager = new NativeManager(this, activity);
		nativeManager.init(options);

		// A missing tile mode falls back to vector, the same fallback TileMode.fromValue uses for
		// unknown values.
		if (options.getTileMode() == null) {
			tileMode = TileMode.vector;
		} else {
			tileMode = options.getTileMode();
		}

		renderScheduler = new RenderScheduler(activity, nativeManager, options.getRenderTick());

		ResourceDescriptorFactory.setActivity(activity);

		if(options.isUsingGLSurfaceView()){
			view = new GLMapView(activity, renderScheduler, nativeManager);
		}
		else{
			view = new GLTextureMapView(activity, renderScheduler, nativeManager);
		}

		// Connectivity broadcasts are forwarded to the native manager. The registration below is
		// balanced only by the unregister in destroy().
		receiver = new ConnectivityChangeReciever(nativeManager);

		view.init();
		view.setTouchEventHandler(new TouchEventHandler(nativeManager.getEventManager()));

		final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		view.getGLMapViewContext().registerReceiver(receiver, filter);

		// onSurfaceReady is delivered by the renderer and its work is moved to the main thread.
		// The order inside matters: the image tile provider exists before onMapReady runs, and the
		// layer manager and render scheduler start only after the listener returns. Changes made
		// in onMapReady are therefore in place before the first scheduled render.
		view.getRenderer().setRendererListener(new RendererListener() {
			@Override
			public void onSurfaceReady() {
				Log.d("MapTest", "get onSurfaceReady");
				AndroidUtil.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						Log.d("MapTest", "get onSurfaceReady Thread");
						// The image tile provider exists only in image tile mode and is created on
						// the main thread, after the GL surface is ready.
						if (tileMode == TileMode.image) {
							imageTileProvider = new ImageTileProvider(activity.getApplicationContext(), nativeManager, shared.getImageMapSpec());
							imageTileProvider.init();
						}

						if (onMapReadyListener != null) {
							Log.d("MapTest", "onMapReady call");
							onMapReadyListener.onMapReady(GMap.this);
						}

						nativeManager.getLayerManager().start();
						renderScheduler.start();
					}
				});
			}
		});

		// Set once at construction, so it is already in effect by the first onPause.
		view.setPreserveEGLContextOnPauseForGLMapView(true);

		Log.d("MapTest", "getLayerType : " + view.getLayerTypeForGLMapView() + ", viewType : " + options.isUsingGLSurfaceView());
	}
	/**
	 * Context-only constructor for the car surface. It attaches no touch handler. Its
	 * surface-ready callback never creates an ImageTileProvider, so image tile mode has no image
	 * provider on this path.
	 */
	public GMap(Context context, MapOptions options) {

		shared = GMapShared.getInstance(context);

		this.context = context;
		nativeManager = new NativeManager(this,  context);
		nativeManager.init(options);

		if (options.getTileMode() == null) {
			tileMode = TileMode.vector;
		} else {
			tileMode = options.getTileMode();
		}

		renderScheduler = new RenderScheduler(context, nativeManager, options.getRenderTick());

		ResourceDescriptorFactory.setContext(context);

		view = new GMapCarSurface(context, renderScheduler, nativeManager);

		receiver = new ConnectivityChangeReciever(nativeManager);

		view.init();

		final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		view.getGLMapViewContext().registerReceiver(receiver, filter);

		view.getRenderer().setRendererListener(new RendererListener() {
			@Override
			public void onSurfaceReady() {
				Log.d("MapTest", "get onSurfaceReady");
				AndroidUtil.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						Log.d("MapTest", "get onSurfaceReady Thread");
						if (onMapReadyListener != null) {
							Log.d("MapTest", "onMapReady call");
							onMapReadyListener.onMapReady(GMap.this);
						}

						nativeManager.getLayerManager().start();
						renderScheduler.start();
					}
				});
			}
		});

		view.setPreserveEGLContextOnPauseForGLMapView(true);

		Log.d("MapTest", "getLayerType : " + view.getLayerTypeForGLMapView() + ", viewType : " + options.isUsingGLSurfaceView());
	}

	public void updateNetworkLink() {
		updateNetworkLink(true);
	}
	/**
	 * When isCacheClear is true, the traffic manager's cached links are deleted before the native
	 * update runs. The no-argument overload always clears.
	 */
	public void updateNetworkLink(boolean isCacheClear) {
		if (isCacheClear) {
			GMapShared.getInstance(context).getTrafficManager().deleteCachedLinks();
		}
		nativeManager.updateNetworkLink();
	}
	/**
	 * Only the Java-side record of the last mode set through this class; the added size itself is
	 * read back from the native manager.
	 */
	private FontMode currentFontMode = FontMode.Normal;
	public void setFontMode(FontMode mode){
		nativeManager.setFontMode(mode);
		currentFontMode = mode;

	}
	public void setUnDefineTypeFont(int addSize){
		nativeManager.setFontModeUnDefine(addSize);
		// A custom size marks the mode as UnDefine, so getCurrentFontMode cannot be mapped back to
		// a preset after this call.
		currentFontMode = FontMode.UnDefine;
	}
	public FontMode getCurrentFontMode(){
		return currentFontMode;
	}
	/**
	 * Returns whatever the native manager reports, not a value stored here.
	 */
	public int getCurrentAddedFontSize(){
		return nativeManager.getCurrentFontMode();
	}
	public TileMode getTileMode() {
		return tileMode;
	}

	/**
	 * Returns null once destroy() has run.
	 */
	public View getView() {
		if(view == null){
			return null;
		}
		return view.getGLMapView();
	}


	public KtGLMapView getADTGLMapView() {
		return view;
	}

	NativeManager getNativeManager() {
		return nativeManager;
	}

	/**
	 * Tears the map down in a fixed order. The receiver is unregistered first, while view still
	 * exists to supply the context it was registered on. The render scheduler stops before the
	 * native manager is destroyed, and the GL view goes last. Afterwards view, receiver and the
	 * ready listener are null, so getView, getViewportPointFromCoord, setSyetemImage and
	 * getSnapshot take their null-view paths, while onPause and onResume must not be called again.
	 */
	void destroy(){
		Log.d("GMap", "----- destroy invoked..");

		view.getGLMapViewContext().unregisterReceiver(receiver);
		ResourceDescriptorFactory.setActivity(null);

		renderScheduler.destroy();
		setOnMapScaleListener(null);

		nativeManager.destroy();
		view.onGLMapViewDestroy();

		view = null;
		receiver = null;
		onMapReadyListener = null;
	}

	/**
	 * Registers a listener to be notified when GMap is changed ready to be used such as loading maps.
	 * @param listener event listener
	 */
	public void setOnMapReadyListener(OnMapReadyListener listener) {
		this.onMapReadyListener = listener;
	}


	/**
	 * Gets latest Viewpoint value.
	 * @return last Viewpoint value.
	 */
	public Viewpoint getViewpoint(){
		return nativeManager.getLayerManager().getViewpoint();
	}

	/**
	 * Check the animation state.
	 * @return in animation, returns true. and vice versa.
	 */
	public boolean isAnimationInProgress(){
		return nativeManager.getLayerManager().isAnimationInProgress();
	}

	/**
	 * Gets the geographic area (east, west, south, and north values) visible in view.
	 * @return visible region.
	 */
	public VisibleRegion getVisibleRegion(){
		return nativeManager.getLayerManager().getVisibleRegion();
	}

	/**
	 * Puts map into transition to the given request Viewpoint value without animation.
	 * @param viewpointChange the desired Viewpoint.
	 */
	public void change(final ViewpointChange viewpointChange){
		AndroidUtil.checkUiThread();
		// A change is an animation with duration 0, DEFAULT timing and start velocity 0. Like the
		// animate overloads, it must be called on the UI thread.
		viewpointChange.apply(GMap.this, 0, AnimationTiming.DEFAULT, 0);
	}


	/**
	 * Animates to the given request Viewpoint value.
	 * This method calls {@link GMap#animate(ViewpointChange, int)} with duration as 500ms.
	 * @param viewpointChange the desired Viewpoint.
	 */
	public void animate(final ViewpointChange viewpointChange) {
		AndroidUtil.checkUiThread();
		// 500 ms is the default duration; animateStyle(ResourceDescriptor) uses the same value.
		animate(viewpointChange, 500);
	}

	/**
	 * Animates to the given request Viewpoint value.
	 * This method calls {@link GMap#animate(ViewpointChange, int, AnimationTiming)} with animation technique DEFAULT.
	 * @param viewpointChange viewpointChange the desired Viewpoint.
	 * @param duration_ms total duration in milliseconds of the animation execution.
	 */
	public void animate(final ViewpointChange viewpointChange, final int duration_ms) {
		AndroidUtil.checkUiThread();
		animate(viewpointChange, duration_ms, AnimationTiming.DEFAULT);
	}


	/**
	 * Sets the horizontal position of the vanishing point.
	 * @param x horizontal position, from 0.0 to 1.0.
	 */
	public void setVanishingPointX(final @FloatRange(from=0.0, to=1.0) float x){
		nativeManager.getLayerManager().setVanishingPointX(x);
	}

	/**
	 * This overload does not check the thread itself; the overload it calls does, so the UI-thread
	 * rule still holds.
	 */
	public void animate(final ViewpointChange viewpointChange, final int duration_ms, final AnimationTiming animationTiming) {
		animate(viewpointChange, duration_ms, animationTiming, 0.0f);
	}

	/**
	 * Animates to the given request Viewpoint value.
	 * @param viewpointChange the desired Viewpoint.
	 * @param duration_ms total duration in milliseconds of the animation execution.
	 * @param animationTiming desired value of the animation technique.
	 * @param startVelocity frame rate of the animation.
	 */
	public void animate(final ViewpointChange viewpointChange, final int duration_ms, final AnimationTiming animationTiming, final float startVelocity) {
		AndroidUtil.checkUiThread();
		// Zero is accepted and behaves like an immediate change; only negative durations throw.
		if (duration_ms < 0) {
			throw new IllegalArgumentException("the value of duration must be positive: "+duration_ms);
		}
		viewpointChange.apply(GMap.this, duration_ms, animationTiming, startVelocity);
	}

	/**
	 * Animates to the given request Viewpoint value.
	 * @param viewpointChange the desired Viewpoint.
	 * @param duration_ms total duration in milliseconds of the animation execution.
	 * @param animationTiming desired value of the animation technique.
	 * @param startVelocity frame rate of the animation.
	 * @param listener notified when the animation completes.
	 */
	public void animate(final ViewpointChange viewpointChange, final int duration_ms, final AnimationTiming animationTiming, final float startVelocity, OnAnimationCompleteListener listener) {
		AndroidUtil.checkUiThread();
		if (duration_ms < 0) {
			throw new IllegalArgumentException("the value of duration must be positive: "+duration_ms);
		}
		viewpointChange.apply(GMap.this, duration_ms, animationTiming, startVelocity, listener);
	}

	/**
	 * Aborts animation execution.
	 */
	public void stopAnimation() {
		AndroidUtil.checkUiThread();
		nativeManager.getLayerManager().stopAnimation();
	}


	/**
	 * Puts map into transition to the given desired Viewpoint value.
	 * This method calls {@link #change(ViewpointChange)} with {@link ViewpointChange#moveTo(Viewpoint)}.
	 * @param v the desired Viewpoint.
	 */
	public void moveTo(final Viewpoint v) {
		change(ViewpointChange.moveTo(v));
	}


	/**
	 * Gets model coordinate point of the request viewport Point value.
	 * @param p request viewport Point value.
	 * @return model coordinate point.
	 */
	public Coord getCoordFromViewportPoint(Point p) {
		AndroidUtil.checkUiThread();
		return nativeManager.getLayerManager().getModelPointFromViewportPoint(p);

	}

	/**
	 * Gets viewport Point value of the request model coordinate point.
	 * @param coordPoint request model coordinate point.
	 * @return viewport Point value.
	 */
	public Point getViewportPointFromCoord(Coord coordPoint) {
		AndroidUtil.checkUiThread();

		// Null after destroy(); the projection goes through the renderer, not the layer manager.
		if(view == null){
			return null;
		}

		return view.getRenderer().getViwportPointFromModelPoint(UTMK.valueOf(coordPoint));
	}


	/**
	 * Gets the resolution for current scale of map.
	 * @return resolution for current scale of map.
	 */
	public float getResolution() {
		return nativeManager.getLayerManager().getResolution();
	}

	/**
	 * Gets resolution for the desired scale of map.
	 * @param scale target map zoom scale.
	 * @return resolution value for target scale.
	 */
	public float getResolution(float scale) {
		return nativeManager.getLayerManager().getResolution(scale);
	}

	/**
	 * Adds overlay element.<br/>
	 * @param overlay the desired overlay element.
	 * @return result of adding operation.
	 */
	public boolean addOverlay(final Overlay overlay){
		AndroidUtil.checkUiThread();

		// The overlay is bound to this map and to the layer manager before the add, so the layer
		// manager already sees a fully attached overlay. The returned value is the layer manager's
		// add result.
		overlay.setMap(this);
		setLayermanager(overlay);
		return nativeManager.getLayerManager().addOverlay(overlay);
	}

	public void setLayermanager(final Overlay overlay){
		nativeManager.getLayerManager().setLayermanager(overlay);
	}

	/**
	 * Removes the overlay from map.
	 * @param overlay remove target overlay object.
	 */

	public void removeOverlay(final Overlay overlay){
		AndroidUtil.checkUiThread();

		// The map link is cleared before removal from the layer manager, the reverse of
		// addOverlay.
		overlay.setMap(null);
		nativeManager.getLayerManager().removeOverlay(overlay);
	}

	/**
	 * Removes all added overlay elements from map.
	 */
	public void clearOverlays(){
		AndroidUtil.checkUiThread();
		nativeManager.getLayerManager().clearOverlays();
	}

	/**
	 * Gets the overlay elements that are visible.
	 * @return overlay elements that are visible.
	 */
	public Collection<Overlay> getVisibleOverlays() {
		AndroidUtil.checkUiThread();
		return nativeManager.getLayerManager().getVisibleOverlays();
	}


	/**
	 * Registers a listener to be notified when map is changed view state such as move, rotation, zoom.
	 * @param listener event listener
	 */
	public  void setOnViewpointChangeListener(final OnViewpointChangeListener listener) {
		nativeManager.getLayerManager().setOnViewpointChangeListener(listener);
	}

	/**
	 * Registers a listener to be notified event when map enter in idle state.
	 * @param listener event listener
	 */
	public void setOnIdleListener(final OnIdleListener listener) {
		nativeManager.getLayerManager().setOnIdleListener(listener);
	}

	/**
	 * Registers a listener to be notified when animation is complete.
	 * @param listener event listener
	 */
	public void setOnAnimationEndListener(final OnAnimationEndListener listener) {
		nativeManager.getLayerManager().setOnAnimationEndListener(listener);
	}

	/**
	 * Registers a listener to be notified when user make a tap gesture in map.
	 * @param listener event lister
	 */
	public void setOnMapTapListener(final OnMapTapListener listener) {
		nativeManager.getLayerManager().setMapTapListener(listener);
	}

	public void setOnMapLabelInfoListener(OnMapLabelInfoListener listener) {
		nativeManager.getLayerManager().setMapLabelInfoListener(listener);
	}

	public void setOnMapLabelInfoLongPressListener(OnMapLabelInfoLongPressListener listener) {
		nativeManager.getLayerManager().setMapLabelInfoLongPressListener(listener);
	}

	public void setGMapLabelFocusOption(GMapLabelOption option) {
		nativeManager.setMapLabelInfoOption(option);
	}

	public void releaseLabelFocus() {
		nativeManager.releaseLabelFocus();
	}

	public void addLabelFocusCategory(int id) {
		nativeManager.addLabelFocusCategory(id);
	}

	public void removeLabelFocusCategory(int id) {
		nativeManager.removeLabelFocusCategory(id);
	}

	/**
	 * Registers a listener to be notified when user make a long Tap gesture in map.
	 * @param listener event lister
	 */
	public void setOnMapLongpressListener(final OnMapLongpressListener listener) {
		nativeManager.getLayerManager().setMapLongpressListener(listener);
	}


	/**
	 * Registers a listener to be notified when user made a scale change in map.
	 * @param listener event lister
	 */
	public void setOnMapScaleListener(final OnMapScaleListener listener){
		nativeManager.getLayerManager().setMapScaleListener(listener);
	}

	/**
	 * Registers a listener to be notified when overlay tap gesture in map.
	 * @param listener event lister
	 */
	public void setOnOverlayTapListener(final OnOverlayTapListener listener) {
		nativeManager.getLayerManager().setOverlayTapListener(listener);
	}

	/**
	 * Registers a listener to be notified when overlay drag gesture in map.
	 * @param listener event lister
	 */
	public void setOnOverlayDragListener(final OnOverlayDragListener listener) {
		nativeManager.getLayerManager().setOverlayDragListener(listener);
	}


	/**
	 * The listener interface for viewport change event.
	 */
	public interface OnViewpointChangeListener {

		/**
		 * Handles the viewport change event.
		 * @param map receiver map object.
		 * @param viewpoint current viewport.
		 * @param continuously in animation, it becomes {@code true}
		 */
		public void onViewpointChange(GMap map, Viewpoint viewpoint, boolean continuously);
	}


	/**
	 * The listener interface for idle event when viewport stop transition.
	 */
	public interface OnIdleListener {

		/**
		 * Handles the idle event when viewport stop transition.
		 * @param map receiver map object.
		 */
		public void onIdle(GMap map);
	}

	/**
	 * The listener interface for the completion of an animation.
	 */
	//	CHECKSTYLE:OFF
	public interface OnAnimationCompleteListener{

		/**
		 * Handles the completion of an animation.
		 * @param state current animation state.
		 */
		public void onAnimationComplete(LayerManager.AnimationState state);
	}

	/**
	 * The listener interface for the end of an animation.
	 */
	//	CHECKSTYLE:OFF
	public interface OnAnimationEndListener {

		/**
		 * Handles the event when the animation completes.
		 */
		public void onAnimationComplete();

		/**
		 * Handles the event when the animation is cancelled.
		 */
		public void onAnimationCancel();
	}


	/**
	 * The listener interface for user tap gesture event.
	 */
	//	CHECKSTYLE:OFF
	public interface OnMapTapListener {

		/**
		 * Handles the map tap gesture.
		 * @param map receiver map object.
		 * @param coord the model coordinate value where user tap gesture occur.
		 */
		public void onMapTap(GMap map, Coord coord);
	}

	public interface OnMapLabelInfoListener{
		public boolean onMapLabelInfo(GMap map, GMapLabelInfo info);
	}

	public interface OnMapLabelInfoLongPressListener{
		public boolean onMapLabelInfoLongPress(GMap map, GMapLabelInfo info);
	}

	/**
	 * The listener interface for user long Tap gesture event.
	 */
	//	CHECKSTYLE:OFF
	public interface OnMapLongpressListener {

		/**
		 * Handles the map long Tap gesture.
		 * @param map receiver map object.
		 * @param coord the model coordinate value where user tap gesture occur.
		 */
		public void onMapLongpress(GMap map, Coord coord);
	}


	/**
	 * The listener interface for scale change event.
	 */
	//	CHECKSTYLE:OFF
	public interface OnMapScaleListener {

		/**
		 * Handles the map scale change.
		 * @param scale current map scale.
		 * @param zoom current zoom level.
		 */
		public void onMapScaleChanged(float scale, float zoom);
	}


	/**
	 * The listener interface for overlay tap events.
	 */
	//	CHECKSTYLE:OFF
	public interface OnOverlayTapListener {

		/**
		 * Handles the tap gesture on an overlay.
		 * @param map receiver map object.
		 * @param overlay the touched overlay.
		 */
		public boolean onOverlayTap(GMap map, Overlay overlay);
	}


	/**
	 * The listener interface for notifying when the dragging gesture was executed.
	 */
	//	CHECKSTYLE:OFF
	public interface OnOverlayDragListener {

		/**
		 * Handles the event the dragging gesture started.
		 * @param map receiver map object.
		 * @param overlay Overlay never be {@code null}.
		 */
		public void onOverlayDragstart(GMap map, Overlay overlay);

		/**
		 * Handles the event the dragging gesture progress.
		 * @param map receiver map object.
		 * @param overlay Overlay never be {@code null}.
		 */
		public void onOverlayDrag(GMap map, Overlay overlay); // NO_UCD

		/**
		 * Handles the event the dragging gesture over.
		 * @param map receiver map object.
		 * @param overlay Overlay never be {@code null}.
		 */
		public void onOverlayDragend(GMap map, Overlay overlay); // NO_UCD
	}

	public interface GTrafficLayerAdaptor{
		/**
		 * Callers supply this to turn a speed and road type into a GTrafficState. Its request type
		 * method chooses between the two GTrafficStateRequestType modes.
		 */
		public GTrafficState speedToState(int manyunSpeed, int roadType);
		public GTrafficStateRequestType setTypeForRequestSpeedToState();
	}

	public static enum GTrafficState{
		GTrafficUnknown,
		GTrafficLight,
		GTrafficSlow,
		GTrafficDelay,
		GTrafficCongested
	}

	public static enum GTrafficStateRequestType{
		/**
		 * The string value is what the adaptor reports as its request type for speed-to-state
		 * mapping.
		 */
		GMAX("max"),GPANE("pane");

		private String value;

		private GTrafficStateRequestType(String arg) {
			value = arg;
		}

		public String getValue() {
			return value;
		}
	}

	public static enum GRoadTypeString{
		GDETAILED_ROAD("상세도로/단지내도로"),
		GSMALL_ROAD("소로"),
		GMIDDLE_ROAD("중로"),
		GBIG_ROAD("대로"),
		GPROVINCIAL_ROAD("국가지원지방도/지방도"),
		GNATIONAL_ROAD("국도"),
		GCITY_HIGHWAY("도시고속도로"),
		GHIGHWAY("고속도로");


		private String value;

		private GRoadTypeString(String arg) {
			value = arg;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Road type codes run from 61 to 68 in declaration order. Every constant has a case; the
		 * trailing return exists only because Java does not treat an enum switch as exhaustive.
		 */
		public int getIntValue(){
			switch (this){
				case GDETAILED_ROAD:
					return 61;
				case GSMALL_ROAD:
					return 62;
				case GMIDDLE_ROAD:
					return 63;
				case GBIG_ROAD:
					return 64;
				case GPROVINCIAL_ROAD:
					return 65;
				case GNATIONAL_ROAD:
					return 66;
				case GCITY_HIGHWAY:
					return 67;
				case GHIGHWAY:
					return 68;
			}
			return 63;
		}
	}

	public static enum AnimationTiming {
		LINEAR,
		EASE_IN,
		EASE_OUT,
		EASE_IN_OUT,
		SIN,
		DROP,
		DEFAULT
	}

	public void setLanguage(Language lang){
		nativeManager.getLayerManager().setLanguage(lang);
	}

	public void setStyle(ResourceDescriptor styleFile){
		// The bundled default style resource is routed to setDefaultMapStyle instead of being
		// loaded as an ordinary style file. Any other resource goes through setStyle.
		if(styleFile.getResourceId() == R.raw.com_kt_maps_style){
			getNativeManager().setDefaultMapStyle();
		}
		else {
			getNativeManager().setStyle(styleFile);
		}
	}

	public void animateStyle(ResourceDescriptor styleFile, int duration){
		getNativeManager().animateStyle(styleFile, duration);
	}

	public void animateStyle(ResourceDescriptor styleFile){
		getNativeManager().animateStyle(styleFile, 500);
	}

	public void setTrafficColorConfig(GTrafficColorConfig colorConfig){
		// Pane indices 0 to 4 follow the ordinal order of GTrafficState (Unknown, Light, Slow,
		// Delay, Congested). Keep the two in step if either changes.
		applyTrafficColor(0, colorConfig.getUnknown());
		applyTrafficColor(1, colorConfig.getLight());
		applyTrafficColor(2, colorConfig.getSlow());
		applyTrafficColor(3, colorConfig.getDelay());
		applyTrafficColor(4, colorConfig.getCongested());
	}

	private void applyTrafficColor(int pane, @ColorInt int colorInt) {
		// -1 means the color is not set
		if (colorInt == -1) {
			return;
		}

		int red = Color.red(colorInt);
		int green = Color.green(colorInt);
		int blue = Color.blue(colorInt);
		// Channels are passed as 0 to 255 integers and alpha is scaled to 0 to 1. For example,
		// 0x80FF0000 gives r=255, g=0, b=0, a=128/255, about 0.502.
		float alpha = Color.alpha(colorInt) / 255f;
		nativeManager.setTrafficColor(pane, red, green, blue, alpha);
	}

	public void setDefaultMapStyle(){
		getNativeManager().setDefaultMapStyle();
	}

	public void setStyleAndUpdateCurrentLayer(ResourceDescriptor styleFile) {
		getNativeManager().setStyleAndUpdateCurrentLayer(styleFile);
	}

	/**
	 * Configures the system image to be used in the application of icons.
	 * @param systemImg icon image resource pathname.
	 * @param systemImgTXT icon xml informatin resource pathname.
	 */
	public void setSyetemImage(final ResourceDescriptor systemImg, final ResourceDescriptor systemImgTXT){
		if(view == null){
			return;
		}
		view.getRenderer().setSyetemImage(systemImg, systemImgTXT);
	}

	public void addBuildingFocus(Coord coord) {
		getNativeManager().getLayerManager().addBuildingFocus(coord);
	}

	public void addBuildingFocuses(List<Coord> coordList) {
		getNativeManager().getLayerManager().addBuildingFocuses(coordList);
	}

	public void removeBuildingFocus(Coord coord) {
		getNativeManager().getLayerManager().removeBuildingFocus(coord);
	}

	public void removeBuildingFocuses(List<Coord> coordList) {
		getNativeManager().getLayerManager().removeBuildingFocuses(coordList);
	}


	public void clearBuildingFocuses() {
		getNativeManager().getLayerManager().clearBuildingFocuses();
	}

	public void setClientId(String id){
		getNativeManager().setClientId(id);
	}

	public void applyPoiPath(List<? extends Coord> path, double distance, float startScale, float endScale) {
		getNativeManager().getLayerManager().applyPoiPath(path, distance, startScale, endScale);
	}

	public void cancelPoiPath() {
		getNativeManager().getLayerManager().cancelPoiPath();
	}

	public void setBuilding3dEnabled(boolean set) {
		getNativeManager().getLayerManager().setBuilding3dEnabled(set);
	}

	public void setBuilding3dMinZoom(int scale) {
		getNativeManager().getLayerManager().setBuilding3dMinZoom(scale);
	}
	/**
	 * Sets the adaptor used to change the color of the network links by speed.
	 *
	 * @param networkLayerAdaptor object to determine the link state based on the speed.
	 * @param context context used to get the shared map data.
	 */
	public void setGTrafficLayerAdaptor(GTrafficLayerAdaptor networkLayerAdaptor, Context context) {
		// Road types are initialized from the shared data before the adaptor is installed, so the
		// adaptor is not used before that data is ready. The context argument, not this map's
		// field, picks the shared instance.
		new GMapRoadType().init(GMapShared.getInstance(context));
		getNativeManager().getLayerManager().setOnNetworkTrafficAdaptor(networkLayerAdaptor);
	}

	/**
	 * Changes link state and its direction to the state of NetworkLayer.
	 *
	 * @param linkStates a Map consisting of (System Name and List of ID).
	 */
	public void setNetworkLayerLinkStates(Map<Byte,? extends Collection<Integer>> linkStates) {
		getNativeManager().getLayerManager().setNetworkLayerLinkStates(linkStates);
	}

	/**
	 * Changes the visibility of the plural base map.
	 * @param set ,true-visible false-invisible
	 */
	public void setLowLevelLayerVisible(boolean set) {
		// The layer visibility methods address layers by fixed names, and the getter must use the
		// same string as its setter.
		getNativeManager().getLayerManager().setLayerVisible("LOW_BASE", set);
	}

	/**
	 * Gets the visibility of the plural base map.
	 *
	 * @return return plural base map visibility
	 */
	public boolean isLowLevelLayerVisible() {
		return getNativeManager().getLayerManager().isLayerVisible("LOW_BASE");
	}

	/**
	 * Changes the visibility of the base map.
	 *
	 * @param set true-visible false-invisible
	 */
	public void setBackgroundLayerVisible(boolean set) {
		getNativeManager().getLayerManager().setLayerVisible("BASE", set);
	}

	/**
	 * Gets the visibility of the base map.
	 *
	 * @return return base map visibility
	 */
	public boolean isBackgroundLayerVisible() {
		return getNativeManager().getLayerManager().isLayerVisible("BASE");
	}

	/**
	 * Changes the visibility of the road map.
	 *
	 * @param set true-visible false-invisible
	 */
	public void setRoadLayerVisible(boolean set) {
		getNativeManager().getLayerManager().setLayerVisible("ROAD", set);
	}

	/**
	 * Gets the visibility of the road map.
	 *
	 * @return return road map visibility
	 */
	public boolean isRoadLayerVisible() {
		return getNativeManager().getLayerManager().isLayerVisible("ROAD");
	}

	/**
	 * Changes the visibility of the building map.
	 *
	 * @param set true-visible false-invisible
	 */
	public void setBuildingLayerVisible(boolean set) {
		getNativeManager().getLayerManager().setLayerVisible("BUILDING", set);
	}

	/**
	 * Gets the visibility of the building map.
	 *
	 * @return return building map visibility
	 */
	public boolean isBuildingLayerVisible() {
		return getNativeManager().getLayerManager().isLayerVisible("BUILDING");
	}

	/**
	 * Changes the visibility of the overlay map.
	 *
	 * @param set true-visible false-invisible
	 */
	public void setOverlayLayerVisible(boolean set) {
		getNativeManager().getLayerManager().setLayerVisible("OVERLAY", set);
	}

	/**
	 * Gets the visibility of the overlay map.
	 *
	 * @return return overlay map visibility
	 */
	public boolean isOverlayLayerVisible() {
		return getNativeManager().getLayerManager().isLayerVisible("OVERLAY");
	}

	/**
	 * Changes the visibility of the plural base label map.
	 *
	 * @param set true-visible false-invisible
	 */
	public void setLowLevelLabelLayerVisible(boolean set) {
		getNativeManager().getLayerManager().setLayerVisible("LOWLEVEL_LABEL", set);
	}

	/**
	 * Gets the visibility of the plural base label map.
	 *
	 * @return return plural base label map visibility
	 */
	public boolean isLowLevelLabelLayerVisible() {
		return getNativeManager().getLayerManager().isLayerVisible("LOWLEVEL_LABEL");
	}

	/**
	 * Changes the visibility of the label map.
	 *
	 * @param set true-visible false-invisible
	 */
	public void setLabelLayerVisible(boolean set) {
		getNativeManager().getLayerManager().setLayerVisible("LABEL", set);
	}

	/**
	 * Gets the visibility of the label map.
	 *
	 * @return return label map visibility
	 */
	public boolean isLabelLayerVisible() {
		return getNativeManager().getLayerManager().isLayerVisible("LABEL");
	}

	/**
	 * Changes the visibility of the network map.
	 *
	 * @param set true-visible false-invisible
	 */
	public void setNetworkLayerVisible(boolean set) {
		getNativeManager().getLayerManager().setLayerVisible("NETWORK", set);
	}
	public JSONArray getMainLinks(String contentId){
		try {
			InputStream in_s = context.getResources().openRawResource(R.raw.com_kt_maps_tpec_line);

			// The buffer is sized from available() and filled by a single read, then decoded with
			// the platform default charset. Any failure, including a missing key, is printed and
			// gives null.
			byte[] b = new byte[in_s.available()];
			in_s.read(b);
			in_s.close();
			String jsonStr = new String(b);

			JSONObject json = new JSONObject(jsonStr);
			JSONObject content = json.getJSONObject("content");
			return content.getJSONArray(contentId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the bundled line resource and, if contentId has links, switches the native network to
	 * type 1 with that content id and fits the view to the content bounds. A missing contentId
	 * makes getJSONArray throw; the throw is caught below and leaves the network type and view
	 * untouched.
	 */
	public void setMainTrafficID(String contentId){
		try {
			InputStream in_s = context.getResources().openRawResource(R.raw.com_kt_maps_tpec_line);

			byte[] b = new byte[in_s.available()];
			in_s.read(b);
			in_s.close();
			String jsonStr = new String(b);

			JSONObject json = new JSONObject(jsonStr);
			JSONObject content = json.getJSONObject("content");
			JSONArray links = content.getJSONArray(contentId);
			if (links != null) {
				getNativeManager().setNetworkType(1);
				getNativeManager().setNetworkContentID(contentId);
				JSONObject bounds = json.getJSONObject("bounds");
				JSONObject contentBounds = bounds.getJSONObject(contentId);
				// widen the content bounds by 10000 on every side
				UTMK startPoint = new UTMK(contentBounds.getDouble("lower") - 10000, contentBounds.getDouble("left") - 10000);
				UTMK destPoint = new UTMK(contentBounds.getDouble("upper") + 10000, contentBounds.getDouble("right") + 10000);
				// The bounds are built from the widened corners above. For example, lower=100000
				// and left=200000 give a start of (90000, 190000), and upper and right are raised
				// by 10000 the same way.
				UTMKBounds destBounds = new UTMKBounds(startPoint, destPoint);
				// Padding is 0, so the only margin around the content is the 10000 widening. The
				// fit uses change(), so it jumps without animation and must run on the UI thread.
				ViewpointChange viewpointChange = ViewpointChange.fitBounds(destBounds, 0);
				change(viewpointChange);
			} else {
				getNativeManager().setNetworkType(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Gets the visibility of the network map.
	 *
	 * @return return network map visibility
	 */
	public boolean isNetworkLayerVisible() {
		return getNativeManager().getLayerManager().isLayerVisible("NETWORK");
	}


	/**
	 * Enable or disable the pan gestures.
	 * When this is false, the map may not be moved with user touch events.
	 *
	 * @param enabled true-enable false-disable
	 */
	public void setPanGesturesEnabled(boolean enabled) {
		nativeManager.getLayerManager().setPanGesturesEnabled(enabled);
	}

	/**
	 * Check if the pan gestures is enabled.
	 *
	 * @return true-enable false-disable
	 */
	public boolean isPanGesturesEnabled() {
		return nativeManager.getLayerManager().isPanGesturesEnabled();
	}

	/**
	 * Enable or disable the zooming gestures.
	 * When this is false, the map may not be zoomed with user touch events.
	 *
	 * @param enabled true-enable false-disable
	 */
	public void setZoomGesturesEnabled(boolean enabled) {
		nativeManager.getLayerManager().setZoomGesturesEnabled(enabled);
	}

	/**
	 * Check if the zooming gestures is enabled.
	 *
	 * @return true-enable false-disable
	 */
	public boolean isZoomGesturesEnabled() {
		return nativeManager.getLayerManager().isZoomGesturesEnabled();
	}

	/**
	 * Enable or disable the rotating gestures.
	 * When this is false, the map may not be rotated with user touch events.
	 *
	 * @param enabled true-enable false-disable
	 */
	public void setRotateGesturesEnabled(boolean enabled) {
		nativeManager.getLayerManager().setRotateGesturesEnabled(enabled);
	}

	/**
	 * Check if the rotating gestures is enabled.
	 *
	 * @return true-enable false-disable
	 */
	public boolean isRotateGesturesEnabled() {
		return nativeManager.getLayerManager().isRotateGesturesEnabled();
	}

	/**
	 * Enable or disable the tilting gestures.
	 * When this is false, the map may not be tilted with user touch events.
	 *
	 * @param enabled true-enable false-disable
	 */
	public void setTiltGesturesEnabled(boolean enabled) {
		nativeManager.getLayerManager().setTiltGesturesEnabled(enabled);
	}

	/**
	 * Check if the tilting gestures is enabled.
	 *
	 * @return true-enable false-disable
	 */
	public boolean isTiltGesturesEnabled() {
		return nativeManager.getLayerManager().isTiltGesturesEnabled();
	}

	/**
	 * Change the minimum zoom level.
	 *
	 * @param minZoom the minimum zoom level
	 */
	public void setMinZoom(float minZoom) {
		nativeManager.getLayerManager().setMinZoom(minZoom);
	}
	/**
	 * Change the maximum zoom level.
	 *
	 * @param maxZoom the maximum zoom level
	 */
	public void setMaxZoom(float maxZoom) {
		nativeManager.getLayerManager().setMaxZoom(maxZoom);
	}
	/**
	 * Change the maximum tilt value by zoom level.
	 *
	 * @param maxZoomMap the maximum tilt values keyed by zoom level
	 */
	public void setMaxTilt(Map<Float, Float> maxZoomMap) {
		nativeManager.getLayerManager().setMaxTilt(maxZoomMap);
	}

	/**
	 * Change the maximum moving extent.
	 *
	 * @param maxExtent the maximum moving extent
	 */
	public void setMaxExtent(Bounds maxExtent) {
		nativeManager.getLayerManager().setMaxExtent(maxExtent);
	}


	/**
	 * Applies bird view to the overlay layer.
	 * @param flag change overlay layer display mode.
	 */
	public void applyOverlayLayerBirdView(boolean flag){
		nativeManager.applyBirdView(flag);
	}

	public void clearImage(){
		nativeManager.clearImage();
	}

	public void setMaxPoiCountInEntity(int maxCount){
		nativeManager.setMaxPoiCountInEntity(maxCount);
	}

	public void setMaxPoiDisplayZoom(float z){
		nativeManager.setMaxPoiDisplayZoom(z);
	}

	@Deprecated
	public void setDriveMode(boolean isDriveMode){
		nativeManager.setDriveMode(isDriveMode);
	}

	/**
	 * Fixed-value replacements for the deprecated setDriveMode(boolean).
	 */
	public void useDriveMode(){
		nativeManager.setDriveMode(true);
	}

	public void doNotUseDriveMode(){
		nativeManager.setDriveMode(false);
	}


	/**
	 * Configures map default style sheet.
	 * @param type layer id.
	 * @param refer pane id.
	 */
	public void applyStyleElement(final int type, final int refer,
			final int r, final int g, final int b, final float a, final float strokeWidth, final int minZoom){
		nativeManager.applyStyleElement(type, refer, r, g, b, a, strokeWidth, minZoom);
	}


	public void getSnapshot(final OnSnapshotReadyCallBack callBack){
		if(view == null){
			// With no view, the callback is still posted to the main looper instead of being
			// called inline. Callers therefore always receive it asynchronously on the main
			// thread, here with ExpiredView and a null image.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callBack.onSnapshotReady(null, OnSnapshotReadyCallBack.CaptureCode.ExpiredView);
				}
			});
		}
		else {
			view.getSnapshot(callBack);
		}
	}

	/**
	 * Configures map default font style.
	 * @param type pane id.
	 */
	public void applyFontStyleElement(final int type, final int strokeRed, final int strokeGreen, final int strokeBlue, final float strokeAlpha,
			final int fillRed, final int fillGreen, final int fillBlue, final float fillAlpha, final int fontSize, final int dpType, final float strokeWidth, final boolean visible){
		nativeManager.applyFontStyleElement(type, strokeRed, strokeGreen, strokeBlue, strokeAlpha,
				fillRed, fillGreen, fillBlue, fillAlpha, fontSize, dpType, strokeWidth, visible);
	}


	/**
	 * Configures map default line style.
	 * @param type layer id.
	 * @param refer pane id.
	 * @param r 0 ~ 255 red
	 * @param g 0 ~ 255 green
	 * @param b 0 ~ 255 blue
	 * @param a alpha
	 * @param strokeWidth stroke weight of line
	 * @param isVaild use this value ?
	 */
	public void applyLineStyleElement(final int type, final int refer, final int r, final int g, final int b, final float a, final float strokeWidth, boolean isVaild){
		nativeManager.applyPolylineStyleElement(type, refer, r, g, b, a, strokeWidth, isVaild);
	}

	/**
	 * Configures map default polygon style.
	 * @param type layer id.
	 * @param refer pane id.
	 * @param r 0 ~ 255 red
	 * @param g 0 ~ 255 green
	 * @param b 0 ~ 255 blue
	 * @param a alpha
	 * @param isVaild use this value ?
	 */
	public void applyPolygonStyleElement(final int type, final int refer, final int r, final int g, final int b, final float a, boolean isVaild){
		nativeManager.applyPolygonStyleElement(type, refer, r, g, b, a, isVaild);
	}

	/**
	 * Resets the map style.
	 * @param descriptor the style resource.
	 */
	public void resetStyleElement(ResourceDescriptor descriptor){
		nativeManager.resetStyle(descriptor);
	}


	/**
	 * Exposes the scheduler that this map creates in its constructor and shuts down in destroy().
	 */
	public RenderScheduler getRenderScheduler() {
		return renderScheduler;
	}


	/**
	 * Pause runs view, then scheduler, then native manager, and onResume runs the same steps in
	 * reverse. Keep the two sequences mirrored. Both need a live view, so they must not run after
	 * destroy().
	 */
	public void onPause() {
		Log.v(TAG, "GMap onPause");
		view.onGLMapViewPause();
		renderScheduler.pause();
		getNativeManager().pause();
	}

	public void onResume() {
		Log.v(TAG, "GMap onResume");
		getNativeManager().resume();
		renderScheduler.resume();
		view.onGLMapViewResume();
	}

	/**
	 * Does nothing; the actual teardown is the package-private destroy().
	 */
	public void onDestroy() {
	}

	public void setInfoWindowAdapter(InfoWindow.InfoWindowAdapter adapter){
		getNativeManager().getLayerManager().setInfoWindowAdapter(adapter);
	}

	public InfoWindow.InfoWindowAdapter getInfoWindowAdapter(){
		return getNativeManager().getLayerManager().getInfoWindowAdapter();
	}

	public InfoWindow.InfoWindowAdapter getDefaultInfoWindowAdapter(){
		return getNativeManager().getLayerManager().getDefaultInfoWindowAdapter();
	}

	public InfoWindow getInfoWindow(){
		return getNativeManager().getLayerManager().getInfoWindow();
	}

	public enum Language{
		KOREAN(5), ENGLISH(6), CHINESE(7);
		private final int lang;
		Language(int lang){
			this.lang = lang;
		}
		public int getLang(){
			return lang;
		}
	}

	public enum TileMode{
		vector,
		image;

		/**
		 * The trailing return in getValue only satisfies Java, since every constant has a case.
		 * fromValue maps any value other than 0 or 1 to vector.
		 */
		public int getValue(){
			switch (this){
				case vector: return  0;
				case image: return  1;
			}
			return 0;
		}
		public static TileMode fromValue(int value){
			switch (value){
				case  0 : return vector;
				case  1 : return image;
				default:
					return TileMode.vector;
			}
		}
	}

	public enum FontMode{
		/**
		 * The values are size steps, from +3 down to -1. UnDefine (-2) is never passed to
		 * setFontMode here; it is recorded by setUnDefineTypeFont.
		 */
		Large3(3),Large2(2),Large(1),Normal(0),Small(-1),UnDefine(-2);
		int value;
		FontMode(int value){
			this.value = value;
		}
		public int getValue(){
			return value;
		}
	}


}
