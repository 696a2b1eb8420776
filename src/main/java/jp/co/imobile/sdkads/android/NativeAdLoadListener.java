package jp.co.imobile.sdkads.android;

import android.graphics.Bitmap;

/** The end of an ad's image load: keeps the image, hands it to the ad's image listener, and ends the load. */
class NativeAdLoadListener extends ImobileSdkAdListener {
	private final ImobileSdkAdsNativeAdData data;

	NativeAdLoadListener(ImobileSdkAdsNativeAdData data) {
		this.data = data;
	}

	@Override
	public void onNativeAdImageReciveCompleted(Bitmap nativeAdImage) {
		data.adImage = nativeAdImage;
		ImobileSdkAdListener imageListener = data.imageListener;
		ImobileSdkAdsNativeAdData.clearLoadListener(data);
		if (imageListener != null) {
			imageListener.onNativeAdImageReciveCompleted(nativeAdImage);
		}
	}

	@Override
	public void onFailed(FailNotificationReason reason) {
		ImobileSdkAdListener imageListener = data.imageListener;
		ImobileSdkAdsNativeAdData.clearLoadListener(data);
		if (imageListener != null) {
			imageListener.onFailed(reason);
		}
	}
}
