package jp.co.imobile.sdkads.android;

import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ad's click: on a worker thread, sends it to the ad server, which answers with a redirect to the ad's page;
 * opens that page and tells the listener that the ad came with.
 */
class ClickEventRunnable implements Runnable {
	private final ImobileSdkAdsNativeAdData data;

	ClickEventRunnable(ImobileSdkAdsNativeAdData data) {
		this.data = data;
	}

	@Override
	public void run() {
		final AdWebView page = data.getAdWebView();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = ImobileSdkAd.serverUrl + "/click?spot_id=" + Uri.encode(page.spotId) + "&ad="
						+ Uri.encode(data.advertisementId);
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setInstanceFollowRedirects(false);
					int status = connection.getResponseCode();
					String location = connection.getHeaderField("Location");
					connection.disconnect();
					if (location == null) {
						throw new IOException("HTTP " + status + " for " + url);
					}
					page.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(location))
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					page.notifyClick();
				} catch (IOException e) {
					Logger.warn("Click.", e.toString());
				}
			}
		}).start();
	}
}
