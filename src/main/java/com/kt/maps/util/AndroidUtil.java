/*
 * Static Android helpers for thread checks and TLS trust. They test whether the caller is on the
 * main looper, throw when it is not, and run work directly or post it to the main thread. They
 * also fetch the platform's default trust manager.
 */
package com.kt.maps.util;

import android.os.Handler;
import android.os.Looper;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class AndroidUtil {
    private AndroidUtil() {
    }

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void checkUiThread() {
        if (!isUiThread()) {
            throw new NonUiThreadAccessException();
        }
    }



    public static TrustManager getTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the system's default trust anchors.
            tmf.init((KeyStore) null);

            TrustManager[] trustManagers = tmf.getTrustManagers();
            // Only the first manager is returned; either checked exception falls through to null.
            return trustManagers[0];

        }  catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException key) {
            key.printStackTrace();
        }
        return null;
    }

    public static boolean runOnMainThread(Runnable runner) {
        if (isUiThread()) {
            runner.run();
            return true;
        } else {
            // Off the UI thread the result is whether the post was queued, not whether the
            // runnable has run.
            return new Handler(Looper.getMainLooper()).post(runner);
        }
    }

}
