/* Stand-in for the Amazon Mobile Ads SDK (not to be had here): only what ADG's AmazonMediation calls. */
package com.amazon.device.ads;

public interface AdListener {
    void onAdLoaded(AdLayout ad);

    void onAdFailedToLoad(AdLayout ad, String error);

    void onAdExpanded(AdLayout ad);

    void onAdCollapsed(AdLayout ad);
}
