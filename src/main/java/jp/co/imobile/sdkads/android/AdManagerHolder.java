/*
 * Receives an in-feed adapter's ad delivery. On success the ads join the adapter's adStock, its
 * loading flag is cleared and the list is told to redraw; on failure only the flag is cleared.
 */
package jp.co.imobile.sdkads.android;

import java.util.List;

/** Takes the ads delivered for an in-feed adapter into its stock. */
class AdManagerHolder extends ImobileSdkAdListener {
	private final ImobileSdkAdsNativeInfeedAdapter<?> adapter;

	AdManagerHolder(ImobileSdkAdsNativeInfeedAdapter<?> adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onNativeAdDataReciveCompleted(List<ImobileSdkAdsNativeAdData> result) {
		adapter.adStock.addAll(result);
		adapter.loading.set(false);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onFailed(FailNotificationReason reason) {
		adapter.loading.set(false);
	}
}
