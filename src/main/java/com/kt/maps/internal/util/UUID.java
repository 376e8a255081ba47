/*
 * Hands out increasing ints from one shared atomic counter starting at 1, so concurrent callers
 * get distinct ids until the int wraps.
 */
package com.kt.maps.internal.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids unique within the process.
 */
public final class UUID {
    private static final AtomicInteger NEXT = new AtomicInteger();

    private UUID() {
    }

    public static int genId() {
        return NEXT.incrementAndGet();
    }
}
