/*
 * Answers network questions by fetching the active NetworkInfo anew on every call through one
 * private helper. A missing ConnectivityManager and no active network both count as offline.
 */
package com.melravo.sdk.mediation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, from ConnectivityManager.
 */
class NetworkUtils {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, so a missing manager becomes "no active network"
        // rather than a NullPointerException.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Available and connected are asked separately; a network can be available yet not
        // connected at this moment.
        return info != null && info.isAvailable();
    }

    static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * The type name of the active network, e.g. "WIFI" or "MOBILE", or "NONE" without one.
     */
    static String getConnectionType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // With no active network the fixed text "NONE" is returned instead of null, so callers can
        // log or send it directly.
        return info == null ? "NONE" : info.getTypeName();
    }
}
