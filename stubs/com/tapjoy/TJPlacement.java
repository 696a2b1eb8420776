/* Stand-in for the Tapjoy SDK (not to be had here): only what com.jalreza's TapJoy adapter calls. */
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

/** requestContent loads at once; showContent plays the content through at once on the main thread. */
public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private volatile boolean contentReady;
    private String mediationName;
    private String adapterVersion;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    /**
     * Gives the same flag as isContentReady in this stub, whereas Tapjoy tells content that is
     * available (after onRequestSuccess) apart from content that is ready to show (after
     * onContentReady).
     */
    public boolean isContentAvailable() {
        return contentReady;
    }

    public void setMediationName(String mediationName) {
        this.mediationName = mediationName;
    }

    public void setAdapterVersion(String adapterVersion) {
        this.adapterVersion = adapterVersion;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void requestContent() {
        contentReady = Tapjoy.isConnected();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!contentReady) {
                listener.onRequestFailure(this, new TJError());
                return;
            }
            listener.onRequestSuccess(this);
            listener.onContentReady(this);
        });
    }

    public void showContent() {
        if (!contentReady) {
            return;
        }
        contentReady = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onContentShow(this);
            if (videoListener != null) {
                videoListener.onVideoStart(this);
                videoListener.onVideoComplete(this);
            }
            listener.onContentDismiss(this);
        });
    }
}
