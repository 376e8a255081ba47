/*
 * Parses a TMS TileMap XML stream into an ImageTileSpec with one pull-parser pass that reacts only
 * to start tags, matched by element name wherever they are nested. Each recognised element fills
 * one holder object from its attributes; TileSet elements go into the map of the TileSets object
 * made by the most recent TileSets tag, so that tag must come first. Lookups later go through
 * getTileSetForLevel, keyed by each TileSet's order. Numeric attributes go through number, so a
 * missing or malformed one stops the whole parse with an XmlPullParserException.
 */
package com.kt.maps.internal.model;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * An image tile map, read from a TMS TileMap ("tilemapresource") document. A tile's URL is
 * profile/href/row/column.extension (see ImageTileDownloadTask); isHex selects "r%08x"/"c%08x"
 * over decimal indices.
 */
public class ImageTileSpec {
    /**
     * Each holder stays null when its element never appears; a repeated element replaces the
     * earlier one.
     */
    public TileSets tileSets;
    public TileFormat tileFormat;
    public BoundingBox boundingBox;
    public Origin origin;
    /**
     * parse never sets this, so it stays false unless a caller sets it.
     */
    public boolean isHex;

    public static class TileSets {
        /** The base URL of the tiles. */
        public String profile;
        /**
         * Keyed by the TileSet order attribute; a duplicate order replaces the earlier entry,
         * because HashMap.put keeps the last value.
         */
        private final Map<Integer, ImageTileSet> levels = new HashMap<>();

        /**
         * The TileSet whose order is the level, or null.
         */
        public ImageTileSet getTileSetForLevel(int level) {
            // The int is autoboxed, so a level with no TileSet yields null rather than an
            // exception.
            return levels.get(level);
        }
    }

    public static class TileFormat {
        public int width;
        public int height;
        public String extension;
    }

    public static class BoundingBox {
        public double minx;
        public double miny;
        public double maxx;
        public double maxy;
    }

    public static class Origin {
        public double x;
        public double y;
    }

    /**
     * Reads TileMap's BoundingBox, Origin, TileFormat, TileSets profile and each TileSet's href,
     * units-per-pixel and order.
     */
    public static ImageTileSpec parse(InputStream in) throws XmlPullParserException, IOException {
        ImageTileSpec spec = new ImageTileSpec();
        XmlPullParser p = Xml.newPullParser();
        // A null encoding lets the parser detect the encoding from the stream itself.
        p.setInput(in, null);
        // Starts from the current event (START_DOCUMENT) and walks every event until END_DOCUMENT;
        // text, end tags and comments are skipped.
        for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            // Matching is exact and case-sensitive; any other element falls through to default and
            // is ignored.
            switch (p.getName()) {
                case "BoundingBox":
                    spec.boundingBox = new BoundingBox();
                    spec.boundingBox.minx = number(p, "minx");
                    spec.boundingBox.miny = number(p, "miny");
                    spec.boundingBox.maxx = number(p, "maxx");
                    spec.boundingBox.maxy = number(p, "maxy");
                    break;
                case "Origin":
                    spec.origin = new Origin();
                    spec.origin.x = number(p, "x");
                    spec.origin.y = number(p, "y");
                    break;
                case "TileFormat":
                    spec.tileFormat = new TileFormat();
                    // The value is parsed as a double and cast, so width="256" gives 256 and a
                    // fraction like "256.7" is truncated to 256.
                    spec.tileFormat.width = (int) number(p, "width");
                    spec.tileFormat.height = (int) number(p, "height");
                    // getAttributeValue returns null for an absent attribute, so extension may be
                    // null.
                    spec.tileFormat.extension = p.getAttributeValue(null, "extension");
                    break;
                case "TileSets":
                    spec.tileSets = new TileSets();
                    spec.tileSets.profile = p.getAttributeValue(null, "profile");
                    break;
                case "TileSet":
                    ImageTileSet set = new ImageTileSet();
                    set.href = p.getAttributeValue(null, "href");
                    set.unitPerPixel = number(p, "units-per-pixel");
                    // order="3" parses to 3.0 and becomes key 3, the level passed to
                    // getTileSetForLevel.
                    spec.tileSets.levels.put((int) number(p, "order"), set);
                    break;
                default:
                    break;
            }
        }
        return spec;
    }

    /**
     * parseDouble throws NullPointerException for a missing attribute and NumberFormatException
     * for bad text; both become an XmlPullParserException carrying the parser position, e.g.
     * minx="abc" gives "bad minx: abc".
     */
    private static double number(XmlPullParser p, String name) throws XmlPullParserException {
        String value = p.getAttributeValue(null, name);
        try {
            return Double.parseDouble(value);
        } catch (RuntimeException e) {
            throw new XmlPullParserException("bad " + name + ": " + value, p, e);
        }
    }
}
