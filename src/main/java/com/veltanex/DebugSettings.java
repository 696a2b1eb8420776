package com.veltanex;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;

/**
 * The SDK's debug switches, read from the device and the host app: debug mode follows the host app's
 * debuggable flag, test mode the device's test harness.
 */
public class DebugSettings {

    public static boolean isTestMode() {
        return ActivityManager.isRunningInTestHarness();
    }

    public static boolean isDebugMode() {
        Activity activity = AdManager.getInstance().getCurrentActivity();
        return activity != null && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
