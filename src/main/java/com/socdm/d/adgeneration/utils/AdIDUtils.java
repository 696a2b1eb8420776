package com.socdm.d.adgeneration.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/** The device's advertising id and the user's opt-out, fetched once in the background and kept for the requests. */
public class AdIDUtils {
    private static volatile String adId = "";
    private static volatile boolean adOptOut = false;
    private static boolean fetched = false;

    /** Starts fetching the id on a worker thread, once per process; until it arrives the id is empty. */
    public static synchronized void fetch(final Context context) {
        if (fetched) {
            return;
        }
        fetched = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    adOptOut = info.isLimitAdTrackingEnabled();
                    adId = info.getId() == null ? "" : info.getId();
                } catch (Exception e) {
                    LogUtils.d("advertising id not available: " + e);
                }
            }
        }).start();
    }

    /** The advertising id; "" when it is unknown. */
    public static String getAdID() {
        return adId;
    }

    public static boolean getAdOptOut() {
        return adOptOut;
    }
}
