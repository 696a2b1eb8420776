package jp.obvanex.sdk.android;

/**
 * The listener an app hands to {@link MaioAds}.
 */
public abstract class MaioAdsListener implements MaioAdsListenerInterface {
}
