package jp.co.imobile.sdkads.android;

import java.util.Date;

/** The in-feed adapter's wait for its spot: when the spot starts (before the expiry, if any), the adapter fills. */
class ListenerAdapter extends ImobileSdkAdListener {
	private final ImobileSdkAdsNativeInfeedAdapter<?> adapter;
	private final Date expireDate;

	ListenerAdapter(ImobileSdkAdsNativeInfeedAdapter<?> adapter, Date expireDate) {
		this.adapter = adapter;
		this.expireDate = expireDate;
	}

	@Override
	public void onAdReadyCompleted() {
		if (expireDate == null || new Date().before(expireDate)) {
			adapter.notifyDataSetChanged();
		}
	}
}
