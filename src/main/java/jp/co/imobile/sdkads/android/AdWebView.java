package jp.co.imobile.sdkads.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A spot's ad page: a hidden WebView in the activity that runs the spot's ad script. The script's NATVU object
 * fetches the ads and hands them back as a JSON array through onAdInfo of the "imobileSdk" interface;
 * NATVU.getAdInfoRefill(n), run through evaluateScript, fetches n more. Each delivery goes to the listener on the
 * main thread.
 */
@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor"})
class AdWebView extends WebView {
	static final String INTERFACE = "imobileSdk";

	final String spotId;
	private final Activity activity;
	private final ImobileNativeAdParams adParams;
	private final ImobileSdkAdListener listener;

	AdWebView(Activity activity, String spotId, ImobileNativeAdParams adParams, ImobileSdkAdListener listener) {
		super(activity);
		this.activity = activity;
		this.spotId = spotId;
		this.adParams = adParams;
		this.listener = listener;
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(this, INTERFACE);
		activity.addContentView(this, new ViewGroup.LayoutParams(0, 0));
		loadUrl(ImobileSdkAd.serverUrl + "/page?spot_id=" + Uri.encode(spotId) + "&count="
				+ adParams.getRequestAdCount());
	}

	/** Runs a "javascript:" URL in the page. */
	void evaluateScript(String script) {
		loadUrl(script);
	}

	/** Ends the page; the ads it delivered share it, so the first of them to be destroyed ends it. */
	void release() {
		removeJavascriptInterface(INTERFACE);
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
			destroy();
		}
	}

	/** The page's delivery: each ad that has every key becomes native ad data; the others are logged and left out. */
	@JavascriptInterface
	public void onAdInfo(String json) {
		final List<ImobileSdkAdsNativeAdData> ads = new ArrayList<ImobileSdkAdsNativeAdData>();
		try {
			JSONArray list = new JSONArray(json);
			for (int i = 0; i < list.length(); i++) {
				try {
					ads.add(new ImobileSdkAdsNativeAdData(list.getJSONObject(i), this, adParams));
				} catch (ImobileSdkException e) {
					Logger.warn("AdWebView.", "Ad rejected, spot " + spotId + ": " + e.getMessage());
				}
			}
		} catch (JSONException e) {
			Logger.warn("AdWebView.", "Bad ad info, spot " + spotId + ": " + e.getMessage());
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ads.isEmpty()) {
					listener.onFailed(FailNotificationReason.RESPONSE);
				} else {
					listener.onNativeAdDataReciveCompleted(ads);
				}
			}
		});
	}

	/** Tells the listener that one of its ads was clicked. */
	void notifyClick() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listener.onAdCliclkCompleted();
			}
		});
	}
}
