/*
 * Chainable holder for five traffic-state colours: unknown, light, slow, delay and congested. Each
 * colour has a same-named setter that returns this and a matching getter.
 */
package com.kt.maps.util;

import androidx.annotation.ColorInt;

public class GTrafficColorConfig {
    /**
     * Every colour starts at -1. As a packed ARGB int that is opaque white, so an unset colour
     * reads the same as one set to 0xFFFFFFFF.
     */
    private int unknown = -1;
    private int light = -1;
    private int slow = -1;
    private int delay = -1;
    private int congested = -1;

    public GTrafficColorConfig() {
    }

    public GTrafficColorConfig unknown(@ColorInt int color) {
        this.unknown = color;

        return this;
    }

    @ColorInt
    public int getUnknown() {
        return this.unknown;
    }

    public GTrafficColorConfig light(@ColorInt int color) {
        this.light = color;

        return this;
    }

    @ColorInt
    public int getLight() {
        return this.light;
    }

    public GTrafficColorConfig slow(@ColorInt int color) {
        this.slow = color;

        return this;
    }

    @ColorInt
    public int getSlow() {
        return this.slow;
    }

    public GTrafficColorConfig delay(@ColorInt int color) {
        this.delay = color;

        return this;
    }

    @ColorInt
    public int getDelay() {
        return this.delay;
    }

    public GTrafficColorConfig congested(@ColorInt int color) {
        this.congested = color;

        return this;
    }

    @ColorInt
    public int getCongested() {
        return this.congested;
    }
}
