package com.kt.maps.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Entry point of the stand-in servers, on the loopback address only (the JVM hosts file maps
 * tiles.example, traffic.example and licence.example to it). Port 80 serves the tile host
 * (TileServer), the licence host (LicenceServer) and the B2C traffic session address
 * {@link #B2C_SESSION} (TrafficServer); port 443 serves the B2B traffic address
 * https://traffic.example/ with the keystore named by the system property "stubs.keystore"
 * (PKCS12, password "changeit"). Data files are read under the system property "stubs.basedir"
 * (the project directory, default the working directory).
 */
public final class StubServers {
    /** The session address a test hands to GMapShared.setB2CSession. */
    public static final String B2C_SESSION = "http://traffic.example";

    private static HttpServer http;
    private static HttpsServer https;

    private StubServers() {
    }

    public static synchronized void start() throws Exception {
        if (http != null) {
            return;
        }
        String base = System.getProperty("stubs.basedir", ".");
        TrafficServer traffic = new TrafficServer(base + "/stubs/servers/traffic-links.json");
        TileServer tiles = new TileServer(base + "/src/main/res/raw/com_kt_maps_image_spec.xml");

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        http.createContext("/TileResource/", tiles);
        http.createContext("/logo.png", tiles);
        http.createContext("/licence/", new LicenceServer());
        http.createContext(TrafficServer.PATH, traffic);
        http.start();

        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs-keystore.p12"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext(TrafficServer.PATH, traffic);
        https.start();
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            http = null;
            https = null;
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
