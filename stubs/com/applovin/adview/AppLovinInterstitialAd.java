/* Stand-in for the AppLovin SDK (not to be had here): only what com.jalreza's AppLovin adapter calls. */
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

/** An interstitial loads its ad at once; show plays it through at once on the main thread: displayed, video, hidden. */
public class AppLovinInterstitialAd {

    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new Dialog();
    }

    private static class Dialog implements AppLovinInterstitialAdDialog {
        /**
         * The dialog starts holding an ad and gets no new one once shown, unlike the real SDK,
         * which must load one first.
         */
        private volatile AppLovinAd ad = new AppLovinAd();
        private volatile boolean showing;
        private AppLovinAdVideoPlaybackListener playbackListener;
        private AppLovinAdDisplayListener displayListener;
        private AppLovinAdClickListener clickListener;

        public boolean isAdReadyToDisplay() {
            return ad != null;
        }

        public boolean isShowing() {
            return showing;
        }

        public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
            playbackListener = listener;
        }

        public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
            displayListener = listener;
        }

        public void setAdClickListener(AppLovinAdClickListener listener) {
            clickListener = listener;
        }

        public void show(String placement) {
            final AppLovinAd shown = ad;
            if (shown == null || showing) {
                return;
            }
            ad = null;
            showing = true;
            // Nothing is drawn and no click is reported here; the real SDK shows the ad full
            // screen.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (displayListener != null) displayListener.adDisplayed(shown);
                if (playbackListener != null) {
                    playbackListener.videoPlaybackBegan(shown);
                    playbackListener.videoPlaybackEnded(shown, 100, true);
                }
                showing = false;
                if (displayListener != null) displayListener.adHidden(shown);
            });
        }
    }
}
