package jp.co.imobile.sdkads.android;

/** A spot's state: its config is loading, or it has started and ads can be requested. */
enum SpotStatus {
	LOADING, START
}
