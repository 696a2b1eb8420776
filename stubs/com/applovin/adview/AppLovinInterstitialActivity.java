/* Stand-in for the AppLovin SDK's activity (not to be had here): declared in the manifest, which the adapter checks; the stand-in's ads show without it. */
package com.applovin.adview;

public class AppLovinInterstitialActivity extends android.app.Activity {
}
