/* Stand-in for the Mobvista SDK (not to be had here): only what com.jalreza's Mobvista adapter calls. */
package com.mobvista.msdk.out;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** load loads the unit's video at once once the SDK is initialised; show plays it through at once, watched whole. */
public class MVRewardVideoHandler {
    private final String unitId;
    private RewardVideoListener listener;
    private volatile boolean ready;

    public MVRewardVideoHandler(Activity activity, String unitId) {
        this.unitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        ready = MobVistaSDKFactory.getMobVistaSDK().isInitialized() && unitId != null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (ready) listener.onVideoLoadSuccess(unitId);
            else listener.onVideoLoadFail("the SDK is not initialized");
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(final String unitId) {
        final boolean ok = ready && this.unitId.equals(unitId);
        ready = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (!ok) {
                listener.onShowFail("no video is loaded for " + unitId);
                return;
            }
            listener.onAdShow();
            listener.onAdClose(true, "reward", 1);
        });
    }
}
