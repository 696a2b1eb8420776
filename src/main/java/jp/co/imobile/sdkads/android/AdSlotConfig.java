package jp.co.imobile.sdkads.android;

import android.view.View;

/** A tap on an in-feed ad row: runs the ad's click. */
class AdSlotConfig implements View.OnClickListener {
	private final ImobileSdkAdsNativeAdData data;

	AdSlotConfig(ImobileSdkAdsNativeInfeedAdapter<?> adapter, ImobileSdkAdsNativeAdData data) {
		this.data = data;
	}

	@Override
	public void onClick(View view) {
		data.getClickEvent().run();
	}
}
