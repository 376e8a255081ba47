/*
 * Converts dp to pixels with the display metrics of the given context; at a density of 2.0,
 * convertDp(20, c) returns 40.
 */
package com.kt.maps.internal.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversions based on the display metrics.
 */
public final class ScaleUtils {
    private ScaleUtils() {
    }

    /**
     * Converts density-independent pixels to pixels.
     */
    public static float convertDp(float dp, Context c) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }
}
