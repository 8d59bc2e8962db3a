/*
 * Static holder of the application Context, which both checks read, and before init both checks
 * answer false.
 */
package com.miritix.petertosh;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online, for the cache's downloads and deletes, and whether the cache can
 * be used. It takes its Context from init, which AudioCacheService calls when it starts.
 */
final class NetworkState {
    private static volatile Context context;

    private NetworkState() {
    }

    static void init(Context context) {
        // The application Context is stored instead of the caller's, so a service or activity
        // passed in is not kept alive by this static field.
        NetworkState.context = context.getApplicationContext();
    }

    /** Connected to a network. */
    static boolean isAvailable() {
        Context appContext = context;
        if (appContext == null) return false;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service, or no active network, counts as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** The cache's files can be used: its directory is known once init has run. */
    static boolean canUseCache() {
        return context != null && AudioCacheMap.directory.length() > 0;
    }
}
