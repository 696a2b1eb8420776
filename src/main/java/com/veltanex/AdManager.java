package com.veltanex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.veltanex.Listener.VeltaNexAdAvailabilityListener;
import com.veltanex.Listener.VeltaNexAdListener;
import com.veltanex.Listener.VeltaNexAdRewardListener;
import com.veltanex.Model.Ad;
import com.veltanex.Model.AdType;
import com.veltanex.View.VeltaNexFullScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's entry point and state: the host's Activity and app id, the user's attributes, and whether
 * each zone has an ad to show, which it reports to the availability listener on each change. It hands
 * the app's foreground and background on to ZoneManager, and shows the zones' ads full screen.
 */
public class AdManager {

    private static final AdManager instance = new AdManager();

    private Activity currentActivity;
    private Context context;
    private Application trackedApplication;
    private String appId;
    private boolean initialized;
    private boolean retryEnabled = true;
    private boolean blocked;
    private SugarUserAttribute userAttribute = new SugarUserAttribute();
    private VeltaNexAdAvailabilityListener availabilityListener;
    private VeltaNexAdListener adListener;
    private VeltaNexAdRewardListener rewardListener;
    private final Map<String, Boolean> availability = new HashMap<>();

    private AdManager() {
    }

    public static AdManager getInstance() {
        return instance;
    }

    /**
     * Sets the SDK up for the app and starts preloading ads for the zones. Call it on the main thread;
     * set the listener and the user attribute first. The app's lifecycle is followed from here on,
     * once per Application.
     */
    public void init(Activity activity, String appId, List<String> zoneIds) {
        this.currentActivity = activity;
        this.context = activity.getApplicationContext();
        this.appId = appId;
        this.initialized = true;
        availability.clear();

        ZoneManager.initialize(zoneIds);
        if (trackedApplication != activity.getApplication()) {
            trackedApplication = activity.getApplication();
            AppForegroundMonitor.getInstance().registerCallbacks();
        }
        ZoneManager.getInstance().activate();
    }

    public static boolean isEnabled() {
        return instance.initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    /**
     * When blocked, the cache makes no thumbnails.
     */
    public boolean isBlocked() {
        return blocked;
    }

    public String getAppId() {
        return appId;
    }

    public Context getContext() {
        return context;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public SugarUserAttribute getUserAttribute() {
        return userAttribute;
    }

    /**
     * The attributes go with every later load_ad request.
     */
    public void setUserAttribute(SugarUserAttribute userAttribute) {
        this.userAttribute = userAttribute;
    }

    public void setAvailabilityListener(VeltaNexAdAvailabilityListener listener) {
        this.availabilityListener = listener;
    }

    public VeltaNexAdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(VeltaNexAdListener listener) {
        this.adListener = listener;
    }

    public VeltaNexAdRewardListener getRewardListener() {
        return rewardListener;
    }

    public void setRewardListener(VeltaNexAdRewardListener listener) {
        this.rewardListener = listener;
    }

    /**
     * Shows the zone's next cached ad of this type in VeltaNexFullScreen; does nothing when the zone has none.
     * Ask ZoneManager.isWorkerZone first.
     */
    public void show(String zoneId, AdType type) {
        Ad ad = ZoneManager.fetchAd(zoneId, type);
        if (ad != null) {
            currentActivity.startActivity(new Intent(currentActivity, VeltaNexFullScreen.class)
                    .putExtra(VeltaNexFullScreen.EXTRA_ZONE_ID, zoneId).putExtra(VeltaNexFullScreen.EXTRA_AD, ad));
        }
    }

    /**
     * A zone that loaded while the full-screen ad was on top could not be shown then: each zone is reported again.
     */
    public void onFullScreenAdClosed() {
        for (String zoneId : new ArrayList<>(availability.keySet())) {
            setAvailability(zoneId, ZoneManager.isWorkerZone(zoneId));
        }
    }

    /**
     * The listener hears of changes only; a zone starts out unavailable.
     */
    public void setAvailability(String zoneId, boolean available) {
        Boolean before = availability.put(zoneId, available);
        boolean changed = before == null ? available : before != available;
        if (changed && availabilityListener != null) {
            availabilityListener.onVeltaNexAdAvailabilityChange(zoneId, available);
        }
    }

    public void onAppForeground() {
        ZoneManager.updateBackgroundState();
        ZoneManager.startIfIdle();
    }

    public void onAppBackground() {
        ZoneManager.updateBackgroundState();
        ZoneManager.pauseIfActive();
    }

    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    /**
     * The paused activity stays current until another one resumes, unless it is going away.
     */
    public void onActivityPaused(Activity activity) {
        if (activity == currentActivity && activity.isFinishing()) {
            currentActivity = null;
        }
    }
}
