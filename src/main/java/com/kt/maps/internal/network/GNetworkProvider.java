/*
 * Runs each GNetworkTask on its own new daemon thread, calls getResponse there and forwards the
 * outcome to the task's listener on that same worker thread.
 */
package com.kt.maps.internal.network;

import android.util.Pair;

/**
 * Runs GNetworkTasks off the calling thread and reports to their listener.
 */
public class GNetworkProvider {
    /**
     * A body means success; otherwise the listener gets the HTTP code or -1.
     */
    public void execute(final GNetworkTask task) {
        // Each call starts a fresh thread with no pooling, so several tasks run at the same time.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Pair<String, Integer> resp = task.getResponse();
                // The request is still sent when there is no listener; only its result is dropped.
                if (task.listener == null) {
                    return;
                }
                // A non-null body means a 2xx came back; otherwise second holds the HTTP code or
                // -1.
                if (resp.first != null) {
                    task.listener.success(resp.first);
                } else {
                    task.listener.fail(resp.second);
                }
            }
        }, "GNetworkProvider");
        thread.setDaemon(true);
        thread.start();
    }
}
