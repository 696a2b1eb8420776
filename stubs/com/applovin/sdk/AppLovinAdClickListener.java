/* Stand-in for the AppLovin SDK (not to be had here): only what com.jalreza's AppLovin adapter calls. */
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
