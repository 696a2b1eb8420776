/*
 * Adapts the Maio SDK to the mediation base class for interstitial and rewarded video spots. The
 * static init maps spot numbers to zone ids under one media id, then starts the SDK on the UI
 * thread with a single static listener. Each instance's fetch checks the manifest and free space,
 * and then load polls the SDK until the spot's zone can be shown. show records the showing
 * instance in lastInstance, and the static listener forwards SDK events to that instance.
 */
package com.jalreza.interstitial.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;

import com.jalreza.common.AndroidManifest;
import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialDistResponse;
import com.jalreza.interstitial.AdstirInterstitialParam;
import com.jalreza.interstitial.AdstirInterstitialSpot;
import com.jalreza.videoreward.AdstirVideoRewardResult;

import java.util.ArrayList;
import java.util.HashMap;

import jp.obvanex.sdk.android.FailNotificationReason;
import jp.obvanex.sdk.android.MaioAds;
import jp.obvanex.sdk.android.MaioAdsListener;

public class Maio extends AdapterBase {

    private final static String NAME = "Maio";
    /**
     * Format string with eight placeholders, handed out by getRewardedVideoCallbackUrl.
     */
    private final static String REWARDED_VIDEO_CALLBACK_URL = "https://vr.ad-stir.com/video/reward/callback/maio_sdk?spid=%d&nid=%d&user=%s&ifa=%s&rwd_id=%s&rwd_currency=%s&rwd_amount=%s&validation=%s";
    /**
     * Spot number to zone id; spots holds the reverse mapping, and init is the only code here that
     * fills either one.
     */
    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer, String> zoneIds = new HashMap();
    public static HashMap<String, Integer> spots = new HashMap();
    /**
     * The first media id read; init ignores spots that carry a different media id.
     */
    private static String mediaId;
    /**
     * The instance whose ad was shown last; every listener event goes to it, and events that
     * arrive before any show are dropped.
     */
    private static Maio lastInstance;
    private static String[] allowedTypes = {"instl", "vrm"};
    private int spot_no;
    private AdstirInterstitialDistResponse dist;
    /**
     * A single listener shared by all instances, built once when the class loads.
     */
    private static MaioAdsListener listener;
    private final static int NO_INITIALIZATION = 0;
    private final static int INIT_EXEC = 1;
    private final static int INIT_ALREADY = 2;
    private static int initStatus = NO_INITIALIZATION;

