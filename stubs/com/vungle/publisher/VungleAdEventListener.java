/* Stand-in for the Vungle SDK (not to be had here): only what com.jalreza's Vungle adapter calls. */
package com.vungle.publisher;

public interface VungleAdEventListener {
    void onAdEnd(String placementId, boolean completedView, boolean ctaClicked);

    void onAdStart(String placementId);

    void onUnableToPlayAd(String placementId, String reason);

    void onAdAvailabilityUpdate(String placementId, boolean available);
}
