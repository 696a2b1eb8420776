/*
 * Custom event that lets AdMob mediation serve these interstitials: requestInterstitialAd parses
 * the server parameter, initialises the video ads, builds an AdstirInterstitial and starts a load,
 * and the interstitial and click callbacks are translated into calls on the AdMob
 * CustomEventInterstitialListener. Lifecycle calls from AdMob are forwarded to the interstitial
 * once it exists. requestInterstitialAd must run first; before it the other methods do nothing.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.jalreza.common.Log;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

/**
 * AdMob mediation adapter for interstitial ads.
 *
 */
public class AdstirInterstitialMediationAdapter implements
    AdstirInterstitialClickListener,
    AdstirInterstitialListener, CustomEventInterstitial {

    private CustomEventInterstitialListener gadListener = null;
    private Activity activity = null;
    private AdstirInterstitial interstitial = null;

    /* CustomEventInterstitial implementations */
    @Override
    public void requestInterstitialAd(Context context,
        CustomEventInterstitialListener listener, String serverParamString,
        MediationAdRequest gadRequest, Bundle customEventExtras) {
        // Stored before any check so every failure below can be reported to AdMob.
        gadListener = listener;
        // A one-element array because AdstirVideoAds.init takes the spot numbers as varargs.
        int[] spotNoArray = new int[1];
        String[] paramStrings ;
        String mediaId;
        String spotNoString;

        try {
            // The interstitial needs an Activity; any other Context is reported as an internal
            // error.
            activity = (Activity) context;
        } catch (ClassCastException e) {
            Log.e("ClassCastException android.content.Context to android.app.Activity");
            gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        if (serverParamString == null) {
            Log.e("Invalid AdMob Mediation parameter. Parameter is null.");
            gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // Expected form is "mediaId,spotNo": "m1,3" gives media id "m1" and spot 3, while "m1",
        // "m1,3,4" and "m1," all fail the length check, the last because split drops the trailing
        // empty string.
        paramStrings = serverParamString.split(",");

        if (paramStrings.length != 2) {
            Log.e("Invalid AdMob Mediation Parameter. Parameter is wrong.");
            gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        mediaId = paramStrings[0];
        spotNoString = paramStrings[1];

        try {
            // No trimming is done, so "m1, 3" fails here with NumberFormatException.
            spotNoArray[0] = Integer.parseInt(spotNoString);
        } catch (NumberFormatException e) {
            Log.e("Invalid AdMob Mediation Parameter.");
            gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // Init runs before the interstitial is created, with the same media id and spot.
        AdstirVideoAds.init(activity, mediaId, spotNoArray);
        interstitial = new AdstirInterstitial(activity, mediaId, spotNoArray[0]);
        // Listeners are set before load() so that callbacks raised by the load reach this adapter.
        interstitial.setAdstirInterstitialListener(this);
        interstitial.setAdstirInterstitialClickListener(this);

        //Pass the location for Mediation Ads.
        Location location = gadRequest.getLocation();
        if (location != null) {
            interstitial.setLocation(location);
        }

        interstitial.load();
    }

    @Override
    public void showInterstitial() {
        if (interstitial != null) {
            // When the interstitial cannot show yet, nothing happens and AdMob gets no callback
            // for this call.
            if (interstitial.canShow()) {
                interstitial.show();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (interstitial != null) {
            interstitial.destroy();
        }
    }

    @Override
    public void onPause() {
        if (interstitial != null) {
            interstitial.pause();
        }
    }

    @Override
    public void onResume() {
        if (interstitial != null) {
            interstitial.resume();
        }
    }


    /* AdstirInterstitialListener implementations */
    @Override
    public void onLoad(int spotNo) {
        if (gadListener != null) {
            gadListener.onAdLoaded();
        }
    }

    @Override
    public void onFailed(int spotNo) {
        if (gadListener != null) {
            // Every load failure is reported as no fill.
            gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    @Override
    public void onStart(int spotNo) {
        if (gadListener != null) {
            gadListener.onAdOpened();
        }
    }

    @Override
    public void onStartFailed(int spotNo) {
        if (gadListener != null) {
            // A failed start is reported to AdMob as a close.
            gadListener.onAdClosed();
        }
    }

    @Override
    public void onFinished(int spotNo) {

    }

    @Override
    public void onClose(int spotNo) {
        if (gadListener != null) {
            gadListener.onAdClosed();
        }
    }

    /* AdstirInterstitialClickListener implementations */
    @Override
    public void onClick(int spotNo) {
        if (gadListener != null) {
            // A click is reported both as a click and as leaving the app.
            gadListener.onAdClicked();
            gadListener.onAdLeftApplication();
        }
    }

}
