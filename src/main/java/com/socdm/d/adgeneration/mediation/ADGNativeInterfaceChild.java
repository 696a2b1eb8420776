package com.socdm.d.adgeneration.mediation;

import android.content.Context;
import android.view.ViewGroup;

import com.socdm.d.adgeneration.utils.LogUtils;

/**
 * A child adapter: one ad network that the ADG core runs when the ad server's reply names it. The core sets the
 * fields, then calls checkOSVersion and loadProcess (false: the core moves on to the next adapter), startProcess
 * to show, stopProcess when the ad view stops and finishProcess when it is done with the adapter. The fields are
 * public because the core, which sets them, is in another package.
 */
public abstract class ADGNativeInterfaceChild {
    public Context context;
    /** The core's event sink. */
    public ADGNativeInterfaceChildListener listener;
    /** The ad network's id for the slot (its placement, spot or app key). */
    public String adId;
    /** The adapter's settings from the ad server, as JSON text. */
    public String param;
    /** The view that the ad goes into. */
    public ViewGroup container;
    /** The slot's size in pixels. */
    public Integer width;
    public Integer height;
    public Boolean enableTestMode = false;
    public boolean trackImpressions;
    public boolean interstitial;
    public boolean isNativeAd;
    public boolean isRewardAd;

    public boolean checkOSVersion() {
        return true;
    }

    public abstract boolean loadProcess();

    public abstract void startProcess();

    public abstract void stopProcess();

    public abstract void finishProcess();

    /** Logs the error; the adapter tells the listener itself where it must. */
    public void errorProcess(Exception e) {
        LogUtils.w(getClass().getSimpleName() + ": " + e);
    }
}
