/*
 * Reads the activities declared in the app's own manifest and checks that each of the requested
 * fully qualified class names is among them.
 */
package com.jalreza.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.HashSet;

/**
 * Checks the app's manifest.
 */
public class AndroidManifest {

    /**
     * True only when every named class is declared as an activity of the app.
     */
    public static boolean hasActivities(Context context, String... activityClassNames) {
        // ActivityInfo.name holds fully qualified class names, so callers must pass names in that
        // form.
        HashSet<String> declared = new HashSet<String>();
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            // An app that declares no activities gets a null array, which leaves the set empty.
            if (activities != null) {
                for (ActivityInfo activity : activities) declared.add(activity.name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e);
            // If the app's own package cannot be looked up, the check fails.
            return false;
        }
        // With no names passed the loop never runs and the result is true.
        for (String name : activityClassNames) {
            if (!declared.contains(name)) return false;
        }
        return true;
    }
}
