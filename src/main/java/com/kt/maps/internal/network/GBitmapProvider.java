/*
 * Fetches images with the same timeouts and TLS setup as GNetworkTask, since it connects through
 * GNetworkTask.open. getBitmapFromURL blocks and turns every failure into null; load runs it on a
 * new daemon thread and hands the result to the main looper. A failed load leaves the ImageView
 * untouched.
 */
package com.kt.maps.internal.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Downloads images over GNetworkTask's connection settings.
 */
public class GBitmapProvider {
    private GBitmapProvider() {
    }

    /**
     * Blocking. The decoded image of a 200 response, or null.
     */
    public static Bitmap getBitmapFromURL(String url) {
        HttpURLConnection conn = null;
        try {
            // GET with no headers, body or listener; open only sends the request, so
            // getResponseCode below blocks until the reply arrives.
            conn = new GNetworkTask(url, "GET", null, null, null).open();
            // Only exactly 200 is accepted: a 204 or 304 also returns null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                // decodeStream yields null for undecodable data, which callers cannot tell apart
                // from a failed download.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // Catches every Exception, including the security and I/O errors thrown by open.
            return null;
        } finally {
            // conn is still null when open threw, so there is nothing to disconnect.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Downloads off the main thread and sets the image on the main thread; nothing is set on
     * failure.
     */
    public static void load(Context context, final String url, final ImageView imageView) {
        // The Handler is bound to the main looper because the ImageView may be touched only on the
        // UI thread.
        final Handler main = new Handler(context.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmapFromURL(url);
                if (bitmap != null) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }, "GBitmapProvider");
        // As a daemon, a download still in flight does not keep the runtime from shutting down.
        thread.setDaemon(true);
        thread.start();
    }
}
