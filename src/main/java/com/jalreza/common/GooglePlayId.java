package com.jalreza.common;

import android.content.Context;

/**
 * The advertising id from Google Play services, fetched once on a background thread. The listener
 * is called on that thread, with null when the id is unavailable or the user limits ad tracking.
 */
public class GooglePlayId {
    private static String id;
    private static boolean fetched = false;

    public interface GooglePlayIdListenner {
        void returnGooglePlayId(String id);
    }

    public static void getGooglePlayId(final Context context, final GooglePlayIdListenner listener) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.returnGooglePlayId(fetch(appContext));
            }
        }).start();
    }

    private static synchronized String fetch(Context context) {
        if (!fetched) {
            try {
                Object info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                        .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
                boolean limited = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
                id = limited ? null : (String) info.getClass().getMethod("getId").invoke(info);
            } catch (Exception e) {
                Log.d("Google Play services advertising id is not available.");
                id = null;
            }
            fetched = true;
        }
        return id;
    }
}
