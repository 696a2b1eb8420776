package jp.obvanex.sdk.android;

/**
 * Why a zone can't show its ad.
 */
public enum FailNotificationReason {
    /** The zone has no ad in stock. */
    AD_STOCK_OUT,
    /** The ad server's answer, or the ad page's, could not be used. */
    RESPONSE,
    /** The creative (video or page template) could not be had or played. */
    VIDEO
}
