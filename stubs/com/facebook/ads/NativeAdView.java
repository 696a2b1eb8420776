/* Stand-in for the Audience Network SDK (not to be had here): only what ADG's AudienceNetwork adapters call. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/** Renders a native ad in a template of a height: its title on the attributes' colours. */
public class NativeAdView {
    public enum Type {
        HEIGHT_100(100), HEIGHT_120(120), HEIGHT_300(300), HEIGHT_400(400);

        final int height;

        Type(int height) {
            this.height = height;
        }
    }

    public NativeAdView() {
    }

    public View render(Context context, NativeAd ad, Type type, NativeAdViewAttributes attributes) {
        TextView view = new TextView(context);
        view.setText(ad.title());
        view.setBackgroundColor(attributes == null ? 0xFFFFFFFF : attributes.backgroundColor);
        view.setTextColor(attributes == null ? 0xFF000000 : attributes.titleTextColor);
        view.setMinimumHeight((int) (type.height * context.getResources().getDisplayMetrics().density));
        return view;
    }
}
