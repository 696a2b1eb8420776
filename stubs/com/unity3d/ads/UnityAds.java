/* Stand-in for the Unity Ads SDK (not to be had here): only what com.jalreza's UnityAds adapter calls. */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** initialize succeeds at once and makes every placement ready; show plays it through at once on the main thread. */
public class UnityAds {
    public enum FinishState { COMPLETED, SKIPPED, ERROR }

    public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

    private static volatile String gameId;
    private static volatile IUnityAdsListener listener;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
        UnityAds.gameId = gameId;
        UnityAds.listener = listener;
    }

    public static boolean isReady(String placementId) {
        return gameId != null && placementId != null;
    }

    public static void setListener(IUnityAdsListener listener) {
        UnityAds.listener = listener;
    }

    public static void show(Activity activity, final String placementId) {
        final boolean ready = isReady(placementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            IUnityAdsListener l = listener;
            if (l == null) return;
            if (!ready) {
                l.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, "Unity Ads is not initialized");
                return;
            }
            l.onUnityAdsStart(placementId);
            l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        });
    }
}
