/* Stand-in for the Audience Network SDK (not to be had here): only what ADG's AudienceNetwork adapters call. */
package com.facebook.ads;

public interface AdListener {
    void onAdLoaded(Ad ad);

    void onError(Ad ad, AdError error);

    void onAdClicked(Ad ad);
}
