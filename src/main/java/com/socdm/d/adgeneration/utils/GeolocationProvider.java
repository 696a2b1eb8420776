package com.socdm.d.adgeneration.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.socdm.d.adgeneration.ADGSettings;

/**
 * The device's last known location for the ad requests: none while ADGSettings has geolocation disabled or the
 * app may not read the location.
 */
public class GeolocationProvider {
    private static GeolocationProvider instance;
    private final Context context;

    private GeolocationProvider(Context context) {
        this.context = context;
    }

    public static synchronized GeolocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new GeolocationProvider(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isValidLocation() {
        return lastKnownLocation() != null;
    }

    /** The newest of the providers' last known locations, or null. */
    public Location lastKnownLocation() {
        if (!ADGSettings.isGeolocationEnabled()) {
            return null;
        }
        Location newest = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            LogUtils.d("no permission for the location");
        }
        return newest;
    }
}
