package jp.obvanex.sdk.android;

/**
 * The SDK's events. Each reaches the listener on the main thread.
 */
public interface MaioAdsListenerInterface {

    /** The media's config and zones have arrived. */
    void onInitialized();

    /** A zone's ad can now be shown (its creative is cached), or no longer can. */
    void onChangedCanShow(String zoneId, boolean newValue);

    /** The full-screen ad has opened. */
    void onOpenAd(String zoneId);

    /** The ad's video has started playing. */
    void onStartedAd(String zoneId);

    /** The ad's video has ended; playtime and duration in seconds. */
    void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId);

    /** The full-screen ad has closed. */
    void onClosedAd(String zoneId);

    /** The viewer clicked the ad. */
    void onClickedAd(String zoneId);

    /** A zone can't show an ad, or an ad failed (zoneId is null when the media's config can't be had). */
    void onFailed(FailNotificationReason reason, String zoneId);
}
