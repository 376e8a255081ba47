/*
 * Unboxes a Float list into a new float array of the same length and order; a null list or a null
 * element throws NullPointerException.
 */
package com.kt.maps.util;

import java.util.List;

/**
 * Small conversions between Java collections and arrays.
 */
public final class LangUtil {
    private LangUtil() {
    }

    public static float[] toArray(List<Float> list) {
        final float[] out = new float[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }
}
