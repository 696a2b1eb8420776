/* Stand-in for the older Unity Ads SDK (com.unity3d.ads.android, not to be had here): what UnityAdsMediation calls. */
package com.unity3d.ads.android;

public interface IUnityAdsListener {
    void onHide();

    void onShow();

    void onVideoStarted();

    void onVideoCompleted(String itemKey, boolean skipped);

    void onFetchCompleted();

    void onFetchFailed();
}
