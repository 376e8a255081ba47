/*
 * Hosts a GMap inside a Fragment and draws a logo and scale-bar overlay on top of it. Map options
 * can come from the constructor, from setMapSystemImage, or from XML attributes parsed in
 * onInflate, and they are read only once, when onCreateView builds the map. onCreateView first
 * checks the key manager's result: on success or expiry it creates the map and adds its view; on
 * any other result it drops the map and reports the code to the ready listener. The map's scale
 * callback then rewrites the overlay's label and bar width. Pause, resume and destroy are passed
 * on to the map.
 */
package com.kt.maps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kt.geom.model.UTMK;
import com.kt.geom.model.UTMKBounds;
import com.kt.maps.internal.network.GBitmapProvider;
import com.kt.maps.internal.util.ScaleUtils;
import com.kt.maps.model.ResourceDescriptor;
import com.kt.maps.model.ResourceDescriptorFactory;
import com.kt.maps.model.Viewpoint;
import com.kt.maps.util.GMapKeyManager;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

public class GMapFragment extends Fragment {

	/**
	 * Fallback values used only when the matching XML attributes are absent; the tilt default also
	 * replaces any XML tilt when the tile mode is not vector.
	 */
	private static final float DEFAULT_ZOOM = 8.0f;
	private static final float DEFAULT_TILT = 0.0f;
	private static final float DEFAULT_ROTATION = 0.0f;
	private static final boolean DEFAULT_ENABLE_3D_BUILDINGS = true;

	private static final int DEFAULT_TILE_MODE = GMap.TileMode.vector.getValue();

	/**
	 * Runnable that destroys the map it was given when it runs; a null map makes it do nothing.
	 */
	class MapDestroyer implements Runnable {
		GMap map;
		MapDestroyer(GMap map) {
			this.map = map;
		}
		@Override
		public void run() {
			if (map != null) {
				map.destroy();
			}
		}
	}

	/**
	 * Stays null until onCreateView passes the key check, and is set back to null when the check
	 * fails, so every use is null-guarded.
	 */
	private GMap map;
	/**
	 * May be null until the constructor, setMapSystemImage or XML inflation creates it;
	 * onCreateView falls back to a fresh MapOptions in that case.
	 */
	private MapOptions options;
    private OnMapReadyListener onMapReadyListener;
    /**
     * The three overlay views are assigned only in drawKTWordMarker, so setScaleVisible and the
     * scale callback rely on onCreateView having run first.
     */
    private TextView mapScale;
    private ImageView mapScaleBar;
    private RelativeLayout scaleLayout;

	public GMapFragment() { }

