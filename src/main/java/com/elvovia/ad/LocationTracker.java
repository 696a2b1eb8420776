/*
 * Tracks the latest device location lazily. Nothing is requested until the first getLocation call,
 * which picks the best enabled provider and subscribes for updates delivered on the main looper.
 * The listener stores each fix in an atomic reference that getLocation reads, so callers on any
 * thread see the newest value. If no provider is enabled or location permission is refused, the
 * request flag is reset so that a later call tries again.
 */
package com.elvovia.ad;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 直近の地理情報を保持する
 */
final class LocationTracker implements LocationProvider {

    /**
     * 内部状態を保持する
     *
     * locationListenerから更新され、外部からはgetLocationを通してアクセスされる。この間で同期を取る。
     */
    final AtomicReference<Location> lastLocation = new AtomicReference<>();

    /**
     * システムの地理情報サービス
     */
    private final LocationManager locationManager;

    /**
     * 状態が更新された時のコールバック
     */
    private final LocationListener locationListener;

    /**
     * 地理情報を取得を開始したかどうか
     */
    private final AtomicBoolean requested = new AtomicBoolean(false);

    /**
     * 地理情報を強制的に取得する最小の時間間隔
     */
    private final long updateIntervalMillis = 60*60*1000;

    /**
     * システムサービスの取得に使うコンテキスト
     */
    private final Context context;

    LocationTracker(Context context) {
        this.context = context;
        this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                lastLocation.set(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
    }
    @Override
    @Nullable
    public Location getLocation() {
        // compareAndSet lets only one caller register the listener; concurrent and later callers
        // skip straight to reading the last value.
        if (requested.compareAndSet(false, true)) {
            String provider = locationManager.getBestProvider(new Criteria(), true);
            if (provider == null) {
                // Resetting the flag lets the next getLocation retry once a provider becomes
                // enabled.
                requested.set(false);
            } else {
                try {
                    // Asks for updates at most every 60*60*1000 ms (one hour) with no minimum
                    // distance; callbacks run on the main looper, so the calling thread needs no
                    // looper of its own.
                    locationManager.requestLocationUpdates(provider, updateIntervalMillis, 0, locationListener, Looper.getMainLooper());
                } catch (SecurityException e) {
                    // A refused permission is treated like a missing provider: the flag is reset
                    // and the cached value, if any, is still returned.
                    requested.set(false);
                }
            }
        }
        // Returns null until the listener has received a fix.
        return lastLocation.get();
    }
}
