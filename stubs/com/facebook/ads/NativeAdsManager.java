/* Stand-in for the Audience Network SDK (not to be had here): only what ADG's AudienceNetwork adapters call. */
package com.facebook.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** Several native ads of a placement: loadAds loads the number asked for at once; nextNativeAd goes round them. */
public class NativeAdsManager {
    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError error);
    }

    private final String placementId;
    private final int count;
    private final List<NativeAd> ads = new ArrayList<>();
    private Listener listener;
    private int next;

    public NativeAdsManager(Context context, String placementId, int count) {
        this.placementId = placementId;
        this.count = count;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds(EnumSet<NativeAd.MediaCacheFlag> cache) {
        final boolean valid = placementId != null && !placementId.isEmpty() && count > 0;
        Placement.handler.post(() -> {
            if (!valid) {
                listener.onAdError(new AdError(1002, "invalid placement id or count"));
                return;
            }
            ads.clear();
            for (int i = 0; i < count; i++) {
                ads.add(NativeAd.loaded(placementId + " #" + (i + 1)));
            }
            listener.onAdsLoaded();
        });
    }

    public int getUniqueNativeAdCount() {
        return ads.size();
    }

    public NativeAd nextNativeAd() {
        return ads.isEmpty() ? null : ads.get(next++ % ads.size());
    }
}
