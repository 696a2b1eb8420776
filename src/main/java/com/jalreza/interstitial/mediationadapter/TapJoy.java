/*
 * Adapts the Tapjoy SDK to the mediation base class for interstitial and rewarded-video spots. The
 * static init maps spots to placement ids, keeps a single SDK key, and connects the SDK on the UI
 * thread. fetch checks the manifest activities and the free space, then load requests content for
 * the spot's placement and polls until it is ready. The two listeners built in the constructor
 * turn placement and video events into base-class callbacks, most of them posted to the activity's
 * UI thread. show plays content only when the stored placement matches the requested spot and is
 * ready.
 */
package com.jalreza.interstitial.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.jalreza.common.AndroidManifest;
import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialDistResponse;
import com.jalreza.interstitial.AdstirInterstitialParam;
import com.jalreza.interstitial.AdstirInterstitialSpot;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class TapJoy extends AdapterBase {

	private static final String NAME = "TapJoy";
	/**
	 * Maps each placement id back to its spot number; if two spots share a placement, the spot
	 * read last is kept.
	 */
	public static HashMap<String, Integer> spots = new HashMap<String, Integer>();
	@SuppressLint("UseSparseArrays")
	public static HashMap<Integer, String> placementIds = new HashMap<Integer, String>();
	private static final String REWARDED_VIDEO_CALLBACK_URL = "https://vr.ad-stir.com/video/reward/callback/tapjoy_sdk?spid=%d&nid=%d&user=%s&ifa=%s&rwd_id=%s&rwd_currency=%s&rwd_amount=%s&validation=%s";
	private static String sdkKey;
	private static String[] allowedTypes = new String[] { "instl" , "vrm"};
	private TJPlacement tjPlacement;
	private TJPlacementListener tjPlacementListener;
	private TJPlacementVideoListener tjPlacementVideoListener;
	private AdstirInterstitialDistResponse dist;
	private int spot_no;

	/**
	 * 1 is set by init and 2 by setInitAlready, and init skips connecting when the status is 1 or
	 * 2. Only the connect-failure listener sets it back to 0.
	 */
	private static int initStatus = 0;
	public static int getInitStatus(){
		return initStatus;
	}
	public static void setInitExec(){
		initStatus = 1;
	}
	public static void setInitAlready(){
		initStatus = 2;
	}

	public TapJoy(){
		tjPlacementListener = new TJPlacementListener() {

			// Success is reported by the polling thread in load, so this callback only reports a
			// request that came back with no content.
			@Override
			public void onRequestSuccess(TJPlacement placement) {
				//placement.isContentAvailable()でコンテンツが存在しているか確認ができます。
				if(!placement.isContentAvailable()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onFailed(spot_no);
						}
					});
				}
			}

			@Override
			public void onRequestFailure(TJPlacement placement, TJError error) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onFailed(spot_no);
					}
				});
			}

			@Override
			public void onContentReady(TJPlacement placement) {
			}

			@Override
			public void onContentShow(TJPlacement placement) {

			}

			@Override
			public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
			}

			@Override
			public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
			}

			// onClose runs on whichever thread the SDK calls from, unlike the other callbacks,
			// which post to the UI thread.
			@Override
			public void onContentDismiss(TJPlacement placement) {
				onClose();
			}

		};

		tjPlacementVideoListener = new TJPlacementVideoListener() {

			@Override
			public void onVideoStart(TJPlacement placement) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onStart();
					}
				});
			}

			@Override
			public void onVideoError(TJPlacement placement, String errorMessage) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onStartFailed(spot_no);
					}
				});
			}

			@Override
			public void onVideoComplete(TJPlacement placement) {
				// On completion, the UI thread reports a default result, starts the reward
				// callback thread and then reports the reward.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onFinished(new AdstirVideoRewardResult());
						getRewardCallbackThread().start();
						onReward();
					}
				});

			}
		};
	}

	@Override
	public void fetch(int spot_no) {
		this.spot_no = spot_no;
		// All four Tapjoy activities must be declared; otherwise the fetch fails before the SDK is
		// used.
		if (!AndroidManifest.hasActivities(activity.getApplicationContext(),
				"com.tapjoy.TJAdUnitActivity",
				"com.tapjoy.mraid.view.ActionHandler",
				"com.tapjoy.mraid.view.Browser",
				"com.tapjoy.TJContentActivity")) {
			Log.e("There has no definition of the TapJoy's activities in AndroidManifest.xml. Please check the manual.");
			onFailed(spot_no);
		}
		else {
			// The free-space check runs off the UI thread. onPostExecute then handles the result
			// on the UI thread and either fails the spot or starts load.
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {

					return hasFreeSpace();
				}

				@Override
				protected void onPostExecute(Boolean hasSpace) {
					super.onPostExecute(hasSpace);

					if (!hasSpace) {
						// SDでの空きが少ないと失敗にする。
						onFailed(TapJoy.this.spot_no);
					} else {
						load(activity);
					}
				}
			}.execute();
		}
	}

	@Override
	public boolean show(final int spotNo) {
		String placementId = placementIds.get(spotNo);
		boolean success = true;
		// Content is shown only when all of these hold: the spot has a placement id, load has
		// created a placement, the placement's name equals that id, and the content is both ready
		// and available. Any other case reports a failed start and returns false.
		if(placementId == null || tjPlacement == null || !placementId.equals(tjPlacement.getName()) || !tjPlacement.isContentReady() || !tjPlacement.isContentAvailable()){
			success = false;
			onStartFailed(spotNo);
		}
		else{
			tjPlacement.showContent();
		}
		return success;
	}

	@Override
	public void pause() {
		// pause and resume pass the activity lifecycle on to the Tapjoy SDK.
		Tapjoy.onActivityStop(activity);
	}

	@Override
	public void resume(Activity activity) {
		Tapjoy.onActivityStart(activity);
	}

	@Override
	public void destroy() {
	}

	private void load(Activity activity) {

		// The spot fails at once on devices below API 18, when the SDK is not connected, or when
		// the spot has no placement id.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			onFailed(spot_no);
			return;
		}
		if(!Tapjoy.isConnected()) {
			onFailed(spot_no);
			return;
		}

		String placementId = placementIds.get(spot_no);
		if(placementId == null) {
			onFailed(spot_no);
			return;
		}
		// The placement gets both listeners and its mediation name and adapter version before
		// content is requested.
		Tapjoy.setActivity(activity);
		tjPlacement = Tapjoy.getPlacement(placementId, tjPlacementListener);
		tjPlacement.setMediationName("adstir");
		tjPlacement.setAdapterVersion("1.0.1");
		tjPlacement.setVideoListener(tjPlacementVideoListener);
		tjPlacement.requestContent();

		// Readiness is polled up to 15 times, one second apart, so a spot that is not ready after
		// about 15 seconds fails. Both outcomes are posted to the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 15; i++) {
					if (tjPlacement.isContentAvailable() && tjPlacement.isContentReady()) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onLoad(spot_no);
							}
						});
						return;
					} else {
						try {
							Thread.sleep((long) 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onFailed(spot_no);
					}
				});
			}
		}).start();
	}

	public static void init(final Activity activity, ArrayList<AdstirInterstitialConfig> configs) {
		// If there is no usable TapJoy config, no spots are read and nothing connects.
		if (getAvailableConfigs(configs, NAME, allowedTypes).size() == 0) {
			Log.d("Skipping initialization of " + NAME);
			return;
		}
		try{
			synchronized (placementIds) {
				// Placement ids are refreshed before the status check, so a repeated init still
				// updates both maps.
				for (AdstirInterstitialConfig config : configs) {
					iterateConfigs(config);
				}
			}
			if(getInitStatus() == 1 ||getInitStatus() == 2){
				Log.d("Skipping initialization of " + NAME);
				Log.d("initialization status is " + getInitStatus());
				return;
			}
		}catch (Exception e) {
			Log.e(e);
		}
		// Connect is posted to the UI thread with an empty flag table and the SDK key chosen by
		// iterateConfigs.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();

				// load() checks Tapjoy.isConnected(). A failed connect only resets the status.
				Tapjoy.connect(activity, sdkKey, connectFlags, new TJConnectListener() {
						@Override
						public void onConnectSuccess() {
						}

						@Override
						public void onConnectFailure() {
							initStatus = 0;
						}
					}
				);
			}
		});
		// Status becomes 1 before connect completes. A failed connect resets it, so a later init
		// connects again.
		Log.d("Initialization of TapJoy is successful");
		setInitExec();
	}

	private static void iterateConfigs(AdstirInterstitialConfig config){
		if (config.getClassName().equals(NAME)) {
			for (AdstirInterstitialSpot spot : config.getSpots()) {
				int spot_no = spot.getSpot();
				AdstirInterstitialParam param = spot.getParam();
				// The first SDK key seen wins and stays in the static field across calls, and any
				// spot with a different key is skipped. For example, if spot A has key k1 and spot
				// B has key k2, only A gets a placement id.
				if (sdkKey != null && !sdkKey.equals(param.getParameter("sdkKey")))
				{ continue; }

				sdkKey = param.getParameter("sdkKey");
				placementIds.put(spot_no, param.getParameter("placement"));
				spots.put(param.getParameter("placement"), spot_no);
			}
		}
	}

	@Override
	protected String[] getAllowedTypes() { return allowedTypes; }

	@Override
	protected String getRewardedVideoCallbackUrl() {
		return REWARDED_VIDEO_CALLBACK_URL;
	}

	/**
	 * Passes the current spot's placement id to the base class as its key.
	 */
	@Override
	protected String getSdkKey() {return placementIds.get(spot_no); }
}
