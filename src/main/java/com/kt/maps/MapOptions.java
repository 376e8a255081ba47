/*
 * Fluent builder of a map's start settings: each setter stores its value and returns this so calls
 * can chain. Boxed fields such as Float and Boolean record whether a setting was given at all. The
 * primitive fields have defaults and always hold a value. The style and system image descriptors
 * are kept as given and checked by isStyleSet and isImageSet.
 */
package com.kt.maps;

import com.kt.geom.model.Bounds;
import com.kt.maps.model.ResourceDescriptor;
import com.kt.maps.model.Viewpoint;

import java.util.Map;

/**
 * Initial settings of a map. A null value from a getter means "not set": the engine default is used.
 */
public class MapOptions {
	/**
	 * The boxed fields below stay null until their setter runs.
	 */
	private GMap.TileMode tileMode;
	private Viewpoint viewpoint;
	private Bounds maxExtent;
	private Float minZoom;
	private Float maxZoom;
	private Map<Float, Float> maxTilt;
	private Boolean panGesturesEnabled;
	private Boolean zoomGesturesEnabled;
	private Boolean rotateGesturesEnabled;
	private Boolean tiltGesturesEnabled;
	/**
	 * Defaults to 0 when not set, unlike the boxed settings.
	 */
	private int mapImageRenderingMode;
	private ResourceDescriptor styleFile;
	private ResourceDescriptor imgFile;
	private ResourceDescriptor imgInfoFile;
	/**
	 * 50,000,000 ns is 0.05 s between frames, that is, 20 frames per second.
	 */
	private long renderTick = 50000000L;
	/**
	 * Defaults to the GLSurfaceView category.
	 */
	private int mapViewCategory = GMap.MapOption_GLSurfaceView;

	public MapOptions tileMode(GMap.TileMode tileMode) {
		this.tileMode = tileMode;
		return this;
	}

	public GMap.TileMode getTileMode() {
		return tileMode;
	}

	public MapOptions viewpoint(Viewpoint viewpoint) {
		this.viewpoint = viewpoint;
		return this;
	}

	public Viewpoint getViewpoint() {
		return viewpoint;
	}

	public MapOptions maxExtent(Bounds maxExtent) {
		this.maxExtent = maxExtent;
		return this;
	}

	public Bounds getMaxExtent() {
		return maxExtent;
	}

	public MapOptions minZoom(float minZoom) {
		// The float is boxed on assignment, so after this call getMinZoom never returns null.
		this.minZoom = minZoom;
		return this;
	}

	public Float getMinZoom() {
		return minZoom;
	}

	public MapOptions maxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
		return this;
	}

	public Float getMaxZoom() {
		return maxZoom;
	}

	/**
	 * @param maxTilt maximum tilt in degrees, keyed by zoom level.
	 */
	public MapOptions maxTilt(Map<Float, Float> maxTilt) {
		// The caller's map is stored by reference, so the caller's later changes to it show
		// through here.
		this.maxTilt = maxTilt;
		return this;
	}

	public Map<Float, Float> getMaxTilt() {
		return maxTilt;
	}

	public MapOptions panGesturesEnabled(boolean enabled) {
		this.panGesturesEnabled = enabled;
		return this;
	}

	public Boolean isPanGesturesEnabled() {
		return panGesturesEnabled;
	}

	public MapOptions zoomGesturesEnabled(boolean enabled) {
		this.zoomGesturesEnabled = enabled;
		return this;
	}

	public Boolean isZoomGesturesEnabled() {
		return zoomGesturesEnabled;
	}

	public MapOptions rotateGesturesEnabled(boolean enabled) {
		this.rotateGesturesEnabled = enabled;
		return this;
	}

	public Boolean isRotateGesturesEnabled() {
		return rotateGesturesEnabled;
	}

	public MapOptions tiltGesturesEnabled(boolean enabled) {
		this.tiltGesturesEnabled = enabled;
		return this;
	}

	public Boolean isTiltGesturesEnabled() {
		return tiltGesturesEnabled;
	}

	public MapOptions mapImageRenderingMode(int mode) {
		this.mapImageRenderingMode = mode;
		return this;
	}

	public int getMapImageRenderingMode() {
		return mapImageRenderingMode;
	}

	public MapOptions setMapStyle(ResourceDescriptor styleFile) {
		this.styleFile = styleFile;
		return this;
	}

	public boolean isStyleSet() {
		return styleFile != null;
	}

	public ResourceDescriptor getStyleFile() {
		return styleFile;
	}

	/**
	 * Sets the icon image and its info file; both are needed for isImageSet().
	 */
	public MapOptions setMapSystemImage(ResourceDescriptor img, ResourceDescriptor info) {
		this.imgFile = img;
		this.imgInfoFile = info;
		return this;
	}

	public boolean isImageSet() {
		return imgFile != null && imgInfoFile != null;
	}

	public ResourceDescriptor getImgFile() {
		return imgFile;
	}

	public ResourceDescriptor getImgInfoFile() {
		return imgInfoFile;
	}

	/**
	 * @param nanos interval between rendered frames, in nanoseconds.
	 */
	public MapOptions renderTick(long nanos) {
		this.renderTick = nanos;
		return this;
	}

	/**
	 * @param fps frames per second; the tick becomes 1e9 / fps nanoseconds.
	 */
	public MapOptions renderTick(float fps) {
		// Example: 60 fps gives (long) 16,666,666.67, which is 16,666,666 ns. 0 fps gives
		// infinity, which the cast turns into Long.MAX_VALUE.
		this.renderTick = (long) (1e9 / fps);
		return this;
	}

	public long getRenderTick() {
		return renderTick;
	}

	/**
	 * @param category {@link GMap#MapOption_GLSurfaceView} or {@link GMap#MapOption_GLTextureView}.
	 */
	public MapOptions setMapViewCategory(@GMap.MapViewCategory int category) {
		this.mapViewCategory = category;
		return this;
	}

	public boolean isUsingGLSurfaceView() {
		// Any value other than MapOption_GLTextureView selects GLSurfaceView.
		return mapViewCategory != GMap.MapOption_GLTextureView;
	}
}
