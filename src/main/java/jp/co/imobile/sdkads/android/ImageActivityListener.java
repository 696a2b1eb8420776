package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.graphics.Bitmap;

/** Hands an ad's image to the app's listener on the activity's UI thread, once. */
class ImageActivityListener extends ImobileSdkAdListener {
	private final ImobileSdkAdsNativeAdData data;
	private final Activity activity;
	private final ImobileSdkAdListener listener;

	ImageActivityListener(ImobileSdkAdsNativeAdData data, Activity activity, ImobileSdkAdListener listener) {
		this.data = data;
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	public void onNativeAdImageReciveCompleted(final Bitmap nativeAdImage) {
		data.imageListener = null;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.onNativeAdImageReciveCompleted(nativeAdImage);
			}
		});
	}
}
