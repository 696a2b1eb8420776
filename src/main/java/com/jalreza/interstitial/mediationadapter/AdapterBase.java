/*
 * Base class for mediation ad adapters. Subclasses declare their allowed ad types and implement
 * fetch, show, pause, resume and destroy, while this class reports one load result per fetch and
 * passes other events to a single AdapterListener. Reward callbacks are made to survive failures
 * by keeping a tab-separated file of "count\tURL" lines in private storage. Each URL is appended
 * before its first request, removed once a request succeeds, and replayed later by
 * hitStoredTrackUrl. A second file holds JSON keyed by getSdkKey, so a callback can be rebuilt
 * when the in-memory response is gone. Static lock objects guard both files, and the ad ID is
 * static, so every adapter instance shares it.
 */
package com.jalreza.interstitial.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import com.jalreza.common.Http;
import com.jalreza.common.Network;
import com.jalreza.common.Sha1;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialDistResponse;
import com.jalreza.interstitial.AdstirInterstitialSpot;
import com.jalreza.interstitial.AdstirVideoAds;
import com.jalreza.interstitial.EndPointBase;
import com.jalreza.videoreward.AdstirVideoRewardResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

abstract public class AdapterBase
{
	/**
	 * AdapterFactory.getInitStatus reads these codes back through reflection, and it also returns
	 * ERR when that lookup fails.
	 */
	public final static int ADSTIR_INTERSTITIAL_SDK_INIT_STATUS_UNINITIALIZED = 0;
	public final static int ADSTIR_INTERSTITIAL_SDK_INIT_STATUS_EXEC         = 1;
	public final static int ADSTIR_INTERSTITIAL_SDK_INIT_STATUS_ALREADY      = 2;
	public final static int ADSTIR_INTERSTITIAL_SDK_INIT_STATUS_ERR          = 99;

	private Map<String, String> param = null;

	private String type;

	// set ad type, it's just static value
	public boolean setType(String type) {
		boolean ret = false;

		// If the type is not listed by getAllowedTypes, the previous type is kept and false is
		// returned; AdapterFactory.getAdapter then discards the adapter.
		if (inArray(getAllowedTypes(), type)) {
			this.type = type;
			ret = true;
		}

		return ret;
	}

	// get ad type to load
	public String getType() {
		return this.type;
	}

	// check give ad type is allowed in this adapter
	public static boolean isAllowedType(String[] types, String type)
	{
		return inArray(types, type);
	}

	// private common function
	private static boolean inArray(String[] arr, String v)
	{
		// The contains check uses equals, so a null v matches only a null element.
		return Arrays.asList(arr).contains(v);
	}

	// each adapter have to define the list of allowed type
	abstract protected String[] getAllowedTypes();

	public Map<String, String> getParameters() {
		return param;
	}
	public void setParameters(Map<String, String> param) {
		this.param = param;
	}

	// fetch ad from each ad network
	public void fetch(Activity activity, AdapterListener listener, int videoSpIndex) {
		// The listener and activity must be set before the subclass fetch runs, because the
		// callbacks and file helpers read them. Setting isLoading arms onLoad and onFailed for
		// exactly one delivery.
		this.listener = listener;
		this.activity = activity;
		isLoading = true;

		fetch(videoSpIndex);
	}
	abstract public void fetch(int videoSpIndex);

	// initialize ad network sdk
	public static void init(Activity activity, ArrayList<AdstirInterstitialConfig> configs) {
		// A static method cannot be overridden. Only a static method with this (Activity,
		// ArrayList) signature can be reached by AdapterFactory.runStaticMethod, and the base
		// version just throws.
		throw new UnsupportedOperationException();
	}

	// call destroy in order to clear all listener.
	public void destoryImple() {
		// The listener is nulled before destroy, so any callback the subclass fires during or
		// after destroy is dropped.
		this.listener = null;
		destroy();
	}
	abstract public void destroy();

	// use resume/pause if you'd like to control behavior, for example, when video will be resumed
	abstract public boolean show(int videoSpIndex);
	abstract public void pause();
	abstract public void resume(Activity activity);

