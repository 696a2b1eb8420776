/*
 * Callbacks that BaseAdView posts to its handler once an ad load succeeds or fails.
 */
package com.jalreza.ad;

public interface AdListener
{
    void onReceived(BaseAdView adView);

    void onFailed(BaseAdView adView);

    void onError(BaseAdView adView, AdErrorCode adErrorCode);
}
