package jp.co.imobile.sdkads.android;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A spot of in-feed ads. load fetches its config from the ad server (cacheExpire in seconds, insertPositions as
 * "1,5", 1-based, insertInterval as a number; "" for none); then the spot starts and its listeners get
 * onAdReadyCompleted on the main thread.
 */
class AdDisplayController {
	private final String spotId;
	private final List<ImobileSdkAdListener> listeners = new ArrayList<ImobileSdkAdListener>();
	private SpotStatus status = SpotStatus.LOADING;
	private int cacheExpire;
	private String insertPositions = "";
	private String insertInterval = "";

	AdDisplayController(String spotId) {
		this.spotId = spotId;
	}

	void load() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONObject config = new JSONObject(get(ImobileSdkAd.serverUrl + "/spot?spot_id="
							+ Uri.encode(spotId)));
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							start(config);
						}
					});
				} catch (IOException | JSONException e) {
					Logger.warn("Spot.", "Spot " + spotId + " config not loaded: " + e);
				}
			}
		}).start();
	}

	private void start(JSONObject config) {
		cacheExpire = config.optInt("cacheExpire");
		insertPositions = config.optString("insertPositions");
		insertInterval = config.optString("insertInterval");
		status = SpotStatus.START;
		for (ImobileSdkAdListener listener : listeners) {
			listener.onAdReadyCompleted();
		}
		listeners.clear();
	}

	/** A GET of the URL: the body of a 200 answer, else an IOException. */
	static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** Listens for the spot's start; a listener that comes after it hears at once. Main thread only. */
	void registerListener(ImobileSdkAdListener listener) {
		if (status == SpotStatus.START) {
			listener.onAdReadyCompleted();
		} else {
			listeners.add(listener);
		}
	}

	SpotStatus getStatus() {
		return status;
	}

	int getCacheExpire() {
		return cacheExpire;
	}

	String getInsertPositions() {
		return insertPositions;
	}

	String getInsertInterval() {
		return insertInterval;
	}

	String getSpotId() {
		return spotId;
	}
}
