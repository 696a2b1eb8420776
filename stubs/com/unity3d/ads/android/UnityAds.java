/* Stand-in for the older Unity Ads SDK (com.unity3d.ads.android, not to be had here): what UnityAdsMediation calls. */
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.android.properties.UnityAdsProperties;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * The SDK, for one game: init fetches its ads at once (none for an empty game id); show plays the zone's video
 * through at once and hides it. Its ads don't run out.
 */
public class UnityAds {
    public static final String UNITY_ADS_OPTION_VIDEO_USES_DEVICE_ORIENTATION = "useDeviceOrientationForVideo";

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static IUnityAdsListener listener;
    private static boolean fetched;
    private static boolean testMode;
    private static String zone;

    public static void setTestMode(boolean testMode) {
        UnityAds.testMode = testMode;
    }

    public static void setListener(IUnityAdsListener listener) {
        UnityAds.listener = listener;
    }

    public static void init(Activity activity, final String gameId, IUnityAdsListener listener) {
        UnityAds.listener = listener;
        UnityAdsProperties.BASE_ACTIVITY = new WeakReference<>(activity);
        UnityAdsProperties.CURRENT_ACTIVITY = new WeakReference<>(activity);
        UnityAdsProperties.APPLICATION_CONTEXT = activity.getApplicationContext();
        handler.post(() -> {
            fetched = gameId != null && !gameId.isEmpty();
            if (fetched) {
                UnityAds.listener.onFetchCompleted();
            } else {
                UnityAds.listener.onFetchFailed();
            }
        });
    }

    public static boolean canShow() {
        return fetched;
    }

    public static void setZone(String zoneId) {
        zone = zoneId;
    }

    public static boolean show(Map<String, ?> options) {
        if (!fetched) {
            return false;
        }
        final String shown = zone;
        handler.post(() -> {
            listener.onShow();
            listener.onVideoStarted();
            listener.onVideoCompleted(shown, false);
            listener.onHide();
        });
        return true;
    }

    public static void hide() {
        handler.removeCallbacksAndMessages(null);
    }
}