	/*
	 * Listeners/Callbacks
	 */
	private boolean isLoading = false;
	protected AdapterListener listener;
	protected Activity activity;

	/**
	 * onLoad and onFailed share isLoading, so at most one of them reaches the listener per fetch,
	 * and later results are ignored until fetch is called again.
	 */
	protected void onLoad(int videoSpIndex){
		if (listener != null && isLoading) {
			isLoading = false;
			listener.onLoad(videoSpIndex);
		}
	}

	protected void onFailed(int videoSpIndex){
		if (listener != null && isLoading) {
			isLoading = false;
			listener.onFailed(videoSpIndex);
		}
	}

	/**
	 * The remaining callbacks have no loading gate and may fire any number of times. Each one does
	 * nothing once the listener is null.
	 */
	protected void onStart(){
		if (listener != null) {
			listener.onStart();
		}
	}

	protected void onStartFailed(int videoSpIndex) {
		if (listener != null) {
			listener.onStartFailed(videoSpIndex);
		}
	}

	protected void onClicked(){
		if (listener != null) {
			listener.onClicked();
		}
	}

	protected void onFinished(AdstirVideoRewardResult result) {
		if (listener != null) {
			listener.onFinished(result);
		}
	}

	protected void onClose(){
		if (listener != null) {
			listener.onClose();
		}
	}

	protected void onReward(){
		if (listener != null) {
			listener.onReward();
		}
	}

	protected void onRewardCanceled(){
		if (listener != null) {
			listener.onRewardCanceled();
		}
	}

	abstract protected String getSdkKey();

	/**
	 * Java monitors are reentrant, so the nested synchronized blocks below, and calls into
	 * appendTrackUrl while holding this lock, do not block themselves.
	 */
	private static final Object ADSTIR_REWARD_TRACK_URL_FILELOCK = new Object();
	protected static final String ADSTIR_REWARD_STORE_URL_FILEMAME = "adstir_reward_store_url.dat";

	@SuppressLint("UseSparseArrays")
	protected static HashMap<Integer, Boolean> initialized = new HashMap<>();

	protected static SparseArray<AdapterBase> instances = new SparseArray<>();

	/**
	 * This field is static, so calling setAdId on any adapter changes the ID seen by all of them.
	 */
	protected static String adid;

	private AdstirInterstitialDistResponse distResponse;

	public String getAdId() {
		return AdapterBase.adid;
	}
	public void setAdId(String adid)
	{
		AdapterBase.adid = adid;
	}

	public AdstirInterstitialDistResponse getDistResponse() {
		return this.distResponse;
	}

	public void setDistResponse(AdstirInterstitialDistResponse dist)
	{
		this.distResponse = dist;
	}

