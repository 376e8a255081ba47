package com.kt.maps.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the tile host http://tiles.example/: GET .../{level href}/{row}/{column}.png
 * (decimal, or "r"/"c" + hex) answers a 256x256 PNG coloured from level, row and column; a level
 * not in the image map spec's TileSet hrefs, or a bad index, gets 404. /logo.png is a plain
 * placeholder PNG.
 */
final class TileServer implements HttpHandler {
    private static final Pattern TILE = Pattern.compile(".*/([^/]+)/(r?)([0-9a-fA-F]+)/(c?)([0-9a-fA-F]+)\\.png");
    private static final Pattern HREF = Pattern.compile("<TileSet\\s[^>]*href=\"([^\"]*)\"");

    private final Set<String> levels = new HashSet<>();

    TileServer(String specFile) throws IOException {
        Matcher m = HREF.matcher(new String(Files.readAllBytes(Paths.get(specFile)), StandardCharsets.UTF_8));
        while (m.find()) {
            levels.add(m.group(1));
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/logo.png")) {
            StubServers.send(ex, 200, "image/png", png(40, 0x7f7f7f));
            return;
        }
        Matcher m = TILE.matcher(path);
        int row;
        int col;
        try {
            if (!m.matches() || !levels.contains(m.group(1))) {
                throw new NumberFormatException(path);
            }
            row = Integer.parseInt(m.group(3), m.group(2).isEmpty() ? 10 : 16);
            col = Integer.parseInt(m.group(5), m.group(4).isEmpty() ? 10 : 16);
        } catch (NumberFormatException e) {
            StubServers.send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        int level = m.group(1).hashCode();
        StubServers.send(ex, 200, "image/png", png(256, (level & 0xff) << 16 | (row & 0xff) << 8 | (col & 0xff)));
    }

    private static byte[] png(int size, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
