package jp.co.imobile.sdkads.android;

import android.view.View;

/** A tap on the view that the app gave to setClickEvent: runs the ad's click. */
class ViewClickListener implements View.OnClickListener {
	private final ImobileSdkAdsNativeAdData data;

	ViewClickListener(ImobileSdkAdsNativeAdData data) {
		this.data = data;
	}

	@Override
	public void onClick(View view) {
		data.getClickEvent().run();
	}
}
