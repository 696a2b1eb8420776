/*
 * Callback for a click on an interstitial, reporting its spot number.
 */
package com.jalreza.interstitial;

public interface AdstirInterstitialClickListener {
    void onClick(int spotNo);
}
