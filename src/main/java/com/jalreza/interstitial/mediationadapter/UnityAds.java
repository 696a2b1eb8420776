/*
 * Adapts the Unity Ads SDK to the AdapterBase callback flow. The static init gathers each spot's
 * zone id, plus one game id, into shared static state. fetch checks the manifest and calls load,
 * which initializes the SDK once per process and polls for readiness on a worker thread. show then
 * plays the ready zone. Each instance has one listener that turns SDK start, finish and error
 * events into the base class's onStart, onReward, onFinished, onClose and failure callbacks, using
 * the spot number from the last fetch.
 */
package com.jalreza.interstitial.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.jalreza.common.AndroidManifest;
import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialParam;
import com.jalreza.interstitial.AdstirInterstitialSpot;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.unity3d.ads.IUnityAdsListener;

import java.util.ArrayList;
import java.util.HashMap;

public class UnityAds extends AdapterBase {

    private static final String NAME = "UnityAds";
    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer, String> zoneIds = new HashMap<>();
    /**
     * Holds the game id of the last spot read in init; load requires it to equal the instance's
     * own gameID parameter.
     */
    private static String gameId;
    /**
     * Two integer and six string placeholders, in that order; handed out through
     * getRewardedVideoCallbackUrl.
     */
    private static final String REWARDED_VIDEO_CALLBACK_URL = "https://vr.mediation.example/video/reward/callback/unityads_sdk?spid=%d&nid=%d&user=%s&ifa=%s&rwd_id=%s&rwd_currency=%s&rwd_amount=%s&validation=%s";
    private String zoneId;
    /**
     * Process-wide flag, so UnityAds.initialize runs at most once, on the first load whose ids
     * match; nothing here resets it.
     */
    private static boolean initialized = false;
    private UnityAdsListener listener = new UnityAdsListener();
    /**
     * Only configs of type vrm pass the filter in init and the list returned by getAllowedTypes.
     */
    private static String[] allowedTypes = {"vrm"};
    /**
     * 0 until init runs to its end, 1 after setInitExec, 2 after setInitAlready; init collects ids
     * every time but returns early for 1 or 2.
     */
    private static int initStatus = 0;

    public static int getInitStatus() {
        return initStatus;
    }

    public static void setInitExec() {
        initStatus = 1;
    }

    public static void setInitAlready() {
        initStatus = 2;
    }

    /*
     * Collects the zone ids of the available configs; the SDK itself is initialized on the first load.
     */
    public static void init(Activity activity, ArrayList<AdstirInterstitialConfig> configs) {
        ArrayList<AdstirInterstitialConfig> mConfigs = getAvailableConfigs(configs, NAME, allowedTypes);

        if (mConfigs.size() == 0) {
            Log.d("Skipping initialization of " + NAME);
            return;
        }
        try {
            synchronized (zoneIds) {
                for (AdstirInterstitialConfig config : mConfigs) {
                    if (config.getClassName().equals(NAME)) {
                        for (AdstirInterstitialSpot spot : config.getSpots()) {
                            int spotNo = spot.getSpot();
                            AdstirInterstitialParam param = spot.getParam();
                            // Each spot overwrites gameId, so with several spots the last one read
                            // wins.
                            gameId = param.getParameter("gameID");
                            zoneIds.put(spotNo, param.getParameter("zoneID"));
                        }
                    }
                }
            }
            // The ids are gathered before this check, so later calls still add new spots to
            // zoneIds even when the status is already set.
            if (getInitStatus() == 1 || getInitStatus() == 2) {
                Log.d("Skipping initialization of UnityAds");
                Log.d("initialization status is " + getInitStatus());
                return;
            }
        } catch (Exception e) {
            Log.e(e);
        }
        Log.d("Initialization of UnityAds is successful");
        // Reached when the status was 0, and also after an exception in the block above; only the
        // status changes here, and the SDK itself is still untouched.
        setInitExec();
    }

    public boolean show(int spot_no) {
        // Looks up the zone of the requested spot; a missing zone, or one the SDK does not report
        // ready, ends in onStartFailed and false.
        zoneId = zoneIds.get(spot_no);
        try {
            if (zoneId != null && com.unity3d.ads.UnityAds.isReady(zoneId)) {
                // The listener is set just before showing, so this instance receives the start and
                // finish events of this play.
                com.unity3d.ads.UnityAds.setListener(listener);
                com.unity3d.ads.UnityAds.show(activity, zoneId);
                return true;
            }
        } catch (Exception e) {
            Log.e(e);
        }
        onStartFailed(spot_no);
        return false;
    }

