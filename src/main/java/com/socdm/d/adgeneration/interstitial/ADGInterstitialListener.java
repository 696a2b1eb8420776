/*
 * Listener type for interstitial ads that adds a required close callback.
 */
package com.socdm.d.adgeneration.interstitial;

import com.socdm.d.adgeneration.ADGListener;

public abstract class ADGInterstitialListener extends ADGListener {
    public abstract void onCloseInterstitial();
}
