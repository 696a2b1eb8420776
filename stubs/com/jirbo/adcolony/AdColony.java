/* Stand-in for the AdColony SDK (not to be had here): only what ADG's AdColonyMediation calls. */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK, for one app: configure makes the app's zones ready at once (none without an app id); their ads don't run
 * out, so availability never changes. A V4VC ad plays through at once and rewards the user.
 */
public class AdColony {
    static final Handler handler = new Handler(Looper.getMainLooper());
    static final List<AdColonyV4VCListener> rewardListeners = new ArrayList<>();
    private static final List<AdColonyAdAvailabilityListener> availabilityListeners = new ArrayList<>();
    private static String[] zones = new String[0];
    static boolean paused;

    public static void configure(Activity activity, String clientOptions, String appId, String[] zoneIds) {
        zones = appId == null || appId.isEmpty() ? new String[0] : zoneIds.clone();
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        availabilityListeners.add(listener);
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        rewardListeners.add(listener);
    }

    public static String statusForZone(String zoneId) {
        for (String zone : zones) {
            if (zone.equals(zoneId)) {
                return "active";
            }
        }
        return "invalid";
    }

    /** The zone that a V4VC ad plays: the first configured one. */
    static String v4vcZone() {
        return zones.length > 0 ? zones[0] : null;
    }

    public static void cancelVideo() {
        handler.removeCallbacksAndMessages(null);
    }

    public static void pause() {
        paused = true;
    }

    public static void resume(Activity activity) {
        paused = false;
    }
}
