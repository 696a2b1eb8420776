package com.jalreza.interstitial;

/**
 * HTML interstitial callbacks; onShow and onClose are driven by broadcasts from the ad activity.
 */
public interface AdstirInterstitialHtmlAdListener {

    /**
     * Called when the ad has been fetched.
     */
    void onFetched();

    /**
     * Called when the interstitial ad fetch is failed.
     */
    void onFetchedFailed();

    /**
     * Called when the interstitial ad is started.
     */
    void onShow();

    /**
     * Called when the interstitial ad can not be shown.
     */
    void onShowFailed();

    /**
     * Called when the interstitial ad is closed.
     */
    void onClose();

    /**
     * Called when a link in the ad is clicked.
     */
    void onClicked();


}
