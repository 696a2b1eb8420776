/*
 * Keeps one static listener and one fixed forwarder: MaioAds calls the forwarder, and the
 * forwarder passes each event on to whatever listener is set when that event arrives. Call
 * setListener before init or show.
 */
package com.socdm.d.adgeneration.extra;

import android.app.Activity;

import jp.obvanex.sdk.android.FailNotificationReason;
import jp.obvanex.sdk.android.MaioAds;
import jp.obvanex.sdk.android.MaioAdsListener;

/**
 * The bridge that MaioMediation reaches by name: static calls on jp.obvanex's MaioAds, whose events go to the
 * bridge's listener. MaioAds has one listener for the app, so the bridge's becomes it on init and on show.
 */
public final class Maio {
    /**
     * Every event goes to this listener. It is read as each event arrives, so replacing it
     * redirects later events. The forwarder calls it without a null check.
     */
    private static MaioListener listener;
    /**
     * The same forwarder instance is given to MaioAds on both init and show.
     */
    private static final MaioAdsListener events = new MaioAdsListener() {
        @Override
        public void onInitialized() {
            listener.onInitialized();
        }

        @Override
        public void onChangedCanShow(String zoneId, boolean newValue) {
            listener.onChangedCanShow(zoneId, newValue);
        }

        @Override
        public void onOpenAd(String zoneId) {
            listener.onOpenAd(zoneId);
        }

        @Override
        public void onStartedAd(String zoneId) {
            listener.onStartedAd(zoneId);
        }

        @Override
        public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId) {
            listener.onFinishedAd(playtime, skipped, duration, zoneId);
        }

        @Override
        public void onClickedAd(String zoneId) {
            listener.onClickedAd(zoneId);
        }

        @Override
        public void onClosedAd(String zoneId) {
            listener.onClosedAd(zoneId);
        }

        @Override
        public void onFailed(FailNotificationReason reason, String zoneId) {
            listener.onFailed(reason, zoneId);
        }
    };

    private Maio() {
    }

    public static Boolean canshow(String zoneId) {
        return MaioAds.canShow(zoneId);
    }

    public static void setTestMode(boolean testMode) {
        MaioAds.setAdTestMode(testMode);
    }

    public static void setListener(MaioListener listener) {
        Maio.listener = listener;
    }

    public static void init(Activity activity, String appId) {
        MaioAds.init(activity, appId, events);
    }

    public static void show(String zoneId) {
        // Registers the forwarder again before each show, since MaioAds keeps one listener for the
        // app and another listener may have been set after init.
        MaioAds.setMaioAdsListener(events);
        MaioAds.show(zoneId);
    }
}