    public void pause() {
    }

    public void resume(Activity activity) {
    }

    public void destroy() {
        com.unity3d.ads.UnityAds.setListener(null);
    }

    private int spot_no;

    public void fetch(int spot_no) {
        // Stored for load, the worker thread and the listener callbacks, which all report against
        // the last fetched spot.
        this.spot_no = spot_no;
        if (!AndroidManifest.hasActivities(activity.getApplicationContext(),
                "com.unity3d.ads.adunit.AdUnitActivity",
                "com.unity3d.ads.adunit.AdUnitSoftwareActivity")) {
            Log.e("There has no definition of the " + NAME + "'s activities in AndroidManifest.xml. Please check the manual.");
            onFailed(spot_no);
            return;
        }
        load();
    }

    private void load() {
        zoneId = zoneIds.get(spot_no);
        String param_zoneId = getParameters().get("zoneID");
        String param_gameId = getParameters().get("gameID");
        // Both ids from this instance's parameters must match those gathered by init; any null or
        // mismatch falls through to onFailed.
        if (zoneId != null &&
                param_zoneId != null &&
                zoneId.equals(param_zoneId) &&
                gameId != null &&
                param_gameId != null &&
                gameId.equals(param_gameId)) {
            try {
                if (!initialized) {
                    com.unity3d.ads.UnityAds.initialize(activity, param_gameId, listener);
                    initialized = true;
                }
                // Polls isReady up to 15 times with a 1000 ms sleep, so a zone that never turns
                // ready reports onFailed after about 15 seconds; onLoad and onFailed run on this
                // worker thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int i;
                        for (i = 0; i < 15; i++) {
                            if (com.unity3d.ads.UnityAds.isReady(zoneId)) {
                                onLoad(spot_no);
                                return;
                            } else {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        onFailed(spot_no);
                    }
                }).start();
                // Returning here leaves the trailing onFailed for the mismatch and exception paths
                // only.
                return;
            } catch (Exception e) {
                Log.e(e);
            }
        }
        onFailed(spot_no);
    }

    private class UnityAdsListener implements IUnityAdsListener {
        @Override
        public void onUnityAdsReady(String s) {

        }

        @Override
        public void onUnityAdsStart(String s) {
            onStart();
        }

        @Override
        public void onUnityAdsFinish(String s, com.unity3d.ads.UnityAds.FinishState finishState) {
            // COMPLETED starts the reward callback thread and reports a reward, a SHOWN result and
            // close; SKIPPED reports a cancelled reward, a SKIPPED result and close; ERROR reports
            // a failed start with no close.
            if (finishState.equals(com.unity3d.ads.UnityAds.FinishState.COMPLETED)) {
                getRewardCallbackThread().start();
                onReward();
                AdstirVideoRewardResult result = new AdstirVideoRewardResult();
                result.setStatus(AdstirVideoRewardResult.Status.SHOWN);
                onFinished(result);
                onClose();
            } else if (finishState.equals(com.unity3d.ads.UnityAds.FinishState.SKIPPED)) {
                onRewardCanceled();
                AdstirVideoRewardResult result = new AdstirVideoRewardResult();
                result.setStatus(AdstirVideoRewardResult.Status.SKIPPED);
                onFinished(result);
                onClose();
            } else if (finishState.equals(com.unity3d.ads.UnityAds.FinishState.ERROR)) {
                onStartFailed(spot_no);
            }
        }

        @Override
        public void onUnityAdsError(com.unity3d.ads.UnityAds.UnityAdsError unityAdsError, String s) {
            // Any SDK error marks the last fetched spot as failed.
            onFailed(spot_no);
        }
    }

    @Override
    protected String[] getAllowedTypes() {
        return allowedTypes;
    }

    @Override
    protected String getRewardedVideoCallbackUrl() {
        return REWARDED_VIDEO_CALLBACK_URL;
    }

    @Override
    protected String getSdkKey() {
        // Zone id for the spot number stored by the last fetch.
        return zoneIds.get(spot_no);
    }

}
