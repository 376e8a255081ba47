/*
 * Describes one HTTP request; open builds and sends it, and getResponse blocks to read a 2xx body
 * as a string. GBitmapProvider calls open directly to read image bytes, and GNetworkProvider calls
 * getResponse on a worker thread and passes the pair to the listener. The timeouts are read once
 * by reflection when the class loads, so a missing GMap field makes class initialisation fail.
 */
package com.kt.maps.internal.network;

import android.util.Pair;

import com.kt.maps.GMap;
import com.kt.maps.util.AndroidUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * One HTTP request. HTTPS trusts AndroidUtil.getTrustManager(); the timeouts are GMap's
 * CONNECTION_TIMEOUT and READ_TIMEOUT seconds.
 */
public class GNetworkTask {
    /**
     * A GMap value of 10 gives 10000 ms; 0 means no timeout for HttpURLConnection.
     */
    public static final int CONNECTION_TIMEOUT_MS = gmapSeconds("CONNECTION_TIMEOUT") * 1000;
    public static final int READ_TIMEOUT_MS = gmapSeconds("READ_TIMEOUT") * 1000;

    private final String url;
    private final String method;
    /**
     * A raw Map: keys and values of any type are sent as their String.valueOf text.
     */
    private final Map headers;
    private final String body;
    /**
     * Package-private so GNetworkProvider can read it after the request finishes.
     */
    final GNetworkTaskListener listener;

    /**
     * @param headers request properties, or null
     * @param body sent as UTF-8, or null for none
     * @param listener called by GNetworkProvider, or null
     */
    public GNetworkTask(String url, String method, Map headers, String body, GNetworkTaskListener listener) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.listener = listener;
    }

    /**
     * Blocking. The body of a 2xx response (null otherwise), and the HTTP code or -1 when no
     * response came.
     */
    public Pair<String, Integer> getResponse() {
        HttpURLConnection conn = null;
        try {
            conn = open();
            int code = conn.getResponseCode();
            // Any 2xx counts as success: 204 gives 2 and returns an empty body, while 404 gives 4
            // and returns (null, 404).
            if (code / 100 != 2) {
                return new Pair<>(null, code);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Copies the stream in 8 KB chunks until read signals the end.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                // Decoded as UTF-8 whatever charset the response declares.
                return new Pair<>(out.toString(StandardCharsets.UTF_8.name()), code);
            }
        } catch (IOException | GeneralSecurityException e) {
            // Timeouts, a malformed URL, an unknown method and TLS setup errors all end here as
            // -1, since they are IOExceptions or GeneralSecurityExceptions.
            return new Pair<>(null, -1);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Connects and sends the request; the caller reads the response.
     */
    HttpURLConnection open() throws IOException, GeneralSecurityException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (conn instanceof HttpsURLConnection) {
            // A new TLS context for each request, with AndroidUtil.getTrustManager as its only
            // trust manager and default key managers and randomness.
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[] { AndroidUtil.getTrustManager() }, null);
            ((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
        }
        conn.setConnectTimeout(CONNECTION_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setRequestMethod(method);
        if (headers != null) {
            for (Object e : headers.entrySet()) {
                Map.Entry h = (Map.Entry) e;
                conn.setRequestProperty(String.valueOf(h.getKey()), String.valueOf(h.getValue()));
            }
        }
        // Method and request properties are set above, because getOutputStream connects and
        // HttpURLConnection rejects those settings once connected.
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return conn;
    }

    private static int gmapSeconds(String name) {
        try {
            Field f = GMap.class.getDeclaredField(name);
            f.setAccessible(true);
            // The field is static, so it is read with a null instance; setAccessible lets this
            // work even for a private field.
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