    static {
        // The callbacks ignore the zone id and act on lastInstance, whichever zone the event
        // concerns.
        listener = new MaioAdsListener() {

            @Override
            public void onInitialized() {}

            @Override
            public void onChangedCanShow(String zoneId, boolean newValue) {
            }

            @Override
            public void onOpenAd(String zoneId) {}

            @Override
            public void onStartedAd(String zoneId) {
                if (lastInstance != null) {
                    lastInstance.onStart();
                }
            }

            // Both paths report onFinished with a fresh result. An unskipped video also starts the
            // reward callback thread and reports onReward, while a skipped one reports
            // onRewardCanceled.
            @Override
            public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId) {
                if (!skipped) {
                    if (lastInstance != null) {
                        AdstirVideoRewardResult result = new AdstirVideoRewardResult();
                        lastInstance.onFinished(result);
                        // リワード通知
                        lastInstance.getRewardCallbackThread().start();
                        lastInstance.onReward();
                    }
                } else {
                    if (lastInstance != null) {
                        AdstirVideoRewardResult result = new AdstirVideoRewardResult();
                        lastInstance.onFinished(result);
                        lastInstance.onRewardCanceled();
                    }
                }
            }

            @Override
            public void onClosedAd(String zoneId) {
                if (lastInstance != null) {
                    lastInstance.onClose();
                }
            }

            @Override
            public void onClickedAd(String zoneId) {
                if (lastInstance != null) {
                    lastInstance.onClicked();
                }
            }

            // A failure is reported for the spot that lastInstance fetched most recently.
            @Override
            public void onFailed(FailNotificationReason reason, String zoneId) {
                if (lastInstance != null) {
                    lastInstance.onFailed(lastInstance.spot_no);
                }
            }

        };
    }

    public Maio() {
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
     * Stores the spot and fails at once if the SDK's fullscreen activity is missing from the
     * manifest; otherwise it checks free space in the background and then runs load on the main
     * thread.
     */
    public void fetch(final int spot_no) {
        this.spot_no = spot_no;
        if (!AndroidManifest.hasActivities(activity.getApplicationContext(),
                "jp.obvanex.sdk.android.AdFullscreenActivity")) {
            Log.e("There has no definition of the Maio's activity in AndroidManifest.xml. Please check the manual.");
            onFailed(spot_no);
        } else {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return hasFreeSpace();
                }

                @Override
                protected void onPostExecute(Boolean isFreeSpace) {
                    super.onPostExecute(isFreeSpace);

                    if (!isFreeSpace) {
                        onFailed(Maio.this.spot_no);
                    } else {
                        Maio.this.load(activity);
                    }
                }
            }.execute();
        }
    }

    /**
     * Every call that finds a usable config reaches MaioAds.init; the status is set here but never
     * checked.
     */
    public static void init(final Activity activity, final ArrayList<AdstirInterstitialConfig> interstitialConfigs) {
        // Maio使わなかったらなんもしない
        if (getAvailableConfigs(interstitialConfigs, NAME, allowedTypes).size() == 0) {
            Log.d("Skipping initialization of " + NAME);
            return;
        }
        try {
            synchronized (zoneIds) {
                for (AdstirInterstitialConfig config : interstitialConfigs) {
                    if (config.getClassName().equals(NAME)) {
                        for (AdstirInterstitialSpot spot : config.getSpots()) {
                            int spot_id = spot.getSpot();
                            AdstirInterstitialParam param = spot.getParam();
                            // Only one media id is kept. Example: spots 1 (media m1), 2 (m2) and 3
                            // (m1) register zones for spots 1 and 3; spot 2 is skipped and later
                            // fails in load because it has no zone id.
                            if (mediaId == null || mediaId.equals(param.getParameter("MediaID"))) {
                                mediaId = param.getParameter("MediaID");
                                zoneIds.put(spot_id, param.getParameter("ZoneID"));
                                // If two spots share a zone id, spots ends up pointing at the
                                // later one.
                                spots.put(param.getParameter("ZoneID"), spot_id);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        // The SDK is started on the UI thread even if reading the configs threw, using whatever
        // mediaId was set by then.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MaioAds.init(activity, mediaId, listener);
            }
        });
        Log.d("Initialization of " + NAME + " is successful");
        Maio.setInitExec();
    }

    /**
     * A spot with no zone id fails at once. Otherwise a thread checks canShow up to 15 times, one
     * second apart, and posts onLoad to the UI thread, or onFailed after about 15 seconds.
     */
    private void load(final Activity activity) {
        final String zoneId = zoneIds.get(spot_no);
        if (zoneId == null) {
            onFailed(spot_no);
        } else {
            Thread mThread = new Thread(new Runnable() {

                public void run() {
                    for (int i = 0; i < 15; i++) {
                        if (MaioAds.canShow(zoneId)) {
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
        }
    }


    /**
     * canShow is checked again at show time, so an ad that loaded but can no longer be shown
     * reports onStartFailed and returns false.
     */
    public boolean show(int spotId) {
        boolean result = true;
        String zoneId = zoneIds.get(spotId);
        if (zoneId == null || !MaioAds.canShow(zoneId)) {
            onStartFailed(spotId);
            result = false;
        } else {
            // lastInstance is set before the show so the shared listener sends this ad's events to
            // this instance; the listener is registered again on every show.
            lastInstance = this;
            MaioAds.setMaioAdsListener(listener);
            MaioAds.show(zoneId);
        }

        return result;
    }

    /**
     * The lifecycle hooks do nothing for this adapter.
     */
    public void destroy() {

    }

    public void pause() {

    }

    public void resume(Activity resumed) {

    }

    @Override
    protected String[] getAllowedTypes() {
        return allowedTypes;
    }

    @Override
    protected String getRewardedVideoCallbackUrl() {
        return REWARDED_VIDEO_CALLBACK_URL;
    }

    /**
     * Returns the zone id of the spot last fetched.
     */
    @Override
    protected String getSdkKey() {
        return zoneIds.get(spot_no);
    }
}
