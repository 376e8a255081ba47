package com.kt.maps.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the licence server, http://licence.example/licence/check (GMapKeyManager): it
 * refuses every key with 403, which GMapKeyManager reads as REFUSED.
 */
final class LicenceServer implements HttpHandler {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        StubServers.send(ex, 403, "text/plain", "REFUSED".getBytes(StandardCharsets.UTF_8));
    }
}
