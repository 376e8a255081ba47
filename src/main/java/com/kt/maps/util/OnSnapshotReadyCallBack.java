/*
 * Callback that receives a captured map bitmap together with a code for the capture outcome.
 */
package com.kt.maps.util;

import android.graphics.Bitmap;

public interface OnSnapshotReadyCallBack {
    enum CaptureCode {
        Success,
        GlException,
        ExpiredView;
    }

    void onSnapshotReady(Bitmap bitmap, CaptureCode code);
}
