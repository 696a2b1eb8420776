package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.widget.ListAdapter;

/** The SDK's entry point: native ad data for a spot, and an in-feed adapter that puts a spot's ads into a list. */
public final class ImobileSdkAd {
	static String serverUrl = "https://adserver.example/imobile";

	private ImobileSdkAd() {
	}

	/** The ad server's base URL: spot configs, ad script pages, ads, images and clicks. */
	public static void setServerUrl(String url) {
		serverUrl = url;
	}

	/**
	 * Requests the spot's native ads (as many as the params ask for) through its ad page; they reach the
	 * listener's onNativeAdDataReciveCompleted on the main thread, or onFailed when none can be used.
	 */
	public static void getNativeAdData(Activity activity, String spotId, ImobileNativeAdParams params,
			ImobileSdkAdListener listener) {
		new AdWebView(activity, spotId, params, listener);
	}

	/**
	 * An adapter that shows the rows of originalAdapter with the spot's ads at its insert positions and interval,
	 * each ad in a row of the app's layout (views with the ids imobile_title, imobile_description,
	 * imobile_sponsored and imobile_image, each optional).
	 */
	public static <T extends ListAdapter> ImobileSdkAdsNativeInfeedAdapter<T> getNativeInfeedAdapter(
			Activity activity, String spotId, T originalAdapter, int layoutResourceId) {
		AdDisplayController spot = new AdDisplayController(spotId);
		spot.load();
		return new ImobileSdkAdsNativeInfeedAdapter<T>(activity, spot, new ImobileNativeAdParams(),
				originalAdapter, layoutResourceId);
	}
}
