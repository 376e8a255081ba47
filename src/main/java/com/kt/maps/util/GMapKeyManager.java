/*
 * Runs the licence check once per process through a singleton. check reads the API key from the
 * manifest meta-data and, if there is one, asks the licence server on a new thread, storing the
 * answer in result and then releasing the latch. getResultCode blocks its caller on that latch for
 * at most the connection plus read timeouts, and turns a missing result into NO_RESPONSE. A
 * missing or blank key settles the result at once as NO_API_KEY with no network call. The latch
 * also marks that a check has started, so later check calls change nothing, even with another
 * context.
 */
package com.kt.maps.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Pair;

import com.kt.maps.GMapResultCode;
import com.kt.maps.internal.network.GNetworkTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The licence check: the key the app declares in its manifest meta-data
 * {@value #API_KEY_META_DATA} is sent to the licence server, whose answer is the result code.
 */
public class GMapKeyManager {
    private static final String API_KEY_META_DATA = "com.kt.maps.API_KEY";
    private static final String LICENCE_URL = "http://licence.example/licence/check";
    private static final GMapKeyManager instance = new GMapKeyManager();

    /**
     * Guarded by this; null until the first check, then never replaced.
     */
    private CountDownLatch done;
    private volatile String apiKey;
    /**
     * volatile because the worker thread writes it and callers of getResultCode read it.
     */
    private volatile GMapResultCode result;

    private GMapKeyManager() {
    }

    public static GMapKeyManager getInstance() {
        return instance;
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Starts the check once, on a background thread. GMapShared calls it when it is created.
     */
    public synchronized void check(Context context) {
        if (done != null) {
            return;
        }
        done = new CountDownLatch(1);
        // Written before the worker starts, so ask sees the key.
        apiKey = readApiKey(context);
        if (apiKey == null) {
            result = GMapResultCode.NO_API_KEY;
            // Released at once so that waiters get NO_API_KEY without waiting.
            done.countDown();
            return;
        }
        final String packageName = context.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                result = ask(packageName);
                done.countDown();
            }
        }, "GMapKeyManager").start();
    }

    /**
     * Waits for a check in progress, at most the connection and read timeouts. NO_RESPONSE when
     * no answer came or no check was started.
     */
    public GMapResultCode getResultCode() {
        CountDownLatch latch;
        synchronized (this) {
            // The latch is read under the lock but waited on outside it, so a waiter never blocks
            // check.
            latch = done;
        }
        if (latch != null) {
            try {
                // A timed-out wait falls through with result possibly still null, giving
                // NO_RESPONSE; the worker may set it later, and a later call then sees that
                // answer.
                latch.await(GNetworkTask.CONNECTION_TIMEOUT_MS + GNetworkTask.READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // The interrupt status is restored for the caller, and the current result is still
                // returned.
                Thread.currentThread().interrupt();
            }
        }
        GMapResultCode code = result;
        return code != null ? code : GMapResultCode.NO_RESPONSE;
    }

    /**
     * 200 with "SUCCESS" or "EXPIRED" is taken as said; no connection or a 5xx is no answer;
     * anything else is a refusal.
     */
    private GMapResultCode ask(String packageName) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + apiKey);
        Pair<String, Integer> resp = new GNetworkTask(LICENCE_URL + "?package=" + packageName,
                "GET", headers, null, null).getResponse();
        // For example, 503 gives NO_RESPONSE and 404 gives REFUSED.
        if (resp.second < 0 || resp.second >= 500) {
            return GMapResultCode.NO_RESPONSE;
        }
        // Trimmed, so a 200 with "EXPIRED\n" counts as EXPIRED; the comparison is case-sensitive,
        // so "success" is REFUSED, and a null body counts as empty.
        String body = resp.first == null ? "" : resp.first.trim();
        if (resp.second == 200 && body.equals("SUCCESS")) {
            return GMapResultCode.SUCCESS;
        }
        if (resp.second == 200 && body.equals("EXPIRED")) {
            return GMapResultCode.EXPIRED;
        }
        return GMapResultCode.REFUSED;
    }

    private static String readApiKey(Context context) {
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String key = meta == null ? null : meta.getString(API_KEY_META_DATA);
            // A key of only whitespace counts as no key, but a key with spaces around it is
            // returned untrimmed.
            return key == null || key.trim().isEmpty() ? null : key;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
