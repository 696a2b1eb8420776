/*
 * Adapts an AdstirNativeAdResponse to the Google Mobile Ads app-install native format by copying
 * its title, description, call to action and rating into the headline, body, call-to-action and
 * star-rating fields. Impressions and clicks that the SDK records are forwarded to the response,
 * so its own tracking runs.
 */
package com.jalreza.nativead;

import android.view.View;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.mediation.NativeAppInstallAdMapper;

public class AdstirNativeAppInstallAdMapper extends NativeAppInstallAdMapper {
    private AdstirNativeAdResponse adstirNativeAdResponse = null;
    private NativeAdOptions nativeAdOptions = null;
    public AdstirNativeAppInstallAdMapper(AdstirNativeAdResponse adstirNativeAdResponse, NativeAdOptions nativeAdOptions) {
        super();
        this.adstirNativeAdResponse = adstirNativeAdResponse;
        this.nativeAdOptions = nativeAdOptions;

        setHeadline(adstirNativeAdResponse.getTitle());
        setBody(adstirNativeAdResponse.getDescription());
        setCallToAction(adstirNativeAdResponse.getCta());
        setStarRating(adstirNativeAdResponse.getRating());
        // With both overrides false, the SDK detects clicks and impressions itself and reports
        // them through recordImpression and handleClick below.
        setOverrideClickHandling(false);
        setOverrideImpressionRecording(false);
    }

    @Override
    public void recordImpression() {
        adstirNativeAdResponse.impression();
    }

    @Override
    public void handleClick(View view) {
        adstirNativeAdResponse.click();
    }
}
