/* Stand-in for the AppLovin SDK (not to be had here): only what com.jalreza's AppLovin adapter calls. */
package com.applovin.adview;

import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

public interface AppLovinInterstitialAdDialog {
    boolean isAdReadyToDisplay();

    boolean isShowing();

    void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener);

    void setAdDisplayListener(AppLovinAdDisplayListener listener);

    void setAdClickListener(AppLovinAdClickListener listener);

    void show(String placement);
}
