/*
 * Tracks whether the app is in the foreground by counting started activities through Android
 * lifecycle callbacks, and tells AdManager when that state changes. registerCallbacks needs
 * AdManager to already have a current activity. It creates an ActivityTracker, whose constructor
 * seeds the count with that activity and reports foreground at once. After that, start and stop
 * events adjust the shared count and name list, and call onEnterForeground or onEnterBackground
 * when the count moves between 0 and 1. The name list also lets isFullScreenAdShowing check
 * whether the last started activity is the full-screen ad view.
 */
package com.veltanex;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.veltanex.Logger.AdLogger;

import java.util.ArrayList;
import java.util.List;

public class AppForegroundMonitor {
    /**
     * Null until registerCallbacks finds a current activity; isFullScreenAdShowing reads null as
     * no ad showing.
     */
    private ActivityTracker activityTracker;
    private AppState appState = AppState.BACKGROUND;
    // Starts at 1 to account for the activity that is current when tracking begins
    private int startedActivityCount = 1;

    public enum AppState {
        BACKGROUND,
        FOREGROUND
    }

    private AppForegroundMonitor() {
    }

    private static class SingletonHolder {
        private static final AppForegroundMonitor INSTANCE = new AppForegroundMonitor();
    }

    public static AppForegroundMonitor getInstance() {
        return AppForegroundMonitor.SingletonHolder.INSTANCE;
    }

    /**
     * Does nothing when AdManager has no current activity, so no events are tracked and the state
     * stays BACKGROUND.
     */
    public void registerCallbacks() {
        if (AdManager.getInstance().getCurrentActivity() != null) {
            activityTracker = new ActivityTracker();
            AdManager.getInstance().getCurrentActivity().getApplication().registerActivityLifecycleCallbacks(activityTracker);
        }
    }

    public boolean isForeground() {
        // True only for FOREGROUND, the one constant ordered after BACKGROUND.
        return appState.ordinal() > AppState.BACKGROUND.ordinal();
    }

    public void onEnterForeground() {
        AdLogger.e(AdLogger.LogEvent.appForeground);
        appState = AppState.FOREGROUND;
        AdManager.getInstance().onAppForeground();
    }

    public void onEnterBackground() {
        AdLogger.e(AdLogger.LogEvent.appBackground);
        appState = AppState.BACKGROUND;
        AdManager.getInstance().onAppBackground();
    }

    public static boolean isFullScreenAdShowing() {
        return AppForegroundMonitor.getInstance().activityTracker == null ? false : AppForegroundMonitor.getInstance().activityTracker.isTopActivityFullScreenAd();
    }

    public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Local class names of started activities that have not stopped, in start order. A name is
         * added only once, so starting another instance of a class already in the list does not
         * raise the count.
         */
        private List<String> activityNames = new ArrayList<>();

        public ActivityTracker() {
            resetState();
        }

        private void resetState() {
            // The seeded activity is both counted here and put in the list, so its own later start
            // event finds the name and is not counted twice.
            AppForegroundMonitor.this.startedActivityCount = 1;
            activityNames.clear();
            Activity activity = AdManager.getInstance().getCurrentActivity();
            if (activity != null) {
                activityNames.add(activity.getLocalClassName());
                AppForegroundMonitor.this.onEnterForeground();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (!activityNames.contains(activity.getLocalClassName())) {
                activityNames.add(activity.getLocalClassName());

                AppForegroundMonitor.this.startedActivityCount++;
                // True only when the increment took the count from 0 to 1, e.g. after every listed
                // activity stopped and a new one starts.
                if (AppForegroundMonitor.this.startedActivityCount == 1 && !AppForegroundMonitor.this.isForeground()) {
                    AppForegroundMonitor.this.onEnterForeground();
                }
            }

        }

        @Override
        public void onActivityResumed(Activity activity) {
            AdManager.getInstance().onActivityResumed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            AdManager.getInstance().onActivityPaused(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activityNames.contains(activity.getLocalClassName())) {
                AppForegroundMonitor.this.startedActivityCount--;
                // The clamp keeps the count at 0 or above, so the next counted start brings it
                // back to 1 and reports foreground.
                if (AppForegroundMonitor.this.startedActivityCount < 0) {
                    AppForegroundMonitor.this.startedActivityCount = 0;
                }
                if (AppForegroundMonitor.this.startedActivityCount == 0 && AppForegroundMonitor.this.isForeground()) {
                    AppForegroundMonitor.this.onEnterBackground();
                }
                // Removing the name lets a later start of the same class be counted again.
                activityNames.remove(activity.getLocalClassName());
            }

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        public boolean isTopActivityFullScreenAd() {
            // Checks only the most recently added name, so it holds while the ad view is the last
            // started activity that has not stopped.
            return !SugarUtil.isEmptyCollection(activityNames) &&
                    activityNames.get(activityNames.size() - 1).equals("com.veltanex.View.VeltaNexFullScreen");
        }
    }
}
