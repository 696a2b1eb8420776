/* Stand-in for the Unity Ads SDK's activity (not to be had here): declared in the manifest, which the adapter checks; the stand-in's ads play without it. */
package com.unity3d.ads.adunit;

public class AdUnitSoftwareActivity extends android.app.Activity {
}
