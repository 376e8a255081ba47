package com.kt.maps.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the traffic host (GTrafficManager): POST tis/merged/ksid/links with
 * {"type":..., "links":[ids]} answers {"links":[...]} with the requested links found in
 * traffic-links.json. A missing bearer value ("Bearer", "Bearer null") gets 401.
 */
final class TrafficServer implements HttpHandler {
    static final String PATH = "/tis/merged/ksid/links";
    private static final Pattern ENTRY = Pattern.compile("\\{[^}]*\"linkid\"\\s*:\\s*(\\d+)[^}]*\\}");
    private static final Pattern LINKS = Pattern.compile("\"links\"\\s*:\\s*\\[([^\\]]*)\\]");

    private final Map<String, String> links = new LinkedHashMap<>();

    TrafficServer(String dataFile) throws IOException {
        Matcher m = ENTRY.matcher(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        while (m.find()) {
            links.put(m.group(1), m.group());
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String bearer = auth == null ? "" : auth.replaceFirst("^Bearer", "").trim();
        if (!"POST".equals(ex.getRequestMethod()) || !PATH.equals(ex.getRequestURI().getPath())) {
            StubServers.send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        if (bearer.isEmpty() || bearer.equals("null")) {
            StubServers.send(ex, 401, "text/plain", new byte[0]);
            return;
        }
        Matcher m = LINKS.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder("{\"links\":[");
        if (m.find()) {
            for (String id : m.group(1).split(",")) {
                String entry = links.get(id.trim());
                if (entry != null) {
                    out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append(entry);
                }
            }
        }
        StubServers.send(ex, 200, "application/json", out.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }
}
