package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.os.Handler;

/** Hands an ad's image, or its failure, to the app's listener on the activity's UI thread, once. */
class ImageActivityListener extends ImageHandlerListener {

	ImageActivityListener(ImobileSdkAdsNativeAdData data, Activity activity, ImobileSdkAdListener listener) {
		super(data, new Handler(activity.getMainLooper()), listener);
	}
}
