/*
 * Unchecked with a fixed message, so map methods can throw it without declaring it; the tests
 * catch it to confirm off-thread calls are refused.
 */
package com.kt.maps.util;

/**
 * Thrown when a map method that must run on the UI thread is called from another thread.
 */
public class NonUiThreadAccessException extends RuntimeException {
    public NonUiThreadAccessException() {
        super("must be called on the UI thread");
    }
}
