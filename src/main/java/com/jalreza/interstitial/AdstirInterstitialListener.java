package com.jalreza.interstitial;

/**
 * Per-spot interstitial lifecycle callbacks; each carries the spot number so one listener can
 * serve several spots.
 */
public interface AdstirInterstitialListener {

    /**
     * Called when the ad has been fetched.
     *
     * @param spotNo spot number.
     */
    void onLoad(int spotNo);

    /**
     * Called when the interstitial ad fetch is failed.
     *
     * @param spotNo spot number.
     */
    void onFailed(int spotNo);

    /**
     * Called when the interstitial ad is started.
     *
     * @param spotNo spot number.
     */
    void onStart(int spotNo);

    /**
     * Called when the interstitial ad can not be shown.
     *
     * @param spotNo spot number.
     */
    void onStartFailed(int spotNo);

    /**
     * Called when the interstitial ad is finished.
     *
     * @param spotNo spot number.
     */
    void onFinished(int spotNo);

    /**
     * Called when the interstitial ad is closed.
     *
     * @param spotNo spot number.
     */
    void onClose(int spotNo);

}
