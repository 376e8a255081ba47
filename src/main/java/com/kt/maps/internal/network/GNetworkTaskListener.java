/*
 * Receives a GNetworkTask outcome: success with the body, or fail with the code.
 */
package com.kt.maps.internal.network;

/**
 * Result of a GNetworkTask run by GNetworkProvider, called on the worker thread.
 */
public interface GNetworkTaskListener {
    void success(String response);

    /**
     * @param code the HTTP code, or -1 when no response came
     */
    void fail(int code);
}
