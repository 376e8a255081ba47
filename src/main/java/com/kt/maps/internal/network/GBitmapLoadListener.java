/*
 * Callback pair for the outcome of a bitmap download: the decoded image, or failure.
 */
package com.kt.maps.internal.network;

import android.graphics.Bitmap;

/**
 * Result of a bitmap download.
 */
public interface GBitmapLoadListener {
    void success(Bitmap bitmap);

    void fail();
}
