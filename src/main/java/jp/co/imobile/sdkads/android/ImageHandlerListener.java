/*
 * Passes one image result, or its failure, from an ad's image load to the app's listener. It first
 * clears the ad data's imageListener, then posts the call to the given Handler's thread.
 * ImageActivityListener reuses it with a Handler on the activity's main looper.
 */
package jp.co.imobile.sdkads.android;

import android.graphics.Bitmap;
import android.os.Handler;

/** Hands an ad's image, or its failure, to the app's listener through the app's Handler, once. */
class ImageHandlerListener extends ImobileSdkAdListener {
	private final ImobileSdkAdsNativeAdData data;
	private final Handler handler;
	private final ImobileSdkAdListener listener;

	ImageHandlerListener(ImobileSdkAdsNativeAdData data, Handler handler, ImobileSdkAdListener listener) {
		this.data = data;
		this.handler = handler;
		this.listener = listener;
	}

	@Override
	public void onNativeAdImageReciveCompleted(final Bitmap nativeAdImage) {
		// The field is cleared before posting, so the ad data drops this relay before the app
		// hears.
		data.imageListener = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onNativeAdImageReciveCompleted(nativeAdImage);
			}
		});
	}

	@Override
	public void onFailed(final FailNotificationReason reason) {
		data.imageListener = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFailed(reason);
			}
		});
	}
}
