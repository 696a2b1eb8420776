/* Stand-in for the Amazon Mobile Ads SDK (not to be had here): only what ADG's AmazonMediation calls. */
package com.amazon.device.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * A banner: loadAd loads at once, for an app key that is set, and shows a placeholder (the app key on a solid
 * orange); a tap expands it and a second tap collapses it.
 */
public class AdLayout extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean expanded;

    public AdLayout(Context context) {
        this(context, new AdSize(320, 50));
    }

    public AdLayout(Context context, AdSize size) {
        super(context);
        setMinimumWidth((int) (size.width * context.getResources().getDisplayMetrics().density));
        setMinimumHeight((int) (size.height * context.getResources().getDisplayMetrics().density));
        setOnClickListener(v -> {
            expanded = !expanded;
            if (expanded) {
                listener.onAdExpanded(this);
            } else {
                listener.onAdCollapsed(this);
            }
        });
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdTargetingOptions options) {
        final String appKey = AdRegistration.appKey;
        handler.post(() -> {
            if (appKey == null || appKey.isEmpty()) {
                listener.onAdFailedToLoad(this, "no app key");
                return;
            }
            setBackgroundColor(Color.rgb(255, 153, 0));
            setTextColor(Color.BLACK);
            setText("Amazon ad " + appKey + (AdRegistration.testing ? " (test)" : ""));
            listener.onAdLoaded(this);
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
