package com.veltanex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.veltanex.Listener.VeltaNexAdAvailabilityListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's entry point and state: the host's Activity and app id, the user's attributes, and whether
 * each zone has an ad to show, which it reports to the availability listener on each change. It hands
 * the app's foreground and background on to ZoneManager.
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