	/**
	 * Replays every stored callback URL once. A line is dropped if its count does not parse, if
	 * its count is above 10, or if its URL does not start with "https". Each other line is
	 * requested with its count raised by one, and it is kept only when the response is null. For
	 * example, a line at 10 is tried once more and saved as 11, then dropped on the next pass.
	 */
	static public void hitStoredTrackUrl(Context context) {
		// Returning while offline keeps retry counts from rising with no chance of success.
		if (!Network.isConnected(context)) return;

		synchronized (ADSTIR_REWARD_TRACK_URL_FILELOCK) {
		FileInputStream fis = null;
		StringBuilder sb = new StringBuilder();
		try {
			fis = context.openFileInput(ADSTIR_REWARD_STORE_URL_FILEMAME);
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));

			String userAgent = Http.getUA(context);

			String line;
			while ((line = in.readLine()) != null) {
				String[] arr = line.split("\t");
				String url = arr[1];

				int count = 0;
				try {
					count = Integer.parseInt(arr[0]);
				} catch (NumberFormatException e) {
					continue;
				}

				// 10回以上失敗している場合は削除する
				if (count > 10) continue;

				count++;

				// http からはじまるURLは削除
				if (!url.startsWith("https")) continue;

				String html = Http.getHttp(url, 10, userAgent);
				if (html == null) {
					sb.append(count);
					sb.append("\t");
					sb.append(url);
					sb.append("\n");
				}
			}

			// The file is rebuilt by deleting it and appending the surviving lines, or it is
			// simply deleted when none survive.
			if (sb.length() > 0) {
				synchronized (ADSTIR_REWARD_TRACK_URL_FILELOCK) {
					clearStoredTrackUrl(context);
					appendTrackUrl(context, sb.toString());
				}
			}
			else {
				clearStoredTrackUrl(context);
			}
		} catch (Exception e) {
			// ストアに戻した URLがない場合
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
			}
		}
		}
	}

	// URLのストアファイルを削除する
	static private void clearStoredTrackUrl(Context context) {
		context.deleteFile(ADSTIR_REWARD_STORE_URL_FILEMAME);
	}

	/**
	 * リワードコールバックをストアする
	 */
	protected Thread getRewardCallbackThread() {
		// Builds the thread but does not start it; the caller must call start. If there is no
		// response in memory or no media user ID, the data is reloaded from the reward info file,
		// and the thread ends quietly if that load fails.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String useragent = Http.getUA(activity.getApplicationContext());
				String transaction = UUID.randomUUID().toString();

				AdstirInterstitialDistResponse distResponse = getDistResponse();
				if (distResponse == null || AdstirVideoAds.getMediaUserID() == null) {
					if (!loadRewardInfos()) {
						return;
					}
					distResponse = getDistResponse();
				}

				try {
					String currency = distResponse.getCurrency() != null ? distResponse.getCurrency() : "";
					String amount = distResponse.getAmount() != null ? distResponse.getAmount() : "";
					// The fields are joined with no separators. For example, spId 12, nid 3,
					// transaction "t", currency "", amount "5" and user "u" give "123t5u".
					String urlHashkey = "" + distResponse.getSpId() + distResponse.getNid() + transaction + currency + amount + AdstirVideoAds.getMediaUserID();

					String sign = Sha1.generate(urlHashkey);
					// The template must take these arguments in this order: spId, nid, encoded
					// user ID, ad ID, transaction, encoded currency, encoded amount and sign.
					String urlString = String.format(Locale.US, EndPointBase.rebase(getRewardedVideoCallbackUrl()), Integer.valueOf(distResponse.getSpId()), Integer.valueOf(distResponse.getNid()), URLEncoder.encode(AdstirVideoAds.getMediaUserID(), "UTF-8"), getAdId(), transaction, URLEncoder.encode(currency, "UTF-8"), URLEncoder.encode(amount, "UTF-8"), sign);

					// The URL is stored with count 0 before the first request, so
					// hitStoredTrackUrl can retry it if this thread never finishes.
					appendTrackUrl(activity.getApplicationContext(), "0\t" + urlString + "\n");

					// Up to 10 attempts are made, with a 60-second sleep after each failure. An
					// interrupt only cuts a sleep short. If every attempt fails, the line stays in
					// the file for hitStoredTrackUrl.
					for (int i2 = 0; i2 < 10; i2++) {
						String ret = Http.getHttp(urlString, 10, useragent);
						if (ret != null) {
							// 完了したら削除
							clearSpecifiedUrl(activity.getApplicationContext(), urlString);
							break;
						}
						try {
							Thread.sleep(60 * 1000);
						} catch (InterruptedException ignored) {}
					}
				} catch (Exception ignored) {}
			}
		});
		return thread;
	}

	/**
	 * Write errors are ignored, so the caller gets no sign that an entry was not stored.
	 */
	protected static void appendTrackUrl(Context context, String str) {
		synchronized (ADSTIR_REWARD_TRACK_URL_FILELOCK) {
		FileOutputStream fos = null;
		PrintWriter pw = null;
		try {
			fos = context.openFileOutput(ADSTIR_REWARD_STORE_URL_FILEMAME, Context.MODE_APPEND);
			pw = new PrintWriter(new OutputStreamWriter(fos,"UTF-8"));
			pw.print(str);
			pw.flush();
		} catch (Exception ignored) {
		} finally {
			try {
				if (fos != null) fos.close();
				if (pw != null) pw.close();
			} catch (Exception ignored) {}
		}
		}
	}

	/**
	 * Rewrites the file without every line equal to url, so duplicates go too. Unparseable and
	 * non-https lines are also dropped, and the remaining counts are kept as they are, not raised.
	 */
	protected static void clearSpecifiedUrl(Context context, String url) {
		synchronized (ADSTIR_REWARD_TRACK_URL_FILELOCK) {
		FileInputStream fis = null;
		StringBuilder sb = new StringBuilder();
		try {
			fis = context.openFileInput(ADSTIR_REWARD_STORE_URL_FILEMAME);
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));

			String line;
			while ((line = in.readLine()) != null) {
				String[] arr = line.split("\t");
				String u = arr[1];
				int count;

				try {
					count = Integer.parseInt(arr[0]);
				} catch (NumberFormatException ignored) {
					continue;
				}

				// http からはじまるURLか、指定したURL以外は残す
				if (u.equals(url)) continue;

				if (u.startsWith("https")) {
					sb.append(count);
					sb.append("\t");
					sb.append(u);
					sb.append("\n");
				}
			}
			if (sb.length() > 0) {
				synchronized (ADSTIR_REWARD_TRACK_URL_FILELOCK) {
					clearStoredTrackUrl(context);
					appendTrackUrl(context, sb.toString());
				}
			}
			else {
				clearStoredTrackUrl(context);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e){}
		}
		}
	}

	/**
	 * saveRewardInfos overwrites this file with a single key, so only the info from the last
	 * adapter that saved remains.
	 */
	protected static final String ADSTIR_REWARD_INFO_FILENAME = "adstir_reward_info.dat";
	private static final Object ADSTIR_REWARD_INFO_FILELOCK = new Object();

	abstract protected String getRewardedVideoCallbackUrl();
	/**
	 * Reads the whole file with newlines removed and parses it as JSON. It returns false if the
	 * file is missing or malformed, if the key is null or absent, or if spid, nid or ifa is
	 * missing. The "ifa" value is applied before spid and nid are read, so a record missing them
	 * still changes the shared ad ID. The stored "user" value is not read back.
	 */
	protected boolean loadRewardInfos() {
		FileInputStream fis = null;
		try {
			fis = activity.openFileInput(ADSTIR_REWARD_INFO_FILENAME);
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			String data = sb.toString();
			JSONObject json = new JSONObject(data);
			String key = getSdkKey();
			if (key != null && json.has(key))
			{
				JSONObject j = json.getJSONObject(key);
				AdapterBase.this.setAdId(j.getString("ifa"));

				AdstirInterstitialDistResponse dist = new AdstirInterstitialDistResponse();
				dist.setSpId(j.getInt("spid"));
				dist.setNid(j.getInt("nid"));
				if (j.has("currency")) {
					dist.setCurrency(j.getString("currency"));
				}
				if (j.has("amount")) {
					dist.setAmount(j.getString("amount"));
				}
				AdapterBase.this.setDistResponse(dist);
			}
			else {
				return false;
			}
		}
		catch (Exception e) {
			return false;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ignored) {}
		}
		return true;
	}

	/**
	 * Starts the same callback logic as getRewardCallbackThread before the file write, so the
	 * callback is sent even when saving fails. It returns true only when the JSON was written; a
	 * null response makes dist.getSpId throw, which leads to false.
	 */
	protected boolean saveRewardInfos() {
		synchronized (ADSTIR_REWARD_INFO_FILELOCK) {
			// リワード完了コールバック
			Thread rewardCompleteThread = new Thread(new Runnable() {
				@Override
				public void run() {
					String useragent = Http.getUA(activity.getApplicationContext());
					String transaction = UUID.randomUUID().toString();

					AdstirInterstitialDistResponse distResponse = getDistResponse();
					if (distResponse == null || AdstirVideoAds.getMediaUserID() == null) {
						if (!loadRewardInfos()) {
							return;
						}
						distResponse = getDistResponse();
					}

					try {
						// 未設定の通貨・数量は空文字として扱う
						String currency = distResponse.getCurrency() != null ? distResponse.getCurrency() : "";
						String amount = distResponse.getAmount() != null ? distResponse.getAmount() : "";
						String mediaUserID = AdstirVideoAds.getMediaUserID();

						String urlHashkey = "" + distResponse.getSpId() + distResponse.getNid() + transaction + currency + amount + mediaUserID;

						String sign = Sha1.generate(urlHashkey);
						String urlString = String.format(Locale.US, EndPointBase.rebase(getRewardedVideoCallbackUrl()), Integer.valueOf(distResponse.getSpId()), Integer.valueOf(distResponse.getNid()), URLEncoder.encode(mediaUserID, "UTF-8"), getAdId(), transaction, URLEncoder.encode(currency, "UTF-8"), URLEncoder.encode(amount, "UTF-8"), sign);

						appendTrackUrl(activity.getApplicationContext(), "0\t" + urlString + "\n");

						for (int i2 = 0; i2 < 10; i2++) {
							String ret = Http.getHttp(urlString, 10, useragent);
							if (ret != null) {
								// 完了したら削除
								clearSpecifiedUrl(activity.getApplicationContext(), urlString);
								break;
							}
							try {
								Thread.sleep(60 * 1000);
							} catch (InterruptedException ignored) {}
						}
					} catch (Exception ignored) {}
				}
			});
			rewardCompleteThread.start();

			// リワード情報を保存
			FileOutputStream fos = null;
			PrintWriter pw = null;
			try {
				final AdstirInterstitialDistResponse dist = getDistResponse();
				fos = activity.openFileOutput(ADSTIR_REWARD_INFO_FILENAME, Context.MODE_PRIVATE);

				// Uses double-brace initialization, with instance initializers in anonymous
				// JSONObject subclasses. org.json's put with a null value removes the key, so a
				// null currency or amount is left out, which the has checks in loadRewardInfos
				// allow for.
				final String value = new JSONObject(){
					{
						put(getSdkKey(), new JSONObject(){{
							put("spid", dist.getSpId());
							put("nid", dist.getNid());
							put("user", AdstirVideoAds.getMediaUserID());
							put("ifa", getAdId());
							put("currency", dist.getCurrency());
							put("amount", dist.getAmount());
						}});
					}
				}.toString();

				pw = new PrintWriter(new OutputStreamWriter(fos,"UTF-8"));
				pw.print(value);
				pw.flush();

				// The finally block still closes both streams after this return.
				return true;
			} catch (Exception ignored) {
			} finally {
				try {
					if (fos != null) fos.close();
					if (pw != null) pw.close();
				} catch (Exception ignored) {}
			}
			return false;
		}
	}

	protected static String getNowDate(){
		// The pattern uses the default locale and time zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		return df.format(date);
	}

	/**
	 * 空き容量を取得する
	 */
	protected boolean hasFreeSpace() {
		boolean ret = true;
		File file = activity.getFilesDir();
		// 空き容量を取得
		long freeSize = file.getFreeSpace();

		// 1048576 bytes is 1 MiB, and exactly that much free space still counts as too little.
		// File.getFreeSpace returns 0 for a path it cannot read, which also gives false.
		if (freeSize <= 1048576L) {
			ret = false;
		}

		return ret;
	}

	/**
	 * Configsから指定した広告の広告枠を取得する
	 */
	protected static ArrayList<AdstirInterstitialConfig> getAvailableConfigs(ArrayList<AdstirInterstitialConfig> configs, String className, String[] allowedTypes) {
		ArrayList<AdstirInterstitialSpot> spots = new ArrayList<AdstirInterstitialSpot>();

		for (AdstirInterstitialConfig config : configs) {
			if (config.getClassName().equals(className)) {
				ArrayList<AdstirInterstitialSpot> configSpots = config.getSpots();

				for (AdstirInterstitialSpot spot : configSpots) {
					if (AdapterBase.isAllowedType(allowedTypes, spot.getType())) {
						spots.add(spot);
					}
				}
			}
		}

		ArrayList<AdstirInterstitialConfig> ret = new ArrayList<AdstirInterstitialConfig>();
		if (spots.size() > 0) {
			AdstirInterstitialConfig nconfig = new AdstirInterstitialConfig();

			nconfig.setClassName(className);

			for (int i = 0; i < spots.size(); i++) {
				nconfig.addSpot(spots.get(i));
			}

			ret.add(nconfig);
		}

		return ret;
	}
}
