/* Stand-in for the Audience Network SDK (not to be had here): only what ADG's AudienceNetwork adapters call. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/** The manager's ads side by side in a row that scrolls, each rendered in a template or by the app's provider. */
public class NativeAdScrollView extends HorizontalScrollView {
    public interface AdViewProvider {
        View createView(NativeAd ad, int position);

        void destroyView(NativeAd ad, View view);
    }

    public NativeAdScrollView(Context context, NativeAdsManager manager, NativeAdView.Type type) {
        super(context);
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < manager.getUniqueNativeAdCount(); i++) {
            row.addView(new NativeAdView().render(context, manager.nextNativeAd(), type, null));
        }
        addView(row);
    }

    public NativeAdScrollView(Context context, NativeAdsManager manager, AdViewProvider provider) {
        super(context);
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < manager.getUniqueNativeAdCount(); i++) {
            View view = provider.createView(manager.nextNativeAd(), i);
            if (view != null) {
                row.addView(view);
            }
        }
        addView(row);
    }
}
