/*
 * Adapts the Mobvista rewarded-video SDK to the mediation base class. The static init reads spot
 * configurations into a shared unit-id map and static credentials, then marks initialization as
 * started. fetch checks that the SDK classes are present, initializes the SDK once on a dedicated
 * looper thread, and calls load. load builds a video handler and polls it until it is ready. show
 * plays the stored spot's video, and the listener turns SDK callbacks into the base class's load,
 * start, finish, reward and close events. init must run before fetch, because fetch fails while
 * the init status is still zero.
 */
package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.jalreza.common.AndroidManifest;
import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialParam;
import com.jalreza.interstitial.AdstirInterstitialSpot;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MVRewardVideoHandler;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.RewardVideoListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Mobvista extends AdapterBase {

	protected static final String NAME = "Mobvista";
	/**
	 * Holds the ad unit id for each spot number. iterateConfigs fills it under a lock on this map,
	 * and load, show and getSdkKey read it.
	 */
	public static HashMap<Integer, String> unitIds = new HashMap<>();
	private static String[] allowedTypes = new String[] { "vrm" , "instl" };
	private static final String REWARDED_VIDEO_CALLBACK_URL = "https://vr.ad-stir.com/video/reward/callback/mobvista_sdk?spid=%d&nid=%d&user=%s&ifa=%s&rwd_id=%s&rwd_currency=%s&rwd_amount=%s&validation=%s";

	/**
	 * Together with THREAD_SLEEP_TIME this bounds the readiness poll in load to 15 checks one
	 * second apart, so a spot is reported as failed after about 15 seconds.
	 */
	private final int MAX_CHECK_COUNT = 15;
	private final int THREAD_SLEEP_TIME = 1000;
	private static String apiKey;
	private static String AppId;
	private int spot_no;
	/**
	 * Volatile so that the unlocked check in fetch sees the value written by the init thread. The
	 * flag is checked again inside the class lock, so the SDK is initialized only once.
	 */
	private static volatile boolean isMobvistaInited = false;

	private MVRewardVideoHandler mMvRewardVideoHandler;

	/**
	 * 0 means init has not run, 1 is set by init, and 2 is set by setInitAlready. fetch fails at
	 * once while the status is 0, and init skips its startup when the status is 1 or 2.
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

	@Override
	public void fetch(int spot_no) {
		if(getInitStatus() == 0){
			onFailed(spot_no);
			return;
		}
		// A missing SDK library is reported as a failed fetch here, before any SDK call is made.
		try{
			Class.forName("com.mobvista.msdk.reward.player.MVRewardVideoActivity");
			Class.forName("com.mobvista.msdk.mvjscommon.windvane.WindVaneWebView");
			Class.forName("com.alphab.Operation");
			Class.forName("com.mobvista.msdk.widget.MVImageView");
			Class.forName("com.mobvista.msdk.pluginFramework.PluginService");
			Class.forName("com.mobvista.msdk.playercommon.PlayerView");
			Class.forName("com.mobvista.msdk.videocommon.download.NetStateOnReceive");
			Class.forName("com.mobvista.msdk.video.module.MobvistaVideoView");
		} catch (ClassNotFoundException e) {
			Log.e("There are not enough libraries to use with Mobvista SDK. Please check the manual.");
			onFailed(spot_no);
			return;
		} catch (NoClassDefFoundError e) {
			Log.e("There are not enough libraries to use with Mobvista SDK. Please check the manual.");
			onFailed(spot_no);
			return;
		} catch (Throwable e) {
			Log.e(e);
			onFailed(spot_no);
			return;
		}
		this.spot_no = spot_no;
		if (!isMobvistaInited){
			final int finalSpot_no = spot_no;
			// While the SDK is uninitialized, each fetch starts a thread that prepares its own
			// Looper and then enters Looper.loop after load, so SDK work started there has a
			// message queue. The SDK init and that load run on this thread, and later fetches call
			// load on the caller's thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Looper.prepare();
						synchronized (Mobvista.class) {
							if (!isMobvistaInited) {
								MobVistaSDK mSDK = MobVistaSDKFactory.getMobVistaSDK();
								Map<String, String> map = mSDK.getMVConfigurationMap(AppId, apiKey);
								mSDK.init(map, activity);
								isMobvistaInited = true;
							}
						}
						load();
						Looper.loop();
					} catch (NoClassDefFoundError e) {
						Log.e("There are not enough libraries to use with Mobvista SDK. Please check the manual.");
						onFailed(finalSpot_no);
					}
				}
			}).start();
		}
		else {
			load();
		}
	}

	@Override
	public boolean show(int spotNo) {
		boolean success = true;
		String unitId = unitIds.get(spot_no);
		try {
			// If load has not yet created a handler, this call throws; the Throwable branch
			// catches it and reports a failed start.
			if (mMvRewardVideoHandler.isReady()) {
				mMvRewardVideoHandler.show(unitId);
			} else {
				success = false;
				onStartFailed(spot_no);
			}
		} catch (NoClassDefFoundError e) {
			Log.e("There are not enough libraries to use with Mobvista SDK. Please check the manual.");
			success = false;
			onStartFailed(spot_no);
		} catch (Throwable e) {
			Log.e(e);
			success = false;
			onStartFailed(spot_no);
		}
		return success;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume(Activity activity) {
	}

	@Override
	public void destroy() {
		// The polling thread started by load reads this field on every check, so clearing it makes
		// that thread stop and report failure.
		mMvRewardVideoHandler = null;
		rewardVideoListener = null;
	}

	private void load(){
		String unitId = unitIds.get(spot_no);
		// The configured unit id for the stored spot must equal this adapter's adUnitID parameter.
		// If either one is missing or they differ, the spot fails before the SDK is used.
		if ( unitId == null ||  getParameters().get("adUnitID") == null ||
				!unitId.equals(getParameters().get("adUnitID"))){
			onFailed(spot_no);
			return;
		}
		try {
			// The handler is created once per adapter and then reused, so a later load keeps the
			// unit id from the first call.
			mMvRewardVideoHandler = getMvRewardVideoHandler(activity , unitIds.get(spot_no));
			mMvRewardVideoHandler.setRewardVideoListener(rewardVideoListener);
			mMvRewardVideoHandler.load();
		}
		catch (NoClassDefFoundError e) {
			Log.e("There are not enough libraries to use with Mobvista SDK. Please check the manual.");
			onFailed(spot_no);
			return;
		}
		catch (Throwable e) {
			Log.e(e);
			onFailed(spot_no);
			return;
		}

		// The SDK's load returns before the video is ready, so readiness is polled on a background
		// thread. onLoad fires on the first ready check; otherwise failure is reported after the
		// loop ends.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				for (int i = 0; i < MAX_CHECK_COUNT; ++i) {
					final MVRewardVideoHandler handler = mMvRewardVideoHandler;
					if (handler == null) {
						break;
					}
					if (handler.isReady()) {
						onLoad(spot_no);
						return;
					}

					try {
						Thread.sleep(THREAD_SLEEP_TIME);
					} catch (NullPointerException e) {
						onFailed(spot_no);
						break;
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (Throwable e) {
						Log.e(e);
						onFailed(spot_no);
						break;
					}
				}
				onFailed(spot_no);
			}
		}).start();
	}

	private MVRewardVideoHandler getMvRewardVideoHandler(Activity activity, String unitid){
		if(mMvRewardVideoHandler == null){
			mMvRewardVideoHandler = new MVRewardVideoHandler(activity, unitid );
		}
		return mMvRewardVideoHandler;
	}

	private RewardVideoListener rewardVideoListener = new RewardVideoListener() {
		@Override
		public void onVideoLoadSuccess(String s) {
			onLoad(spot_no);
		}

		@Override
		public void onVideoLoadFail(String s) {
			onFailed(spot_no);
		}

		@Override
		public void onAdShow() {
			onStart();
		}

		// The result is always marked as shown. The reward flag then chooses between starting the
		// server callback thread followed by onReward, or onRewardCanceled, and onClose runs last
		// in both cases.
		@Override
		public void onAdClose(boolean rewardinfo, String s, float v) {
			AdstirVideoRewardResult result = new AdstirVideoRewardResult();
			result.setStatus(AdstirVideoRewardResult.Status.SHOWN);
			onFinished(result);
			if (rewardinfo) {
				Thread thread = getRewardCallbackThread();
				thread.start();
				onReward();
			} else {
				onRewardCanceled();
			}
			onClose();
		}

		@Override
		public void onShowFail(String s) {
			onStartFailed(spot_no);
		}

		@Override
		public void onVideoAdClicked(String s) {
		}
	};

	public static void init(final Activity activity, ArrayList<AdstirInterstitialConfig> configs) {
		// Below API 16 the allowed types are emptied and the status stays 0, so every later fetch
		// fails.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			allowedTypes = new String[] {};
		}else{
			Context c = activity.getApplicationContext();
			// Both SDK activities must be declared in the manifest; otherwise init returns before
			// reading any spots.
			if(!(AndroidManifest.hasActivities(c, "com.mobvista.msdk.activity.MVCommonActivity") &&
				AndroidManifest.hasActivities(c, "com.mobvista.msdk.reward.player.MVRewardVideoActivity"))) {
				Log.e("There has no definition of the Mobvista's activities in AndroidManifest.xml. Please check the manual.");
				return;
			}

			if (getAvailableConfigs(configs, NAME, allowedTypes).size() == 0) {
				Log.d("Skipping initialization of Mobvista");
				return;
			}
			try{
				synchronized (unitIds) {
					// Unit ids are refreshed on every call, because the status check only comes
					// afterwards.
					for (AdstirInterstitialConfig config : configs) {
						iterateConfigs(config);
					}
				}
				if(getInitStatus() == 1 ||getInitStatus() == 2){
					Log.d("Skipping initialization of " + "Mobvista");
					Log.d("initialization status is " + getInitStatus());
					return;
				}
			}catch (Exception e) {
				Log.e(e);
			}
			// An exception while reading configs is only logged, and the status is still set to 1.
			Log.d("Initialization of Mobvista is successful");
			setInitExec();
		}
	}
	private static void iterateConfigs(AdstirInterstitialConfig config){
		if (config.getClassName().equals(NAME)) {
			for (AdstirInterstitialSpot spot : config.getSpots()) {
				int spot_no = spot.getSpot();
				AdstirInterstitialParam param = spot.getParam();
				// The credentials are static and overwritten for each spot, so the last Mobvista
				// spot read supplies the values used by the SDK init in fetch.
				AppId = param.getParameter("appID");
				apiKey = param.getParameter("apiKey");
				unitIds.put(spot_no, param.getParameter("adUnitID"));
			}
		}
	}

	@Override
	protected String[] getAllowedTypes() { return allowedTypes; }

	@Override
	protected String getRewardedVideoCallbackUrl() {return REWARDED_VIDEO_CALLBACK_URL;}
	/**
	 * Passes the current spot's unit id to the base class as its key.
	 */
	@Override
	protected String getSdkKey() {
		return unitIds.get(spot_no);
	}
}
