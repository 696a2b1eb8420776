package jp.co.imobile.sdkads.android;

/** Why an ad request failed. */
public enum FailNotificationReason {
	/** The ad server's answer held no ad that could be used. */
	RESPONSE
}
