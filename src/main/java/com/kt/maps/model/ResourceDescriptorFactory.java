/*
 * Builds descriptors from static state set by the map or the car surface, and the Activity wins
 * when both an Activity and a Context are set. The path is "__res__/" followed by the resource's
 * type name and entry name. For example, the raw resource com_kt_maps_style becomes
 * "__res__/raw/com_kt_maps_style".
 */
package com.kt.maps.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

/**
 * Builds ResourceDescriptors, resolving ids through the Activity set by the map, or else the
 * Context set for the car surface.
 */
public final class ResourceDescriptorFactory {
	private static final String RESOURCE = "__res__/";

	private static Activity sActivity;
	private static Context sContext;

	private ResourceDescriptorFactory() {
	}

	public static void setActivity(Activity activity) {
		sActivity = activity;
	}

	public static void setContext(Context context) {
		sContext = context;
	}

	/**
	 * The path is null while neither an Activity nor a Context is set; the id is always kept.
	 */
	public static ResourceDescriptor fromResource(int resId) {
		final Context c = (sActivity != null) ? sActivity : sContext;
		if (c == null) {
			return new ResourceDescriptor(resId, null);
		}
		final Resources res = c.getResources();
		// getResourceTypeName and getResourceEntryName throw Resources.NotFoundException for an
		// unknown id, which propagates to the caller.
		return new ResourceDescriptor(resId,
				RESOURCE + res.getResourceTypeName(resId) + "/" + res.getResourceEntryName(resId));
	}
}
