/*
 * Process-wide singleton created from the first context it is given. Its constructor keeps the
 * application context and starts the licence check through GMapKeyManager. The traffic manager and
 * the image spec are built lazily under the instance lock and then reused. The B2C session fields
 * are static: setB2CSession writes them together under b2cTokenLock. getB2cTokenLock exposes that
 * lock so callers can read the session and token as one pair.
 */
package com.kt.maps;

import android.content.Context;
import android.util.Log;

import com.kt.maps.internal.model.ImageTileSpec;
import com.kt.maps.util.GMapKeyManager;
import com.kt.maps.util.GTrafficManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URI;

/**
 * Data shared by every map of the process: the traffic manager, the image map spec, the logo
 * address and the B2C traffic session. Creating it starts the licence check.
 */
public class GMapShared {
	public enum PROVIDER_TYPE { PROVIDER_TYPE_B2B, PROVIDER_TYPE_B2C }

	public enum B2CSessionStatus { Valid, RequireRefresh }

	public interface GNetworkLayerListener {
		void didTrafficRequestFail(GMap map, int code);
	}

	/**
	 * Guarded by the class lock held in synchronized getInstance.
	 */
	private static GMapShared instance;
	private static final Object b2cTokenLock = new Object();
	private static volatile PROVIDER_TYPE providerTarget = PROVIDER_TYPE.PROVIDER_TYPE_B2B;
	private static volatile String session;
	private static volatile String token;
	/**
	 * Starts as RequireRefresh, so nothing counts as Valid before a session is handed in.
	 */
	private static volatile B2CSessionStatus b2cSessionStatus = B2CSessionStatus.RequireRefresh;

	private final Context context;
	private GTrafficManager trafficManager;
	private ImageTileSpec imageMapSpec;

	private GMapShared(Context context) {
		// Keeping only the application context stops the singleton from holding an activity.
		this.context = context.getApplicationContext();
		// Runs once per process, because getInstance calls the constructor only while no instance
		// exists.
		GMapKeyManager.getInstance().check(this.context);
	}

	/**
	 * The first call needs a context; later calls may pass null.
	 */
	public static synchronized GMapShared getInstance(Context context) {
		if (instance == null) {
			if (context == null) {
				throw new IllegalStateException("GMapShared is created with a context first");
			}
			instance = new GMapShared(context);
		}
		return instance;
	}

	/**
	 * Built on first use, for the provider selected at that time.
	 */
	public synchronized GTrafficManager getTrafficManager() {
		if (trafficManager == null) {
			// GMAX is the starting request type; LayerManager.setOnNetworkTrafficAdaptor can
			// change it with setType.
			trafficManager = new GTrafficManager(GMap.GTrafficStateRequestType.GMAX);
			trafficManager.setContext(context);
		}
		return trafficManager;
	}

	public String getLogoUrl() {
		// A leading slash in resolve replaces the base path, so only the scheme and authority are
		// kept. For example, a base path of /a/b still yields the path /logo.png.
		return URI.create(baseUrl()).resolve("/logo.png").toString();
	}

	/**
	 * Parsed once from R.raw.com_kt_maps_image_spec; null if it can't be read.
	 */
	public synchronized ImageTileSpec getImageMapSpec() {
		if (imageMapSpec == null) {
			// try-with-resources closes the stream. Any failure is logged and leaves the field
			// null, so the next call tries again.
			try (InputStream in = context.getResources().openRawResource(R.raw.com_kt_maps_image_spec)) {
				imageMapSpec = ImageTileSpec.parse(in);
			} catch (Exception e) {
				Log.e("GMapShared", "image map spec: " + e);
			}
		}
		return imageMapSpec;
	}

	/**
	 * Hands in the B2C traffic session: selects B2C for traffic managers built afterwards and makes
	 * the session Valid. Call it again with a new token after RequireRefresh.
	 */
	public static void setB2CSession(String sessionUrl, String sessionToken) {
		// All four fields change under one lock, so a reader holding b2cTokenLock never sees a new
		// token paired with an old session.
		synchronized (b2cTokenLock) {
			session = sessionUrl;
			token = sessionToken;
			providerTarget = PROVIDER_TYPE.PROVIDER_TYPE_B2C;
			b2cSessionStatus = B2CSessionStatus.Valid;
		}
	}

	public static PROVIDER_TYPE getProviderTarget() {
		return providerTarget;
	}

	public static String getSession() {
		return session;
	}

	public static String getToken() {
		return token;
	}

	public static Object getB2cTokenLock() {
		return b2cTokenLock;
	}

	public static B2CSessionStatus getB2CSessionStatus() {
		return b2cSessionStatus;
	}

	public static void setB2CSessionStatus(B2CSessionStatus status) {
		// Written without the lock; a single volatile write.
		b2cSessionStatus = status;
	}

	private static String baseUrl() {
		try {
			// Reads GMap's static IMAGE_MAP_SPEC_BASE_URL field by reflection. A missing field
			// surfaces as IllegalStateException.
			Field f = GMap.class.getDeclaredField("IMAGE_MAP_SPEC_BASE_URL");
			f.setAccessible(true);
			return (String) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
