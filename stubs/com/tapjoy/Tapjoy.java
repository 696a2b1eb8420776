/* Stand-in for the Tapjoy SDK (not to be had here): only what com.jalreza's TapJoy adapter calls. */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/** connect succeeds at once for any SDK key; placements come from getPlacement. */
public class Tapjoy {
    private static volatile boolean connected;
    private static Activity activity;

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags, final TJConnectListener listener) {
        connected = sdkKey != null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connected) listener.onConnectSuccess();
            else listener.onConnectFailure();
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setActivity(Activity activity) {
        Tapjoy.activity = activity;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static void onActivityStart(Activity activity) {
        Tapjoy.activity = activity;
    }

    public static void onActivityStop(Activity activity) {
    }
}
