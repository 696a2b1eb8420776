/*
 * Adapts the AppLovin SDK to the mediation base class for interstitial ("instl") and rewarded
 * video ("vrm") spots. The static init copies every configured AppLovin spot into a shared
 * placement map and a single SDK key, then marks initialization as started. Per instance, fetch
 * checks the manifest, the placement and free space, and then load creates the SDK ad on the UI
 * thread and reports onLoad or onFailed. show displays the ad with the listener fields below,
 * which forward display, click and playback events to the base class.
 */
package com.jalreza.interstitial.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.jalreza.common.AndroidManifest;
import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialParam;
import com.jalreza.interstitial.AdstirInterstitialSpot;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppLovin extends AdapterBase {
    private final static String NAME = "AppLovin";
    /**
     * Format string with eight placeholders, handed out by getRewardedVideoCallbackUrl.
     */
    private final static String REWARDED_VIDEO_CALLBACK_URL = "https://vr.ad-stir.com/video/reward/callback/applovin_sdk?spid=%d&nid=%d&user=%s&ifa=%s&rwd_id=%s&rwd_currency=%s&rwd_amount=%s&validation=%s";
    /**
     * Shared by all instances; init overwrites it once for each configured spot, so the key of the
     * last spot read is the one load uses.
     */
    @SuppressLint("UseSparseArrays")
    public static String sdkKey;
    /**
     * Spot number to placement name, filled by init while holding this map's lock, and read by
     * fetch, show and getSdkKey.
     */
    public static HashMap<Integer, String> placements = new HashMap();
    /**
     * Spot types this adapter serves; init replaces it with an empty array below KitKat.
     */
    private static String[] allowedTypes = {"instl", "vrm"};
    private int spot_no;
    private AppLovinInterstitialAdDialog intlAd;
    private AppLovinIncentivizedInterstitial rewardedAd;
    private final static int NO_INITIALIZATION = 0;
    private final static int INIT_EXEC = 1;
    private final static int INIT_ALREADY = 2;
    /**
     * Static initialization state: init moves it to INIT_EXEC, and INIT_ALREADY is set only
     * through setInitAlready.
     */
    private static int initStatus = NO_INITIALIZATION;
    private AdstirVideoRewardResult result;

    public AppLovin() {
        super();
    }

    public static int getInitStatus() {
        return initStatus;
    }

    public static void setInitExec() {
        initStatus = INIT_EXEC;
    }

    public static void setInitAlready() {
        initStatus = INIT_ALREADY;
    }

    /**
     * Stores the spot, then fails at once if the manifest lacks either AppLovin activity or the
     * spot has no placement; otherwise it checks free space in the background and, back on the
     * main thread, either fails or starts load.
     */
    public void fetch(final int spot_no) {
        this.spot_no = spot_no;
        if(!AndroidManifest.hasActivities(activity.getApplicationContext(),
            "com.applovin.adview.AppLovinInterstitialActivity",
            "com.applovin.adview.AppLovinConfirmationActivity")) {
            Log.e("There has no definition of the AppLovin's activities in AndroidManifest.xml. Please check the manual.");
            onFailed(spot_no);
        } else if (placements.get(spot_no) == null) {
            onFailed(spot_no);
        } else {
            // hasFreeSpace runs off the main thread, while onPostExecute runs on it, so onFailed
            // and load are both called from the UI thread.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return hasFreeSpace();
                }

                @Override
                protected void onPostExecute(Boolean isFreeSpace) {
                    super.onPostExecute(isFreeSpace);

                    if (!isFreeSpace) {
                        onFailed(AppLovin.this.spot_no);
                    } else {
                        AppLovin.this.load(AppLovin.this.activity);
                    }
                }
            }.execute();
        }
    }

    /**
     * Static setup run with the whole config list; below KitKat, or with no usable AppLovin
     * config, it returns without touching the maps or the status.
     */
    public static void init(final Activity activity, final ArrayList<AdstirInterstitialConfig> interstitialConfigs) {
        // AppLovin使わなかったらなんもしない
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // An empty array makes getAllowedTypes report no types for this adapter.
            allowedTypes = new String[0];
            return;
        } else if (getAvailableConfigs(interstitialConfigs, NAME, allowedTypes).size() == 0) {
            Log.d("Skipping initialization of " + NAME);
            return;
        }
        try {
            // Placements are refreshed on every call, even when initialization has already run;
            // only the status change at the end is skipped then.
            synchronized (placements) {
                for (AdstirInterstitialConfig config : interstitialConfigs) {
                    if (config.getClassName().equals(NAME)) {
                        for (AdstirInterstitialSpot spot : config.getSpots()) {
                            int spot_id = spot.getSpot();
                            AdstirInterstitialParam param = spot.getParam();
                            // With several spots only the last spot's key survives. Example: spots
                            // 1 and 2 with keys k1 and k2 leave sdkKey as k2.
                            sdkKey = param.getParameter("sdkKey");
                            placements.put(spot_id, param.getParameter("placement"));
                        }
                    }
                }
            }
            if ((AppLovin.getInitStatus() == INIT_EXEC) || (AppLovin.getInitStatus() == INIT_ALREADY)) {
                Log.d("Skipping initialization of " + NAME);
                Log.d("initialization status is " + AppLovin.getInitStatus());
                return;
            }
        } catch (Exception e) {
            // An exception while reading the configs is only logged, and the method still goes on
            // to log success and set INIT_EXEC.
            Log.e(e);
        }
        Log.d("Initialization of " + NAME + " is successful");
        AppLovin.setInitExec();
    }

    /**
     * Creates the SDK ad on the UI thread for the spot stored by fetch; a missing shared SDK key
     * fails the spot at once.
     */
    private void load(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AppLovinSdkSettings sdkSettings = new AppLovinSdkSettings();
                sdkSettings.setVerboseLogging(true);

                if (AppLovin.sdkKey == null) {
                    onFailed(spot_no);
                } else {
                    final AppLovinSdk mAdLovinSdk = AppLovinSdk.getInstance(AppLovin.sdkKey, sdkSettings, activity.getApplicationContext());

                    if (AppLovin.this.getType().equals("instl")) {
                        AppLovin.this.intlAd = AppLovinInterstitialAd.create(mAdLovinSdk, activity);

                        // Interstitial readiness is polled: up to 15 checks one second apart, so a
                        // spot that never becomes ready fails after about 15 seconds. If the ad is
                        // ready on the fourth check, onLoad is posted after about three seconds of
                        // sleep.
                        Thread mThread = new Thread(new Runnable() {

                            public void run() {
                                for (int i=0; i < 15; i++) {
                                    if (intlAd.isAdReadyToDisplay()) {
                                        // The loop runs on its own thread, so the results are
                                        // posted back to the UI thread.
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                onLoad(spot_no);
                                            }
                                        });
                                        return;
                                    }
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        onFailed(spot_no);
                                    }
                                });
                            }

                        });
                        mThread.start();
                    } else if (getType().equals("vrm")) {
                        rewardedAd = AppLovinIncentivizedInterstitial.create(mAdLovinSdk);
                        rewardedAd.preload(new AppLovinAdLoadListener() {
                            @Override
                            public void adReceived(AppLovinAd appLovinAd) {
                                // onLoad needs three things: the rewarded ad is ready, the base
                                // class holds a distribution response, and sdkKey is set.
                                if (rewardedAd.isAdReadyToDisplay() && AppLovin.this.getDistResponse() != null) {
                                    if (sdkKey != null) {
                                        onLoad(spot_no);
                                    }
                                } else {
                                	onFailed(spot_no);
                                }
                            }
                            @Override
                            public void failedToReceiveAd(int errorCode) {
                                onFailed(spot_no);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Returns true once the ad has been handed to the SDK; otherwise it reports onStartFailed and
     * returns false, which is also what happens for any type other than vrm or instl.
     */
    public boolean show(final int spot) {
        boolean showResult;
        if (getType().equals("vrm")) {
            // The rewarded show is given all four listener fields, including the reward listener.
            if (rewardedAd != null && rewardedAd.isAdReadyToDisplay()) {
                final String placement = placements.get(spot);
                rewardedAd.show(activity, placement, applovinAdRewardListener, applovinAdVideoPlaybackListener, applovinAdDisplayListener, applovinAdClickListener);
                showResult = true;
            } else {
                onStartFailed(spot);
                showResult = false;
            }
        } else if (getType().equals("instl")) {
            // An interstitial already on screen is not shown again; the listeners are attached on
            // each show, before it displays with the spot's placement.
            if (intlAd != null && intlAd.isAdReadyToDisplay() && !intlAd.isShowing()) {
                intlAd.setAdVideoPlaybackListener(applovinAdVideoPlaybackListener);
                intlAd.setAdDisplayListener(applovinAdDisplayListener);
                intlAd.setAdClickListener(applovinAdClickListener);
                final String placement = placements.get(spot);
                intlAd.show(placement);
                showResult = true;
            } else {
                onStartFailed(spot);
                showResult = false;
            }
        } else {
            onStartFailed(spot);
            showResult = false;
        }
        return showResult;
    }

    /**
     * Every reward callback is empty, so the reward outcome comes from videoPlaybackEnded instead.
     */
    private AppLovinAdRewardListener applovinAdRewardListener = new AppLovinAdRewardListener() {
        @Override
        public void userDeclinedToViewAd(AppLovinAd appLovinAd) {

        }

        @Override
        public void validationRequestFailed(AppLovinAd appLovinAd, int i) {

        }

        @Override
        public void userOverQuota(AppLovinAd appLovinAd, Map map) {

        }

        @Override
        public void userRewardRejected(AppLovinAd appLovinAd, Map map) {

        }

        @Override
        public void userRewardVerified(AppLovinAd appLovinAd, Map map) {

        }
    };

    private AppLovinAdVideoPlaybackListener applovinAdVideoPlaybackListener = new AppLovinAdVideoPlaybackListener() {
        @Override
        public void videoPlaybackBegan(AppLovinAd appLovinAd) {
        }

        // Receives the percentage viewed and whether the video was fully watched. onFinished is
        // reported first; a full view then starts the reward callback thread and reports onReward,
        // and anything less reports onRewardCanceled.
        @Override
        public void videoPlaybackEnded(AppLovinAd appLovinAd, double v, boolean b) {
            AppLovin.this.onFinished(result);
            if (b) {
                getRewardCallbackThread().start();
                AppLovin.this.onReward();
            } else {
                onRewardCanceled();
            }
        }
    };

    /**
     * Maps display and hide to onStart and onClose for both ad types.
     */
    private AppLovinAdDisplayListener applovinAdDisplayListener = new AppLovinAdDisplayListener() {
        @Override
        public void adDisplayed(AppLovinAd ad) {
            AppLovin.this.onStart();
        }

        @Override
        public void adHidden(AppLovinAd ad) {
            AppLovin.this.onClose();
        }
    };

    private AppLovinAdClickListener applovinAdClickListener = new AppLovinAdClickListener() {
        @Override
        public void adClicked(AppLovinAd ad) {
            AppLovin.this.onClicked();
        }
    };


    /**
     * The lifecycle hooks do nothing for this adapter.
     */
    public void pause() {

    }

    public void resume(Activity resumed) {

    }

    public void destroy() {

    }

    /**
     * Returns the static array, so the KitKat check in init applies to every instance.
     */
    @Override
    protected String[] getAllowedTypes() {
        return allowedTypes;
    }

    @Override
    protected String getRewardedVideoCallbackUrl() {
        return REWARDED_VIDEO_CALLBACK_URL;
    }

    /**
     * Returns the placement of the spot last fetched, not the shared sdkKey.
     */
    @Override
    public String getSdkKey() {
        return placements.get(spot_no);
    }
}