	/**
	 * The framework recreates fragments through the empty constructor, so options passed here are
	 * not carried over when the fragment is recreated.
	 */
	@SuppressLint("ValidFragment")
    public GMapFragment(final MapOptions options) {
		this.options = options;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
		// With no host activity no view is built, and the method returns null.
		final Activity activity = getActivity();
		if (activity != null) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			final ViewGroup root = new FrameLayout(activity);
			final RelativeLayout.LayoutParams layoutParams
					= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			root.setLayoutParams(layoutParams);

			GMapShared.getInstance(activity.getApplicationContext());
			final GMapResultCode packageCheckResult = GMapKeyManager.getInstance().getResultCode();
			// SUCCESS and EXPIRED both go on to build the map; any other code leaves map null and
			// is reported through onFailReadyMap, which only a listener set before this call
			// receives.
			if (!GMapResultCode.SUCCESS.equals(packageCheckResult) && !GMapResultCode.EXPIRED.equals(packageCheckResult)) {
				Log.d("GMapFragment", "RESULT : " + packageCheckResult);
				if (map != null) {
					map.destroy();
				}
				map = null;
				if (onMapReadyListener != null) {
					onMapReadyListener.onFailReadyMap(packageCheckResult);
				}
			} else {
				Log.d("GMapFragment", "SUCCESS");
				// Options must already be complete here, because GMap gets them only once, at
				// construction.
				map = new GMap(activity, (options != null ? options : new MapOptions()));
                if (onMapReadyListener != null) {
                    map.setOnMapReadyListener(onMapReadyListener);
                }
                map.setOnMapScaleListener(new GMap.OnMapScaleListener() {
                    @Override
                    public void onMapScaleChanged(final float width, final float level) {
                        // Ground distances in metres, one per scale level; the level is truncated
                        // to an int to index this table, so levels 0 through 14 have entries.
                        final int[] display = {
                                250000, 100000, 50000, 25000, 10000,
                                5000, 2500, 1000, 500, 250,
                                100, 50, 30, 15, 5
                        };

                        // The bar length in dp is the distance divided by width; for example,
                        // level 5 gives 5000, and a width of 50 makes a bar of 100 dp.
                        int dp = (int)(display[(int)level] / width);
                        String scale;
                        // Distances under 1000 are shown as whole metres ("500 m"); larger ones
                        // are shown in kilometres with one decimal (2500 becomes "2.5 km").
                        if (display[(int)level] < 1000) {
                            scale = String.format("%d m", display[(int)level]);
                        } else {
                            scale = String.format("%.1f km", display[(int)level] / 1000f);
                        }
                        mapScale.setText(scale);
                        // This changes the width on the bar's existing layout params in place; the
                        // value is converted from dp to pixels for the activity.
                        mapScaleBar.getLayoutParams().width = (int) ScaleUtils.convertDp(dp, activity);
                    }
                });
                // The map view is added before the overlay, and FrameLayout draws later children
                // on top, so the logo and scale appear above the map.
                root.addView(map.getView());
			}
            // The overlay is added even when the key check failed, so the logo and scale still
            // appear over an empty root.
            drawKTWordMarker(root, activity);
			return root;
		}
		return null;
	}

	/**
	 * These settings take effect only if this is called before onCreateView, since options are
	 * handed to GMap there.
	 */
	public void setMapSystemImage(final ResourceDescriptor imgFile, final ResourceDescriptor imgInfoFile, final ResourceDescriptor styleFile) {
		if (options == null) {
			options = new MapOptions();
		}
		options.setMapSystemImage(imgFile, imgInfoFile);
		options.setMapStyle(styleFile);
	}

    /**
     * Counter for the pre-API-17 id generator; it starts at 1, so the first id handed out is 1.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * SDK_INT above 16 means API 17 or later, where the framework's own generator exists.
     */
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT > 16) {
            return View.generateViewId();
        } else {
            return generateViewIdSdk17Under();
        }
    }

    /**
     * Generates a view id on platforms without {@link View#generateViewId()}.
     * Values are kept within 0x00FFFFFF.
     *
     * @return a generated ID value
     */
    private static int generateViewIdSdk17Under() {
        // Compare-and-set loop: if another thread moved the counter between get and set, the loop
        // retries with the new value. At 0x00FFFFFF it returns that value and stores 1.
        for (;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * The logo sits inside scaleLayout too, so hiding the scale also hides the logo.
     */
    public void setScaleVisible(boolean visible) {
        if (visible) {
            scaleLayout.setVisibility(View.VISIBLE);
        } else {
            scaleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a right-to-left chain at the bottom-right corner: logo, then a vertical tick to its
     * start, the horizontal bar to the tick's start, a second tick at the bar's far end, and the
     * label above the bar. Because each piece is anchored to the previous one, widening the bar
     * pushes the far tick outward.
     */
    private void drawKTWordMarker(ViewGroup viewGroup, final Activity activity) {
        scaleLayout = new RelativeLayout(getActivity());

        scaleLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        ImageView logoImage = new ImageView(activity);
        String logoUrl = GMapShared.getInstance(activity).getLogoUrl();

        // GBitmapProvider fills the logo view from the URL supplied by GMapShared.
        GBitmapProvider.load(activity.getApplicationContext(), logoUrl, logoImage);
        RelativeLayout.LayoutParams imageLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageLayoutParam.bottomMargin = (int) ScaleUtils.convertDp(10, activity);
        imageLayoutParam.rightMargin = (int) ScaleUtils.convertDp(10, activity);
        imageLayoutParam.width = (int) ScaleUtils.convertDp(20, activity);
        imageLayoutParam.height = (int) ScaleUtils.convertDp(20, activity);
        imageLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imageLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        logoImage.setLayoutParams(imageLayoutParam);
        // Ids are required because the RelativeLayout rules below refer to siblings by id.
        logoImage.setId(generateViewId());
        scaleLayout.addView(logoImage);

        // add scaleBarSeek for stand situation
        ImageView scaleBarSeekStand = new ImageView(activity);
        scaleBarSeekStand.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams barSeekStandParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        barSeekStandParam.rightMargin = (int) ScaleUtils.convertDp(10, activity);
        // Bar thickness in dp; the ticks are this wide and three times as tall (2 by 6 dp).
        int scaleBarWidth = 2;
        barSeekStandParam.width = (int) ScaleUtils.convertDp(scaleBarWidth, activity);
        barSeekStandParam.height = (int) ScaleUtils.convertDp((scaleBarWidth * 3), activity);
        barSeekStandParam.addRule(RelativeLayout.ALIGN_BOTTOM, logoImage.getId());
        // START_OF exists only from API 17; older platforms use LEFT_OF for the same placement in
        // left-to-right layouts.
        if (Build.VERSION.SDK_INT > 16) {
            barSeekStandParam.addRule(RelativeLayout.START_OF, logoImage.getId());
        } else {
            barSeekStandParam.addRule(RelativeLayout.LEFT_OF, logoImage.getId());
        }
        scaleBarSeekStand.setLayoutParams(barSeekStandParam);
        scaleBarSeekStand.setId(generateViewId());
        scaleLayout.addView(scaleBarSeekStand);

        mapScaleBar = new ImageView(activity);
        mapScaleBar.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams scaleBarLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The bar starts at zero width and gets its length from the first scale callback.
        scaleBarLayoutParam.width = (int) ScaleUtils.convertDp(0, activity);
        scaleBarLayoutParam.height = (int) ScaleUtils.convertDp(scaleBarWidth, activity);
        scaleBarLayoutParam.addRule(RelativeLayout.ALIGN_BOTTOM, scaleBarSeekStand.getId());
        if (Build.VERSION.SDK_INT > 16) {
            scaleBarLayoutParam.addRule(RelativeLayout.START_OF, scaleBarSeekStand.getId());
        } else {
            scaleBarLayoutParam.addRule(RelativeLayout.LEFT_OF, scaleBarSeekStand.getId());
        }
        mapScaleBar.setLayoutParams(scaleBarLayoutParam);
        mapScaleBar.setId(generateViewId());
        scaleLayout.addView(mapScaleBar);

        // This far-end tick gets no id because no other rule refers to it.
        ImageView scaleBarSeek = new ImageView(activity);
        scaleBarSeek.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams barSeekParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        barSeekParam.width = (int) ScaleUtils.convertDp(scaleBarWidth, activity);
        barSeekParam.height = (int) ScaleUtils.convertDp((scaleBarWidth * 3), activity);
        barSeekParam.addRule(RelativeLayout.ALIGN_BOTTOM, mapScaleBar.getId());
        if (Build.VERSION.SDK_INT > 16) {
            barSeekParam.addRule(RelativeLayout.START_OF, mapScaleBar.getId());
        } else {
            barSeekParam.addRule(RelativeLayout.LEFT_OF, mapScaleBar.getId());
        }
        scaleBarSeek.setLayoutParams(barSeekParam);
        scaleLayout.addView(scaleBarSeek);

        mapScale = new TextView(activity);
        mapScale.setId(generateViewId());
        mapScale.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        RelativeLayout.LayoutParams mapScaleLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mapScaleLayoutParam.rightMargin = (int) ScaleUtils.convertDp(10, activity);
        // A bottom margin equal to the tick height lifts the label clear of the tick tops, which
        // stand above the bar.
        mapScaleLayoutParam.bottomMargin = barSeekParam.height;
        mapScaleLayoutParam.addRule(RelativeLayout.ABOVE, mapScaleBar.getId());
        if (Build.VERSION.SDK_INT > 16) {
            // Anchored to the logo with the same 10 dp right margin as the first tick, so the
            // label's end lines up with that tick.
            mapScaleLayoutParam.addRule(RelativeLayout.START_OF, logoImage.getId());
        } else {
            mapScaleLayoutParam.addRule(RelativeLayout.LEFT_OF, logoImage.getId());
        }
        mapScale.setLayoutParams(mapScaleLayoutParam);
        scaleLayout.addView(mapScale);

        viewGroup.addView(scaleLayout);
    }

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
		// Passes the application context so the attributes are read into options before the view
		// is created.
		initMapOptionFromAttribute(activity.getApplicationContext(), attrs);
	}

	@Override
	public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(context, attrs, savedInstanceState);
		initMapOptionFromAttribute(context, attrs);
	}

	private void initMapOptionFromAttribute(Context context, AttributeSet attrs) {
		// Reads the OllehMapOptions attribute set; the array must be recycled at the end of this
		// method.
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.OllehMapOptions);
		if (options == null) {
			options = new MapOptions();
		}

		// The tile mode is always written, defaulting to vector; later steps check it to decide
		// whether to read tilt settings.
		final GMap.TileMode tileMode
				= GMap.TileMode.fromValue(typedArray.getInt(R.styleable.OllehMapOptions_tileMode, DEFAULT_TILE_MODE));
		options.tileMode(tileMode);

		// NaN marks an absent attribute, so a viewpoint is set only when both centre coordinates
		// are given; zoom then defaults to 8 and rotation to 0.
		final float centerX = typedArray.getFloat(R.styleable.OllehMapOptions_centerX, Float.NaN);
		final float centerY = typedArray.getFloat(R.styleable.OllehMapOptions_centerY, Float.NaN);
		if (!Float.isNaN(centerX) && !Float.isNaN(centerY)) {
			float zoom = typedArray.getFloat(R.styleable.OllehMapOptions_zoom, DEFAULT_ZOOM);
			float tilt = DEFAULT_TILT;
			if (tileMode == GMap.TileMode.vector) {
				tilt = typedArray.getFloat(R.styleable.OllehMapOptions_tilt, DEFAULT_TILT);
			}
			final float rotation = typedArray.getFloat(R.styleable.OllehMapOptions_rotation, DEFAULT_ROTATION);

			final Viewpoint viewpoint = new Viewpoint(new UTMK(centerX, centerY), zoom, tilt, rotation);
			options.viewpoint(viewpoint);
		}

		// The extent is applied only when all four bounds are present; a partial set is ignored.
		final float maxExtentMinX = typedArray.getFloat(R.styleable.OllehMapOptions_maxExtentMinX, Float.NaN);
		final float maxExtentMinY = typedArray.getFloat(R.styleable.OllehMapOptions_maxExtentMinY, Float.NaN);
		final float maxExtentMaxX = typedArray.getFloat(R.styleable.OllehMapOptions_maxExtentMaxX, Float.NaN);
		final float maxExtentMaxY = typedArray.getFloat(R.styleable.OllehMapOptions_maxExtentMaxY, Float.NaN);
		if (!Float.isNaN(maxExtentMinX) && !Float.isNaN(maxExtentMinY)
				&& !Float.isNaN(maxExtentMaxX) && !Float.isNaN(maxExtentMaxY)) {
			final UTMKBounds maxExtent = new UTMKBounds(maxExtentMinX, maxExtentMinY, maxExtentMaxX, maxExtentMaxY);
			options.maxExtent(maxExtent);
		}

		final float minZoom = typedArray.getFloat(R.styleable.OllehMapOptions_minZoom, Float.NaN);
		if (!Float.isNaN(minZoom)) {
			options.minZoom(minZoom);
		}

		final float maxZoom = typedArray.getFloat(R.styleable.OllehMapOptions_maxZoom, Float.NaN);
		if (!Float.isNaN(maxZoom)) {
			options.maxZoom(maxZoom);
		}

		// Expected form is "zoom:tilt,zoom:tilt", read only in vector mode. For "10:30,12:45" the
		// tokens are 10 : 30 , 12 : 45, so (10,30) is stored; the next pass parses "," as a
		// number, which throws and is caught, and then (12,45) is stored.
		String maxTiltStr = null;
		if (tileMode == GMap.TileMode.vector) {
			maxTiltStr = typedArray.getString(R.styleable.OllehMapOptions_maxTilt);
		}
		if (maxTiltStr != null && maxTiltStr.trim().length() > 0) {
			final Map<Float, Float> maxTilt = new HashMap<Float, Float>();
			final StringTokenizer st = new StringTokenizer(maxTiltStr, ":,", true);
			while (st.hasMoreTokens()) {
				try {
					String t = st.nextToken().trim();
					final float zoom = Float.parseFloat(t);
					t = st.nextToken().trim();
					// A comma straight after a zoom ("10,12:45") drops that zoom and starts again
					// at the next token. The token between zoom and tilt is otherwise not checked.
					if (",".equals(t)) {
						continue;
					}
					t = st.nextToken().trim();
					final float tilt = Float.parseFloat(t);
					maxTilt.put(zoom, tilt);
				} catch (NumberFormatException | NoSuchElementException ex) { }
			}

			// If no pair parses, an empty map is still passed.
			options.maxTilt(maxTilt);
		}

		// Gesture flags are set only when the attribute is present, so MapOptions keeps its own
		// defaults otherwise; tilt gestures are also limited to vector mode.
		if (typedArray.hasValue(R.styleable.OllehMapOptions_panGesturesEnabled)) {
			options.panGesturesEnabled(
					typedArray.getBoolean(R.styleable.OllehMapOptions_panGesturesEnabled, true));
		}
		if (typedArray.hasValue(R.styleable.OllehMapOptions_zoomGesturesEnabled)) {
			options.zoomGesturesEnabled(
					typedArray.getBoolean(R.styleable.OllehMapOptions_zoomGesturesEnabled, true));
		}
		if (typedArray.hasValue(R.styleable.OllehMapOptions_rotateGesturesEnabled)) {
			options.rotateGesturesEnabled(
					typedArray.getBoolean(R.styleable.OllehMapOptions_rotateGesturesEnabled, true));
		}
		if (typedArray.hasValue(R.styleable.OllehMapOptions_tiltGesturesEnabled)
				&& tileMode == GMap.TileMode.vector) {
			options.tiltGesturesEnabled(
					typedArray.getBoolean(R.styleable.OllehMapOptions_tiltGesturesEnabled, true));
		}

		// With no attribute, the view category is explicitly set to the GLSurfaceView option.
		if (typedArray.hasValue(R.styleable.OllehMapOptions_mapViewCategory)) {
			options.setMapViewCategory(typedArray.getInteger(R.styleable.OllehMapOptions_mapViewCategory, GMap.MapOption_GLSurfaceView));
		} else {
			options.setMapViewCategory(GMap.MapOption_GLSurfaceView);
		}

		// Both render settings go through renderTick overloads; when both attributes are present,
		// the fps call runs second.
		if (typedArray.hasValue(R.styleable.OllehMapOptions_renderNanoTick)) {
			options.renderTick(typedArray.getInteger(R.styleable.OllehMapOptions_renderNanoTick, 50000000));
		}

		if (typedArray.hasValue(R.styleable.OllehMapOptions_renderFps)) {
			options.renderTick(typedArray.getFloat(R.styleable.OllehMapOptions_renderFps, 20));
		}

		if (typedArray.hasValue(R.styleable.OllehMapOptions_imageRenderingMode)) {
			options.mapImageRenderingMode(typedArray.getInteger(R.styleable.OllehMapOptions_imageRenderingMode, 0));
		}

        if (typedArray.hasValue(R.styleable.OllehMapOptions_mapStyle)) {
            // -1 marks a missing resource id, and in that case no style is set.
            int res = typedArray.getResourceId(R.styleable.OllehMapOptions_mapStyle, -1);
            if (res != -1) {
                options.setMapStyle(ResourceDescriptorFactory.fromResource(res));
            }
        }

		// The system image needs both the image and its info resource; if either is missing,
		// neither is applied.
		if (typedArray.hasValue(R.styleable.OllehMapOptions_systemImage) && typedArray.hasValue(R.styleable.OllehMapOptions_systemImageInfo)) {
			int img = typedArray.getResourceId(R.styleable.OllehMapOptions_systemImage, -1);
			int info = typedArray.getResourceId(R.styleable.OllehMapOptions_systemImageInfo, -1);
			if (img != -1 && info != -1) {
				options.setMapSystemImage(ResourceDescriptorFactory.fromResource(img), ResourceDescriptorFactory.fromResource(info));
			}
		}
		typedArray.recycle();
	}

	@Override
	public void onDestroy() {
		if (map != null) {
			// Above API 19 the map is destroyed on the calling thread; on API 19 and below a new
			// thread does it, reading the field when the thread runs.
			if (Build.VERSION.SDK_INT > 19) {
				map.destroy();
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (map != null) {
							map.destroy();
						}
					}
				}).start();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pause and resume are forwarded only once a map exists.
		if (map != null) {
			map.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (map != null) {
			map.onResume();
		}
	}

    /**
     * The listener is stored so onCreateView can attach it to a map created later; a failure
     * reported before this call is not repeated.
     */
    public void setOnMapReadyListener(final OnMapReadyListener onMapReadyListener) {
        this.onMapReadyListener = onMapReadyListener;
        if (map != null) {
            map.setOnMapReadyListener(onMapReadyListener);
        }
    }
}
