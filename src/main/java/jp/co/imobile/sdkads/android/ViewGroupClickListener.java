package jp.co.imobile.sdkads.android;

/** A tap on the view group that the app gave to setClickEvent: runs the ad's click. */
class ViewGroupClickListener extends ViewClickListener {

	ViewGroupClickListener(ImobileSdkAdsNativeAdData data) {
		super(data);
	}
}
