/*
 * Looks up the active network through ConnectivityManager and reports whether it is connected and
 * of what kind. A missing service or a SecurityException counts as no network, so both methods
 * fall back to the offline answer.
 */
package com.jalreza.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connection.
 */
public class Network {

    /**
     * The connection type sent as "connt": "wifi", "mobile", "ethernet", "other", or "none" when
     * offline.
     */
    public static String getNetworkEnvName(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that exists but is still connecting also counts as "none".
        if (info == null || !info.isConnected()) return "none";
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            // Types not listed above, such as Bluetooth or VPN, are reported as "other".
            default:
                return "other";
        }
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * Returns null when the service is unavailable or the caller lacks the network-state
     * permission.
     */
    private static NetworkInfo activeNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            Log.e(e);
            return null;
        }
    }
}
