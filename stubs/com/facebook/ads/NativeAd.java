/* Stand-in for the Audience Network SDK (not to be had here): only what ADG's AudienceNetwork adapters call. */
package com.facebook.ads;

import android.content.Context;

/** A native ad: loadAd loads at once; its title is a placeholder that names its placement. */
public class NativeAd implements Ad {
    public enum MediaCacheFlag { ICON, IMAGE }

    private final String placementId;
    private AdListener listener;
    private boolean loaded;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Placement.load(this, placementId, listener, () -> {
            loaded = true;
            listener.onAdLoaded(this);
        });
    }

    /** The ad's title once loaded. */
    String title() {
        return loaded ? "Audience Network native ad " + placementId : null;
    }

    public void unregisterView() {
    }

    public void destroy() {
        loaded = false;
    }

    /** A loaded ad of the manager. */
    static NativeAd loaded(String placementId) {
        NativeAd ad = new NativeAd(null, placementId);
        ad.loaded = true;
        return ad;
    }
}
