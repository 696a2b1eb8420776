/*
 * Adapts the Vungle publisher SDK to AdapterBase for vrm and instl spots. The static init fills a
 * shared spot-to-placement map and keeps one app id. It then starts the single shared SDK instance
 * once with every known placement. fetch asks the SDK to load a spot's placement and polls on a
 * worker thread until it is playable, and show plays it with this instance's event listener.
 * Listener events become click, reward, finish and close callbacks, mostly posted to the UI thread
 * through the activity.
 */
package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;
import android.os.Build;

import com.jalreza.common.AndroidManifest;
import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialParam;
import com.jalreza.interstitial.AdstirInterstitialSpot;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.HashMap;

public class Vungle extends AdapterBase {
    protected static final String NAME = "Vungle";
    /**
     * Maps a spot number to its Vungle placement id, shared by all instances and filled under a
     * lock in init.
     */
    public static HashMap<Integer, String> placementIds = new HashMap<>();
    /**
     * Set by the first accepted spot and kept across init calls; this is the app id passed to the
     * SDK.
     */
    private static String vungleAppId;
    private static final String REWARDED_VIDEO_CALLBACK_URL = "https://vr.mediation.example/video/reward/callback/vungle_sdk?spid=%d&nid=%d&user=%s&ifa=%s&rwd_id=%s&rwd_currency=%s&rwd_amount=%s&validation=%s";
    /**
     * Configs of type vrm or instl pass the filter; below KITKAT init empties this array, so
     * getAllowedTypes then returns none.
     */
    private static String[] allowedTypes = {"vrm", "instl"};
    /**
     * One SDK instance is shared by every adapter, so the listeners set in show replace those of
     * any other instance.
     */
    private static final VunglePub vunglePub = VunglePub.getInstance();
    private int spot_no;
    /**
     * 0 when not started or after a failure, 1 after setInitExec, 2 after setInitAlready; init
     * returns before calling the SDK for 1 or 2.
     */
    private static int initStatus = 0;
    private final VungleAdEventListener vungleListener = new VungleAdEventListener() {

        @Override
        public void onAdEnd(final String id, final boolean completedView, final boolean isCTAClicked) {
            // A clicked call to action counts as a reward below even if the view was not
            // completed; for example, clicked but not completed gives both onClicked and onReward.
            if (isCTAClicked) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        onClicked();
                    }
                });
            }
            // Only a view that was neither completed nor clicked cancels the reward.
            if (!isCTAClicked && !completedView) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        onRewardCanceled();
                    }
                });
            } else {
                // The reward callback thread starts on the SDK's calling thread, while onReward is
                // posted to the UI thread.
                getRewardCallbackThread().start();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        onReward();
                    }
                });
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The result gets no status set here, and close always follows finish in the
                    // same posted runnable.
                    onFinished(new AdstirVideoRewardResult());
                    onClose();
                }
            });
        }

        @Override
        public void onAdStart(final String id) {
            // Unlike onAdEnd, start and play failure are reported on the thread the SDK calls
            // from, not posted to the UI thread.
            onStart();
        }

        @Override
        public void onUnableToPlayAd(final String reference, String reason) {
            Log.d(reason);
            // Reports against the spot stored by the last fetch that passed the manifest check.
            onStartFailed(spot_no);
        }

        @Override
        public void onAdAvailabilityUpdate(String s, boolean b) {

        }
    };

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
     * Collects the placement ids of the configs and initializes the Vungle SDK once.
     */
    public static void init(Activity activity, final ArrayList<AdstirInterstitialConfig> allConfigs) {
        // Below KITKAT no ids are collected and the SDK is not initialized, so a later fetch finds
        // no placement and fails.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            allowedTypes = new String[]{};
        } else {
            // The loop below walks the filtered list, taking every spot whose class name is
            // Vungle.
            ArrayList<AdstirInterstitialConfig> configs = getAvailableConfigs(allConfigs, NAME, allowedTypes);
            if (configs.size() == 0) {
                Log.d("Skipping initialization of " + NAME);
            } else {
                try {
                    synchronized (placementIds) {
                        for (AdstirInterstitialConfig config : configs) {
                            if (config.getClassName().equals(NAME)) {
                                for (AdstirInterstitialSpot spot : config.getSpots()) {
                                    int spotNo = spot.getSpot();
                                    AdstirInterstitialParam param = spot.getParam();
                                    // Spots with a different app id than the first one are skipped
                                    if (vungleAppId != null && !vungleAppId.equals(param.getParameter("vungleAppId"))) {
                                    } else {
                                        vungleAppId = param.getParameter("vungleAppId");
                                        placementIds.put(spotNo, param.getParameter("referenceId"));
                                    }
                                }
                            }
                        }
                    }
                    if (getInitStatus() == 1 || getInitStatus() == 2) {
                        Log.d("Skipping initialization of " + NAME);
                        Log.d("initialization status is " + Vungle.getInitStatus());
                        return;
                    }
                    String[] placements = null;
                    try {
                        // Every placement in the shared map, including ones from earlier init
                        // calls, is registered with the SDK in one call.
                        placements = (new ArrayList<>(Vungle.placementIds.values())).toArray(new String[]{});
                    } catch (Exception e) {
                        Log.d("placements are incorrect");
                        return;
                    }
                    // A failure resets initStatus so that a later call can initialize again.
                    setInitExec();
                    // onSuccess only logs, so the status stays 1 rather than moving to 2.
                    vunglePub.init(activity, vungleAppId, placements, new VungleInitListener() {
                        @Override
                        public void onSuccess() {
                            Log.d("onSuccess");
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            Log.d("onFailure");
                            initStatus = 0;
                        }
                    });
                } catch (Exception e) {
                    Log.e(e);
                    initStatus = 0;
                }
                Log.d("Initialization of " + NAME + " is successful");
            }
        }
    }

    public void fetch(int spot_no) {
        // All three SDK activities must be declared in the manifest; otherwise the spot fails at
        // once and spot_no is left unchanged.
        if (!AndroidManifest.hasActivities(activity.getApplicationContext(),
                "com.vungle.publisher.VideoFullScreenAdActivity",
                "com.vungle.publisher.MraidFullScreenAdActivity",
                "com.vungle.publisher.FlexViewAdActivity")) {
            Log.e("There has no definition of the " + NAME + "'s activities in AndroidManifest.xml. Please check the manual.");
            onFailed(spot_no);
            return;
        } else {
            this.spot_no = spot_no;
            final String placement = placementIds.get(spot_no);
            if (placement == null) {
                onFailed(spot_no);
            } else {
                // loadAd only starts the request; the thread then polls isAdPlayable up to 10
                // times at 1000 ms, about 10 seconds before onFailed, with both outcomes posted to
                // the UI thread.
                vunglePub.loadAd(placement);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int i;
                        for (i = 0; i < 10; i++) {
                            if (vunglePub.isAdPlayable(placement)) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        onLoad(spot_no);
                                    }
                                });
                                return;
                            } else {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                onFailed(spot_no);
                            }
                        });
                    }
                }).start();
            }

        }
    }

    public boolean show(int spot_no) {
        final String placement = placementIds.get(spot_no);
        if (placement == null) {
            onStartFailed(spot_no);
            return false;
        } else {
            final AdConfig overrideConfig = new AdConfig();
            // Type vrm keeps the back button disabled at first, while any other type lets the user
            // leave at once.
            if (getType().equals("vrm")) {
                overrideConfig.setBackButtonImmediatelyEnabled(false);
            } else {
                overrideConfig.setBackButtonImmediatelyEnabled(true);
            }
            // Replaces all listeners on the shared SDK, so only this instance's callbacks fire for
            // this play.
            vunglePub.clearAndSetEventListeners(vungleListener);
            vunglePub.playAd(placement, overrideConfig);
            return true;
        }
    }

    public void pause() {
        vunglePub.onPause();
    }

    public void resume(Activity activity) {
        vunglePub.onResume();
    }

    public void destroy() {
        // Removes every event listener from the shared instance, including ones another adapter
        // may have set.
        vunglePub.clearEventListeners();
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
        // Placement of the spot stored by the last fetch that passed the manifest check.
        return placementIds.get(spot_no);
    }

}
