/* Stand-in for the AppVador SDK (not to be had here): only what ADG's AppVador adapters call. */
package com.appvador.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A video ad of a placement: load loads at once (a placement id that is empty fails); showAd plays it in the
 * group (a placeholder: the placement id on a solid blue, which a tap clicks) and showInterstitial plays it
 * through full screen at once, then closes it.
 */
public class AdManager {
    public enum PreloadType { NONE, ALL }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String placementId;
    private AdListener listener;
    private int backgroundColor = Color.BLACK;
    private boolean ready;

    public AdManager(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setPreloadType(PreloadType type) {
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(() -> {
            if (placementId == null || placementId.isEmpty()) {
                listener.onFailedToPlayAd(ErrorCode.INVALID_PLACEMENT_ID);
                return;
            }
            ready = true;
            listener.onReadyToPlayAd();
        });
    }

    public void showAd(ViewGroup group) {
        if (!ready) {
            return;
        }
        group.setBackgroundColor(backgroundColor);
        TextView ad = new TextView(context);
        ad.setBackgroundColor(Color.rgb(0, 102, 204));
        ad.setTextColor(Color.WHITE);
        ad.setText("AppVador video " + placementId);
        ad.setOnClickListener(v -> listener.onClickAd());
        group.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        handler.post(() -> listener.onPlayingAd());
    }

    public void showInterstitial(Activity activity) {
        if (!ready) {
            return;
        }
        ready = false;
        handler.post(() -> {
            listener.onPlayingAd();
            listener.onCompletionAd();
            listener.onCloseAd();
        });
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
