/*
 * Static getters for the device and app facts, each read from the application context that
 * AppContextHolder holds. getAdvertisingId keeps its first result in a field, while every other
 * getter reads its value fresh on each call.
 */
package jp.obvanex.sdk.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * The device and app facts that the ad page and the ad server read; the context comes from AppContextHolder.
 */
final class DeviceInfo {
    /**
     * This stays null until the first lookup. Afterwards it holds the id, or "" if the lookup
     * failed.
     */
    private static String advertisingId;

    private DeviceInfo() {
    }

    private static Context context() {
        return AppContextHolder.getContext();
    }

    static String getPlatform() {
        return "android";
    }

    static String getAppId() {
        return context().getPackageName();
    }

    static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    static String getDeviceName() {
        return Build.MODEL;
    }

    static String getDeviceBrand() {
        return Build.BRAND;
    }

    static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    static int getDisplayWidth() {
        return context().getResources().getDisplayMetrics().widthPixels;
    }

    static int getDisplayHeight() {
        return context().getResources().getDisplayMetrics().heightPixels;
    }

    static float getDevicePixelRatio() {
        DisplayMetrics metrics = context().getResources().getDisplayMetrics();
        // density is the scale from dp to pixels; for example, a 320 dpi screen gives 2.0.
        return metrics.density;
    }

    /**
     * The advertising id from Google Play services when the app has them, else "". The first call must be off the
     * main thread (MaioAds.init's worker makes it); the id is kept.
     */
    static synchronized String getAdvertisingId() {
        // The method is synchronized, so if several threads call it before any lookup, only one
        // lookup runs and the rest read its result.
        if (advertisingId == null) {
            try {
                // Play services is reached by reflection. An app without the library therefore
                // gets ClassNotFoundException, which the catch turns into "".
                Object info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                        .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context());
                advertisingId = (String) info.getClass().getMethod("getId").invoke(info);
            } catch (Exception e) {
                advertisingId = "";
            }
        }
        return advertisingId;
    }

    /** "wifi", "mobile" (the active network's type) or "offline". */
    static String getNetworkStatus() {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // If there is no active network, or it isn't connected, the result is "offline".
        if (network == null || !network.isConnected()) {
            return "offline";
        }
        // Only TYPE_WIFI gives "wifi". Every other connected type, including ethernet, is reported
        // as "mobile".
        return network.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    static String getAppVersion() {
        try {
            return context().getPackageManager().getPackageInfo(getAppId(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package can't be found, the version is "".
            return "";
        }
    }

    static boolean isInstalledByUrlScheme(String urlScheme) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
        // The result is true when at least one activity can view the URI.
        return !context().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    static boolean isInstalledByApplicationId(String appId) {
        try {
            context().getPackageManager().getPackageInfo(appId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package id means the app isn't installed.
            return false;
        }
    }
}
