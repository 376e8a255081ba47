/*
 * Wraps one native map engine instance behind a long handle and forwards settings, style and
 * lifecycle calls to it through JNI. The constructor hands the context to NativeHelper, builds the
 * LayerManager and EventManager, and reports display density to the engine. init(MapOptions) then
 * creates the engine and stores its handle, so the forwarding methods only reach a live engine
 * after init has run. The handle is 0 until init, the engine's value afterward, and -1 once
 * recycle or destroy has released it; many forwarding methods return early on -1.
 */
package com.kt.maps.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.kt.geom.model.Bounds;
import com.kt.geom.model.UTMK;
import com.kt.geom.model.UTMKBounds;
import com.kt.maps.GMap;
import com.kt.maps.MapOptions;
import com.kt.maps.R;
import com.kt.maps.internal.event.EventManager;
import com.kt.maps.internal.layer.LayerManager;
import com.kt.maps.internal.util.Logger;
import com.kt.maps.model.ResourceDescriptor;
import com.kt.maps.model.ResourceDescriptorFactory;
import com.kt.maps.model.Viewpoint;
import com.kt.maps.util.GMapLabelOption;
import com.kt.maps.util.LangUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class NativeManager {

	static {
	    // On API levels below 19 the shared C++ runtime is loaded explicitly, and this must happen
	    // before mapengine is loaded.
	    if (Build.VERSION.SDK_INT < 19) {
		System.loadLibrary("c++_shared");
	    }

		System.loadLibrary("mapengine");
	}

	/**
	 * Holds 0 before init, the value returned by nativeInit after it, and -1 after recycle or
	 * destroy. The -1 marker is what isRecycled and the early-return guards test.
	 */
	private long nativeHandle;

	private final GMap map;

	private final LayerManager layerManager;

	private final EventManager eventManager;

	public long getNativeHandle() {
		return this.nativeHandle;
	}

	/**
	 * The order matters: NativeHelper gets the context before the managers are built, and
	 * nativeInitSystem receives density before init creates the engine.
	 */
	public NativeManager(GMap map, Activity activity) {
		NativeHelper.setContext(activity);
		this.map = map;
		this.layerManager = new LayerManager(this, activity);
		this.eventManager = new EventManager(this);
		initSystem(activity);
	}

	/**
	 * Same sequence as the Activity constructor, for callers that only have a Context; density
	 * then comes from resources instead of the window's display.
	 */
	public NativeManager(GMap map, Context context) {
		NativeHelper.setContext(context);
		this.map = map;
		this.layerManager = new LayerManager(this, context);
		this.eventManager = new EventManager(this);
		initSystem(context);
	}

	public GMap getMap() {
		return map;
	}

	public LayerManager getLayerManager() {
		return layerManager;
	}

	public EventManager getEventManager() {
		return eventManager;
	}

	/**
	 * Reads metrics from the activity's default display, for example densityDpi 480 and density
	 * 3.0, and passes them as the engine's DPI and pixel ratio.
	 */
	private void initSystem(Activity activity) {
		final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		nativeInitSystem(metrics.densityDpi, metrics.density);
	}

	private void initSystem(Context context) {
		final int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		final float density = context.getResources().getDisplayMetrics().density;
		nativeInitSystem(densityDpi, density);
	}

	public void init(MapOptions options) {
		// Without options the engine starts from the defaults of a new MapOptions, as GMapFragment does.
		if (options == null) {
			options = new MapOptions();
		}

		// Every numeric argument starts as NaN and keeps that value when its option is absent, so
		// nativeInit receives NaN for each unset value. Empty arrays stand for "no max-tilt
		// table".
		double x = Double.NaN, y = Double.NaN;
		float zoom = Float.NaN, rotation = Float.NaN, tilt = Float.NaN;
		double left = Double.NaN, right = Double.NaN, top = Double.NaN, bottom = Double.NaN;
		float minZoom = Float.NaN, maxZoom = Float.NaN;
        float[] maxTiltZoomList = new float[]{};
        float[] maxTiltList = new float[]{};

        String base_url = null;
        String idx_url = null;
        String id_url = null;
        String info_url = null;

		if (options != null) {
			final Viewpoint viewpoint = options.getViewpoint();
			if (viewpoint != null) {
				// The centre is converted to UTMK before its x and y are passed on, so nativeInit
				// always receives UTMK coordinates whatever type the viewpoint used.
				final UTMK p = UTMK.valueOf(viewpoint.center);
				x = p.x;
				y = p.y;
				zoom = viewpoint.zoom;
				// Degrees become radians here, for example a rotation of 90 becomes about 1.5708
				// and a tilt of 30 becomes about 0.5236.
				rotation = (float) Math.toRadians(viewpoint.rotation);
				tilt = (float) Math.toRadians(viewpoint.tilt);
			}
			final Bounds maxExtent = options.getMaxExtent();
			if (maxExtent != null) {
				// The extent is converted to UTMK and split so that min gives left and bottom and
				// max gives right and top.
				final UTMKBounds b = UTMKBounds.valueOf(maxExtent);
				left = b.min().x;
				bottom = b.min().y;
				right = b.max().x;
				top = b.max().y;
			}
			if (options.getMinZoom() != null) {
				minZoom = options.getMinZoom();
			}
			if (options.getMaxZoom() != null) {
				maxZoom = options.getMaxZoom();
			}
			// The zoom-to-tilt map becomes two parallel arrays in keySet iteration order, with
			// tilts converted to radians. For example {16 -> 30, 18 -> 45} gives zooms [16, 18]
			// and tilts [0.5236, 0.7854], assuming that iteration order.
			Map<Float, Float> maxTilt = options.getMaxTilt();
            if(maxTilt != null && !maxTilt.isEmpty()){
                List<Float> listZoom = new ArrayList<>(maxTilt.keySet());
                List<Float> listTilt = new ArrayList<>();
                for(float _zoom : listZoom){
                    listTilt.add((float)Math.toRadians(maxTilt.get(_zoom)));
                }
                maxTiltZoomList = LangUtil.toArray(listZoom);
                maxTiltList = LangUtil.toArray(listTilt);
            }
		}

		// A missing tile mode is sent as -1; otherwise the enum's own value is sent.
		int tileMode = (options.getTileMode() == null) ? -1 : options.getTileMode().getValue();

		// The returned handle is needed by every later step of init, so nativeInit must run first.
		nativeHandle = nativeInit(tileMode, x, y, zoom, rotation, tilt, left, bottom, right, top, minZoom, maxZoom, maxTiltZoomList, maxTiltList, options.getMapImageRenderingMode());

		// 스타일이 설정되었다면
		if (options.isStyleSet()) {
			// Style and system images are applied only when the options mark them as set;
			// otherwise the engine keeps whatever nativeInit chose.
			nativeInitStyle(nativeHandle, options.getStyleFile());
		}

		// 시스템 이미지가 설정되었다면
		if (options.isImageSet()) {
			nativeInitSystemImage(nativeHandle, options.getImgFile(), options.getImgInfoFile());
		}

		// LayerManager is initialised only after the engine handle exists, and the gesture flags
		// below are applied after it. A null flag leaves the layer manager's own setting
		// unchanged.
		layerManager.init();

		if (options != null) {
			Boolean panGesturesEnabled = options.isPanGesturesEnabled();
			if (panGesturesEnabled != null) {
				layerManager.setPanGesturesEnabled(panGesturesEnabled);
			}

			Boolean zoomGesturesEnabled = options.isZoomGesturesEnabled();
			if (zoomGesturesEnabled != null) {
				layerManager.setZoomGesturesEnabled(zoomGesturesEnabled);
			}

			Boolean rotateGesturesEnabled = options.isRotateGesturesEnabled();
			if (rotateGesturesEnabled != null) {
				layerManager.setRotateGesturesEnabled(rotateGesturesEnabled);
			}

			Boolean tiltGesturesEnabled = options.isTiltGesturesEnabled();
			if (tiltGesturesEnabled != null) {
				layerManager.setTiltGesturesEnabled(tiltGesturesEnabled);
			}
		}
	}

	/**
	 * Only -1 counts as recycled, so a manager whose init never ran (handle 0) is not treated as
	 * recycled.
	 */
	protected final boolean isRecycled() {
		return this.nativeHandle == -1;
	}

	protected final void requireNotRecycled() {
		if (isRecycled()) {
			throw new IllegalStateException("recycled");
		}
	}

	/**
	 * Calling this a second time, or after destroy, throws IllegalStateException because the
	 * handle is already -1.
	 */
	public final void recycle() {
		requireNotRecycled();
		Logger.v("NativeManager", "recycled");
		nativeDestroy(this.nativeHandle);
		this.nativeHandle = -1;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Releases the engine at garbage collection only when neither recycle nor destroy has
			// already done so, which avoids a second nativeDestroy on the same handle.
			if (isRecycled() == false) {
				Logger.v("NativeManager", "finalized");
				nativeDestroy(this.nativeHandle);
			}
		} finally {
			super.finalize();
		}
	}

    /**
     * 네트워크 연결되었을때, 정보를 업데이트 한다.
     */
    public void updateNetworkLink() {
        nativeUpdateNetworkLink(nativeHandle);
    }

    /**
     * Map 내부 폰트 모드를 설정한다
     */
    public void setFontMode(GMap.FontMode fontMode) {
        // Sends the enum's integer value; setFontModeUnDefine below sends a raw size through the
        // same native call.
        nativeSetFontMode(nativeHandle, fontMode.getValue());
    }

    /**
     * Map 내부 폰트 모드를 설정한다
     */
    public void setFontModeUnDefine(int addSize) {
        // The integer is passed as-is as the font mode, with no mapping through GMap.FontMode.
        nativeSetFontMode(nativeHandle, addSize);
    }

    /**
     * Map 현재 적용된 설정된 폰트 모드를 반환한다
     */
    public int getCurrentFontMode() {
        return nativeGetCurrentFontMode(nativeHandle);
    }


    /**
	 * Destroy an instance of a map and its associated resources.
	 */
	public void destroy() {
		// Layers are torn down before the engine they belong to, and the handle is then set to -1.
		// A later recycle call therefore throws, and the guarded setters become no-ops.
		this.layerManager.destroy();
		nativeDestroy(this.nativeHandle);
		this.nativeHandle = -1;
	}

	public void setStyle(ResourceDescriptor descriptor) {
		// Returns silently on a released engine instead of calling native code with -1; the same
		// guard is repeated in the setters below.
		if (nativeHandle == -1) {
			return;
		}
		setStyle(nativeHandle, descriptor);
	}

	public void setDefaultMapStyle() {
		if (nativeHandle == -1) {
			return;
		}
		// The default style is the raw resource bundled with the library, wrapped in a
		// ResourceDescriptor.
		setDefaultMapStyle(nativeHandle, ResourceDescriptorFactory.fromResource(R.raw.com_kt_maps_style));
	}

	public void setStyleAndUpdateCurrentLayer(ResourceDescriptor descriptor) {
		if (nativeHandle == -1) {
			return;
		}
		nativeSetStyleAndUpdateCurrentLayer(nativeHandle, descriptor);
	}
	
	public void animateStyle(ResourceDescriptor descriptor, int delay) {
		if (nativeHandle == -1) {
			return;
		}
		nativeAnimateStyle(nativeHandle, descriptor, delay);
	}
	
	public void resetStyle(ResourceDescriptor descriptor) {
		nativeResetStyle(nativeHandle, descriptor);
	}
	
	public void setConnectivity(int type, boolean isConnected) {
		if (nativeHandle == -1) {
			return;
		}
		nativeSetConnectivity(nativeHandle, type, isConnected);
	}

	public void setClientId(String clientId) {
		if (nativeHandle == -1) {
			return;
		}
		nativeSetClientId(nativeHandle, clientId);
	}

	public void setMaxPoiCountInEntity(int maxPoiCount){
		if (nativeHandle == -1) {
			return;
		}
		nativeSetMaxPoiCountInEntity(nativeHandle, maxPoiCount);
	}

	public void setMaxPoiDisplayZoom(float maxPoiDisplayZoom){
		if (nativeHandle == -1) {
			return;
		}
		nativeSetMaxPoiDisplayZoom(nativeHandle, maxPoiDisplayZoom);
	}

	public void clearImage() {
		if (nativeHandle == -1) {
			return;
		}
		nativeClearImage(nativeHandle);
	}

	public void pause() {
		if (nativeHandle == -1) {
			return;
		}
		nativePause(nativeHandle);
	}

	public void resume() {
		if (nativeHandle == -1) {
			return;
		}
		nativeResume(nativeHandle);
	}	

	public void setNetworkType(int networkType) {
		if (nativeHandle == -1) {
			return;
		}
		setNetworkType(nativeHandle, networkType);
	}

    public void applyBirdView(boolean isUse) {
        nativeApplyOverlayLayerBirdView(nativeHandle, isUse);
    }

    public void setNetworkContentID(String networkContentID) {
        if (nativeHandle == -1) {
            return;
        }
        setNetworkContentID(nativeHandle, networkContentID);
    }

    public void applyStyleElement(int layerId, int typeId, int R, int G, int B, float alpha, float width, int range){
        nativeApplyStyleElement(nativeHandle, layerId, typeId, R, G, B, alpha, width, range);
    }

    public void setTrafficColor(int id, int R, int G, int B, float alpha) {
        nativeApplyTrafficColor(nativeHandle, id, R, G, B, alpha);
    }

    public void applyPolygonStyleElement(int layerId, int typeId, int R, int G, int B, float alpha, boolean visible){
        nativeApplyPolygonStyleElement(nativeHandle, layerId, typeId, R, G, B, alpha, visible);
    }

    public void applyPolylineStyleElement(int layerId, int typeId, int R, int G, int B, float alpha, float width, boolean visible) {
        nativeApplyPolylineStyleElement(nativeHandle, layerId, typeId, R, G, B, alpha, width, visible);
    }

    public void applyFontStyleElement(int typeId, int brdR, int brdG, int brdB, float brdAlpha, int R, int G, int B, float alpha, int size, int scale, float width, boolean visible){
        nativeApplyFontStyleElement(nativeHandle, typeId, brdR, brdG, brdB, brdAlpha, R, G, B, alpha, size, scale, width, visible);
    }

    public void setMapLabelInfoOption(GMapLabelOption labelOption) {
        if (nativeHandle == -1) {
            return;
        }
        // The mode is sent as its integer value, together with the option's image correction
        // ratio.
        nativeSetLabelFocusMode(nativeHandle, labelOption.getMode().getValue(), labelOption.getImageCorrectionRatio());
    }

    public void releaseLabelFocus() {
        if (nativeHandle == -1) {
            return;
        }
        nativeReleaseLabelFocus(nativeHandle);
    }
    public void removeLabelFocusCategory(int category) {
        if (nativeHandle == -1) {
            return;
        }
        nativeRemoveLabelFocusCategory(nativeHandle, category);
    }

    public void addLabelFocusCategory(int category) {
        if (nativeHandle == -1) {
            return;
        }
        nativeAddLabelFocusCategory(nativeHandle, category);
    }

    public void setDriveMode(boolean isDrive) {
        nativeSetDriveMode(nativeHandle, isDrive);
    }

	private native void setStyle(long nativeHandle, ResourceDescriptor descriptor);

	private native void setDefaultMapStyle(long nativeHandle, ResourceDescriptor descriptor);

    private native long nativeInit(int tileMode, double x, double y, float zoom, float rotation, float tilt, double left, double bottom, double right, double top, float minZoom, float maxZoom, float[] maxTiltZoomList, float[] maxTiltList, int imageRenderingMode);

	private native void nativeInitStyle(long nativeHandle, ResourceDescriptor styleImg);

	private native void nativeInitSystemImage(long nativeHandle, ResourceDescriptor systemImg, ResourceDescriptor systemImgInfo);

	private native void nativeDestroy(long nativeHandle);

	private native void nativeInitSystem(int densityDpi, float pixelRatio);

	private native void nativeSetConnectivity(long nativeHandle, int type, boolean isConnected);

	private native void nativeSetClientId(long nativeHandle, String clientId);

	private native void nativeClearImage(long nativeHandle);

	private native void nativeSetMaxPoiCountInEntity(long nativeHandle, int maxPoiCount);

	private native void nativeSetMaxPoiDisplayZoom(long nativeHandle, float maxPoiDisplayZoom);

	private native void nativePause(long nativeEngine);
	private native void nativeResume(long nativeEngine);
	private native void nativeSetDriveMode(long nativeEngine, boolean enableDriveMode);

	private native void nativeSetStyleAndUpdateCurrentLayer(long nativeEngine, ResourceDescriptor descriptor);
	
	private native void nativeAnimateStyle(long nativeEngine, ResourceDescriptor descriptor, int range);
	private native void nativeResetStyle(long nativeEngine, ResourceDescriptor descriptor);

    private native void	nativeSetFontMode(long nativeEngine, int mode);
    private native int nativeGetCurrentFontMode(long nativeEngine);

    private native void	nativeUpdateNetworkLink(long nativeEngine);

	private native void setNetworkType(long handle, int networkType);

	private native void setNetworkContentID(long handle, String networkContentID);
    private native void nativeApplyOverlayLayerBirdView(long nativeEngine, boolean apply);
    private native void nativeApplyStyleElement(long nativeEngine, int layerId, int typeId, int R, int G, int B, float alpha, float width, int range);
    private native void nativeApplyTrafficColor(long nativeEngine, int id, int R, int G, int B, float alpha);
    private native void nativeApplyPolygonStyleElement(long nativeEngine, int layerId, int typeId, int R, int G, int B, float alpha, boolean visible);
    private native void nativeApplyPolylineStyleElement(long nativeEngine, int layerId, int typeId, int R, int G, int B, float alpha, float width, boolean visible);
    private native void nativeApplyFontStyleElement(long nativeEngine, int typeId, int brdR, int brdG, int brdB, float brdAlpha, int R, int G, int B, float alpha, int size, int scale, float width, boolean visible);

    private native void nativeSetLabelFocusMode(long nativeEngine, int mode, float imageCorrectionRatio);
    private native void nativeReleaseLabelFocus(long nativeEngine);
    private native void nativeAddLabelFocusCategory(long nativeEngine, int category);
    private native void nativeRemoveLabelFocusCategory(long nativeEngine, int category);
}
