/* Stand-in for the older Unity Ads SDK (com.unity3d.ads.android, not to be had here): what UnityAdsMediation calls. */
package com.unity3d.ads.android.properties;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/** The activities and context that the SDK shows its ads from. */
public class UnityAdsProperties {
    public static WeakReference<Activity> BASE_ACTIVITY;
    public static WeakReference<Activity> CURRENT_ACTIVITY;
    public static Context APPLICATION_CONTEXT;
}
