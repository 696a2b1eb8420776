/*
 * Downloads an ad's image from data.imageUrl and decodes it into a Bitmap. The result goes to the
 * load listener that was read from the ad before the download started:
 * onNativeAdImageReciveCompleted on success, or onFailed with RESPONSE.
 */
package jp.co.imobile.sdkads.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads an ad's image (run on the ad's load thread) and reports it to the ad's load listener. */
class SelectResult implements Runnable {
	private final ImobileSdkAdsNativeAdData data;

	SelectResult(ImobileSdkAdsNativeAdData data) {
		this.data = data;
	}

	@Override
	public void run() {
		// The listener is read once, before the download, so the result goes to the listener that
		// was set when loading began.
		ImobileSdkAdListener listener = data.loadListener;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(data.imageUrl).openConnection();
			Bitmap image;
			try {
				InputStream in = connection.getInputStream();
				image = BitmapFactory.decodeStream(in);
			} finally {
				connection.disconnect();
			}
			if (image == null) {
				throw new IOException("not an image: " + data.imageUrl);
			}
			listener.onNativeAdImageReciveCompleted(image);
		} catch (IOException e) {
			Logger.warn("NativeData.", "Native ad image not loaded: " + e);
			listener.onFailed(FailNotificationReason.RESPONSE);
		}
	}
}
