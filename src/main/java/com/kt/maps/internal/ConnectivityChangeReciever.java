/*
 * On each broadcast it queries ConnectivityManager for the active network rather than reading the
 * intent extras. It forwards that network's type and connected flag to the NativeManager it was
 * built with.
 */
package com.kt.maps.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the engine the active network's type and whether it is connected, on each connectivity
 * broadcast. With no active network the type is -1 and it is not connected.
 */
public class ConnectivityChangeReciever extends BroadcastReceiver {

    private final NativeManager nativeManager;

    public ConnectivityChangeReciever(NativeManager nativeManager) {
        this.nativeManager = nativeManager;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as having no active network.
        final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        nativeManager.setConnectivity(info == null ? -1 : info.getType(), info != null && info.isConnected());
    }
}
