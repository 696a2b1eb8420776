/* Stand-in for the AppLovin SDK (not to be had here): only what com.jalreza's AppLovin adapter calls. */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);
    void adHidden(AppLovinAd ad);
}
