/*
 * Answers device and environment queries for one Context by reading Android system services, Build
 * fields and resources on each call. Only the advertising id is cached: getAdvertisingId tries
 * Google Play services, falls back to a UUID kept in the default shared preferences, and stores
 * the first result in an AtomicReference so later calls return that same value. Several lookups
 * return a default ("0", "", null or 0) instead of throwing when information is missing or a
 * lookup fails.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

class DeviceInfoImpl implements DeviceInfo {

    private static final String TAG = DeviceInfoImpl.class.toString();

    private final Context context;
    /**
     * Holds the id from the first completed getAdvertisingId call; null until then.
     */
    private final AtomicReference<AdId> cachedAdId = new AtomicReference<>(null);

    DeviceInfoImpl(Context context) {
        this.context = context;
    }

    /**
     * Returns null at once when the Play services advertising-id class cannot be loaded, so no
     * client call is attempted without that library.
     */
    @Nullable
    private AdId fetchAdvertisingId() {
        try {
            Class advertisingIdClientClass =
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            if (advertisingIdClientClass == null) {
                return null;
            }
        } catch (ClassNotFoundException cnfe) {
            return null;
        }
        // Up to three attempts back to back with no delay; Play services, IO and null-pointer
        // failures move on to the next attempt, and if all three fail the method returns null.
        for (int i = 1; i <= 3; ++i) {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String idString = info.getId();
                boolean trackingDisabled = info.isLimitAdTrackingEnabled();
                // trackingDisabled carries the limit-ad-tracking flag from Play services.
                return new AdId(idString, trackingDisabled);
            } catch (GooglePlayServicesRepairableException
                    | GooglePlayServicesNotAvailableException
                    | IOException
                    | NullPointerException e) {
                // try again
            }
        }
        return null;
    }

    /**
     * Reads the id stored under the preference key; a missing value, or a value stored with a
     * non-string type (ClassCastException), leads to generating a new id that overwrites the key.
     */
    @NonNull
    private AdId loadOrCreateUuid() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String uuidString = null;
        try {
            uuidString = preferences.getString("com.elvovia.ad.uuid", null);
        } catch (ClassCastException cce) {
            // ignore
        }
        if (uuidString != null) {
            return new AdId(uuidString, false);
        } else {
            // New ids are a one-letter prefix plus a random UUID, e.g. "r" followed by the
            // 36-character UUID string for 37 characters in all; "e" is used instead when
            // Build.FINGERPRINT starts with "generic".
            String uuid = UUID.randomUUID().toString();
            String prefix;
            if (Build.FINGERPRINT.startsWith("generic")) {
                prefix = "e";
            } else {
                prefix = "r";
            }
            String fiveUuid = prefix + uuid;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("com.elvovia.ad.uuid", fiveUuid);
            // commit() writes synchronously, so the id is stored before it is returned and later
            // runs read the same value. Both returns here report tracking as not disabled.
            editor.commit();
            return new AdId(fiveUuid, false);
        }
    }

    /**
     * Scales by the display density and truncates toward zero through the int cast: 10 dp at
     * density 2.0 gives 20 px, 3 dp at density 1.5 gives 4.5 and returns 4.
     */
    @Override
    public final int dpToPx(int dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    @Override
    final public String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Uses the context passed in rather than the stored one; no active network returns false.
     */
    @Override
    public final boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    @Override
    public final AdId getAdvertisingId() {
        // Concurrent first callers may each fetch an id, but compareAndSet keeps only the first
        // one stored, so every caller returns the same cached value.
        if (cachedAdId.get() == null) {
            AdId res = fetchAdvertisingId();
            if (res == null) {
                res = loadOrCreateUuid();
            }
            cachedAdId.compareAndSet(null, res);
        }
        return cachedAdId.get();
    }

    @Override
    public final String getAppVersion() {
        // "0" is returned when the package lookup throws anything.
        String appVersion = "0";
        try {
            appVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            // Ignored
        } catch (Throwable e) {
        }
        return appVersion;
    }

    @Override
    public final String getSimOperator() {
        String simOperator = "";
        // Returns "" unless READ_PHONE_STATE is granted to this package and a TelephonyManager is
        // available.
        if (PackageManager.PERMISSION_GRANTED ==
                context.getPackageManager()
                        .checkPermission("android.permission.READ_PHONE_STATE",
                                context.getPackageName())) {
            TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                simOperator = tm.getSimOperatorName();
            }
        }
        return simOperator;
    }

    @Override
    public final String getConnectionType() {
        // Returns "1" for a connected Wi-Fi network, "0" for connected mobile data, and null when
        // neither is connected or any lookup throws; Wi-Fi is checked first, so it wins when both
        // are connected.
        String connectionType = null;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (wifiInfo != null && wifiInfo.isAvailable()
                    && wifiInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                connectionType = "1";
            } else if (mobileInfo != null && mobileInfo.isAvailable()
                    && mobileInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                connectionType = "0";
            }
        } catch (Throwable e) {
        }
        return connectionType;
    }

    @Override
    public final String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Chooses how to read the physical display width by platform level: getRealSize from
     * JELLY_BEAN_MR1 on, getRawWidth through reflection from HONEYCOMB_MR2 on (falling back to
     * getWidth if the reflective call fails), and getWidth on older levels.
     */
    @Override
    public final int getScreenWidth() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
            width = point.x;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                width = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
            } catch (Exception e) {
                width = display.getWidth();
            }
        } else {
            width = display.getWidth();
        }

        return width;
    }

    /**
     * Uses the same three-tier selection as getScreenWidth, reading heights instead.
     */
    @Override
    public final int getScreenHeight() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        int height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
            height = point.y;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                height = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception e) {
                height = display.getHeight();
            }
        } else {
            height = display.getHeight();
        }

        return height;
    }

    /**
     * Starts from the music stream, but when the context is an Activity its window's volume
     * control stream replaces it; an IllegalArgumentException for that stream keeps the music
     * values. Example: volume 7 of a maximum 15 gives about 0.467.
     */
    @Override
    public final double getVolumeRatio() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Check for overridden volume control
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                int overrideStream = activity.getWindow().getVolumeControlStream();
                volume = audioManager.getStreamVolume(overrideStream);
                maxVolume = audioManager.getStreamMaxVolume(overrideStream);
            } catch (IllegalArgumentException iae) {
                // Ignored
            }
        }
        // Floating-point division, so a maximum of 0 with volume 0 yields NaN rather than an
        // exception.
        return (double) volume / (double) maxVolume;
    }

    /**
     * Maps the configuration to Orientation.PORTRAIT or Orientation.LANDSCAPE; an undefined or any
     * other orientation returns 0.
     */
    @Override
    @Nullable
    public final int getOrientation() {
        Configuration configuration = context.getResources().getConfiguration();
        int mode = 0;
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mode = Orientation.PORTRAIT;
        } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mode = Orientation.LANDSCAPE;
        } else if (configuration.orientation == Configuration.ORIENTATION_UNDEFINED) {
            // nothing
        }
        return mode;
    }

    /**
     * Returns the logical density factor of the default display, e.g. 2.0 where 1 dp is 2 px, the
     * same factor dpToPx scales by.
     */
    @Override
    public final float getScreenDensity() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }
}
