package com.kt.maps.internal.model;

/**
 * One zoom level of an image tile map (a TMS TileSet).
 */
public class ImageTileSet {
    /** The level's path segment in tile URLs. */
    public String href;
    /** Map units per pixel at this level. */
    public double unitPerPixel;
}
