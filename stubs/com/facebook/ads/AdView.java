/* Stand-in for the Audience Network SDK (not to be had here): only what ADG's AudienceNetwork adapters call. */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/** A banner: loadAd loads at once and shows a placeholder (the placement id on a solid blue); a tap clicks it. */
public class AdView extends TextView implements Ad {
    private final String placementId;
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.placementId = placementId;
        setOnClickListener(v -> listener.onAdClicked(this));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Placement.load(this, placementId, listener, () -> {
            setBackgroundColor(Color.rgb(59, 89, 152));
            setTextColor(Color.WHITE);
            setText("Audience Network ad " + placementId);
            listener.onAdLoaded(this);
        });
    }

    public void destroy() {
    }
}
