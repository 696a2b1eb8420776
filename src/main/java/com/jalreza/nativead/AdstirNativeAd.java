/*
 * Fetches one native ad for a media id and spot number, either straight from the ad server or
 * through a mediation adapter that the server names. getAd starts a load only when none is
 * running; loadAd reads the user agent on the main looper, waits for the Google Play id, then
 * makes the HTTP request on a new thread. A reply with a "med" object goes to startMediation,
 * whose adapter answers through getAdapterListener; any other reply is parsed directly into an
 * AdstirNativeAdResponse. Mediation failures retry with the failed network excluded, HTTP and
 * parse failures end the load at once, and each delivered response is kept for destroy.
 */
package com.jalreza.nativead;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.common.Network;
import com.jalreza.interstitial.EndPointBase;
import com.jalreza.nativead.mediationadapter.AdapterBase;
import com.jalreza.nativead.mediationadapter.AdapterFactory;
import com.jalreza.nativead.mediationadapter.AdapterListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native広告を表示するクラス
 */
public class AdstirNativeAd {
	/**
	 * distRetry counts from 0 up to this value, so after the first attempt up to ten more
	 * mediation loads run before onNoDistFailed.
	 */
	protected static final int MAX_RETRY_COUNT = 10;
	
	// 接続タイムアウト時間
	private static final int TIMEOUT = 10;
	
	// 広告配信サーバを指定
	private static int TEST = 0;
	
	private final Activity context;
	private final String mediaId;
	private final int spotNo;
	private final String origin;
	
	private AdapterBase adapter;
	private Location location;
	
	// 現在の再配信数
	private int distRetry = 0;
	
	// 現在の広告取得状態
	private volatile boolean isLoading = false;
	
	// 除外設定
	protected ArrayList<String> excludes = new ArrayList<String>();
	/**
	 * Parsed from a mediation reply, with -1 meaning absent; onFailed adds id to excludes, and
	 * getURL sends gid, id and fgid back on the retried request.
	 */
	private int id = -1;
	private int gid = -1;
	private int fgid = -1;
	
	private AdstirNativeAdListener listener = null;
	
	/**
	 * Each response delivered through onReceive is added here so that destroy() can destroy it.
	 */
	private ArrayList<AdstirNativeAdResponse> destroyList = new ArrayList<AdstirNativeAdResponse>();
	
	// 詳細設定のプロパティ
	private String sponsoredText = null;
	/**
	 * A null or false value leaves the matching query parameter out of the request URL.
	 */
	private Integer titleLength = null;
	private Integer descriptionLength = null;
	private Integer ctaLength = null;
	private boolean image = false;
	private boolean icon = false;
	private boolean rating = false;
	private boolean landingPageUrl = false;
	
	public AdstirNativeAd(final Activity context, final String mediaId, final int spotNo) {
		this.context = context;
		this.mediaId = mediaId;
		this.spotNo = spotNo;
		
		this.origin = context.getPackageName();
	}
	
	/**
	 * 配信サーバを指定します。
	 * 
	 * @param test
	 *		配信サーバ
	 */
	public static void setEndPoint(final int test) {
		AdstirNativeAd.TEST = test;
	}
	
	/**
	 * 配信サーバを取得します.
	 * 
	 * @return
	 *		エンドポイント
	 */
	private static String getEndPoint() {
		// TEST 0, the field's starting value, picks the first host; 1 and 2 pick staging hosts,
		// and any other value passes null to EndPointBase.rebase.
		if (TEST == 0) {
			return "https://api.nativeserver.example/nad";
			
		} else if (TEST == 1) {
			return "https://stage-api.nativeserver.example/nad";
			
		} else if (TEST == 2) {
			return "https://stage04-api.nativeserver.example/nad";
			
		} else {
			return null;
		}
	}
	
	/**
	 * メディエーションアダプタのコールバック
	 * 
	 * @return
	 * 		メディエーションアダプタのコールバック
	 */
	protected AdapterListener adapterListener;
	/**
	 * One listener is created lazily and shared by every fetch of this instance; it reads the
	 * adapter field at callback time, so it reports on the adapter startMediation created last.
	 */
	protected AdapterListener getAdapterListener() {
		if (adapterListener == null) {
			adapterListener = new AdapterListener() {
				@Override
				public void onFailed() {
					AdstirNativeAd.this.onFailed();
				}
				
				@Override
				public void onReceived() {
					// A success without a result parameter counts as a failure and goes through
					// the retry path.
					if (adapter.getResultParam() == null) {
						onFailed();
						
					} else {
						final AdstirNativeAdResponse response = AdstirNativeAdResponse.buildResponse(adapter, adapter.getResultParam(), adapter.getRate());
						onReceive(response);
					}
				}

				@Override
				public void onClicked() {}
			};
		}
		
		return adapterListener;
	}
	
	/**
	 * 広告を読み込みます。
	 */
	public void getAd() {
		// A call during a running load is only logged; a fresh load clears the exclusions and ids
		// left by the previous one, so its first request is unfiltered.
		if (!isLoading) {
			isLoading = true;
			excludes.clear();
			
			resetIds();
			
			loadAd();
			
		} else {
			Log.d("The Native Ad is loading in this instance.");
		}
	}
	
	/**
	 * 広告を読み込みます.
	 */
	private void loadAd() {
		try {
			// The user agent and Google Play id are fetched from the main looper, and the blocking
			// network call then gets its own thread.
			final Handler handler = new Handler(context.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						final String ua = Http.getUA(context);
						
						GooglePlayId.getGooglePlayId(context, new GooglePlayId.GooglePlayIdListenner() {
							@Override
							public void returnGooglePlayId(final String gid) {
								try {
									final Thread getView = new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												// Here gid is the Google Play id from the callback,
												// not the gid field; getURL sends it as uid.
												final String response = Http.getHttp(AdstirNativeAd.this.getURL(gid), TIMEOUT, ua);
												
												if (response != null && response.length() > 0) {
													JSONObject json = new JSONObject(response);
													
													if (json.has("med")) {
														AdstirNativeAd.this.startMediation(json);
														
													} else {
														final AdstirNativeAdResponse adstirNativeAdResponse = AdstirNativeAdResponse.getAdResponse(context, response, ua, mediaId, spotNo);
														
														if (adstirNativeAdResponse != null) {
															AdstirNativeAd.this.onReceive(adstirNativeAdResponse);
															
														} else {
															AdstirNativeAd.this.onNoDistFailed();
														}
													}
													
													// Returning keeps a handled reply from also reaching
													// onNoDistFailed; null or empty bodies and
													// exceptions fall through to it and end the load
													// without a retry.
													return;
												}
											} catch (JSONException e) {
												Log.e(e);
												
											} catch (Exception e) {
												Log.e(e);
											}
											
											AdstirNativeAd.this.onNoDistFailed();
										}
									});
									
									getView.start();
									
								} catch (Exception e) {
									Log.e(e);
								}
							}
						});
					} catch (Exception e) {
						Log.e(e);
					}
				}
			});
		} catch (Exception e) {
			Log.e(e);
		}
	}
	
	/**
	 * メディエーション接続を処理します。
	 * 
	 * @param json
	 *		広告取得結果JSON
	 */
	private void startMediation(final JSONObject json) {
		final HashMap<String, String> params = new HashMap<String, String>();
		
		try {
			final JSONObject med = json.getJSONObject("med");
			
			final String className = med.getString("class");
			
			final JSONObject medParams = med.getJSONObject("params");
			
			Iterator<String> keys = medParams.keys();
			
			while (keys.hasNext()) {
				final String key = keys.next();
				
				params.put(key, medParams.getString(key));
			}
			
			// Each id arrives as a string; a missing key resets the field to -1, and a non-numeric
			// value throws into the catch below, which retries.
			if (json.has("id")) {
				id = Integer.parseInt(json.getString("id"));
				
			} else {
				id = -1;
			}
			
			if (json.has("gid")) {
				gid = Integer.parseInt(json.getString("gid"));
				
			} else {
				gid = -1;
			}
			
			if (json.has("fgid")) {
				fgid = Integer.parseInt(json.getString("fgid"));
				
			} else {
				fgid = -1;
			}
			
			// The class name is resolved inside the mediationadapter package, e.g. "Foo" becomes
			// com.jalreza.nativead.mediationadapter.Foo; a null adapter counts as a failure.
			adapter = AdapterFactory.getAdapter("com.jalreza.nativead.mediationadapter." + className, params);
			
			if (adapter == null) {
				onFailed();
				
			} else {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// startMediation runs on the background HTTP thread, so fetch is moved to
						// the UI thread.
						adapter.fetch(context, getAdapterListener());
					}
				});
			}
		} catch (Exception e) {
			onFailed();
		}
	}
	
	/**
	 * 広告取得URLを返す
	 * 
	 * @return 広告取得のURL
	 */
	private String getURL(final String id) {
		final HashMap<String, String> params = new HashMap<String, String>();
		
		final Random random = new Random();
		
		params.put("platform", "webview");
		params.put("ut", Integer.toString(random.nextInt()));
		params.put("origin", origin);
		params.put("app_id", mediaId);
		params.put("ad_spot_no", Integer.toString(spotNo));
		// First two characters of the default locale, e.g. "ja_JP" gives "ja".
		params.put("locale", Locale.getDefault().toString().substring(0, 2));
		
		if (id != null) {
			params.put("id", "google");
			params.put("uid", id);
		}
		
		params.put("sdk_vendor", "examplevendor");
		params.put("sdk_version", Integer.toString(21104));
		
		// 取得できていれば位置情報も渡す
		if (location != null) {
			params.put("lat", String.valueOf(location.getLatitude()));
			params.put("long", String.valueOf(location.getLongitude()));
			params.put("acc", String.valueOf(location.getAccuracy()));
		}
		
		params.put("model", Build.MODEL);
		params.put("osv", Build.VERSION.RELEASE);
		params.put("connt", Network.getNetworkEnvName(context.getApplicationContext()));
		
		// 除外設定
		final StringBuilder sb = new StringBuilder();
		
		// Joins the excluded ids with commas and then drops the trailing comma, e.g. ["5", "7"]
		// gives "5,7".
		for (final String exclude : excludes) {
			sb.append(exclude);
			sb.append(",");
		}
		
		final String exclude = sb.toString();
		
		if (!exclude.isEmpty()) {
			params.put("exclude_network", exclude.substring(0, exclude.length() - 1));
		}
		
		// 除外設定
		if (!excludes.isEmpty()) {
			// Reached only on retries, since in this class excludes gains entries only in
			// onFailed.
			if (fgid != -1) {
				params.put("force_group", String.valueOf(fgid));
			}
			
			// Sent only when both are known, e.g. gid 3 and id 5 give delete_log_network "3,5".
			if (gid != -1 && this.id != -1) {
				final StringBuilder deleteLog = new StringBuilder();
				deleteLog.append(gid);
				deleteLog.append(",");
				deleteLog.append(this.id);
				
				String delete = deleteLog.toString();
				if (!delete.isEmpty()) {
					params.put("delete_log_network", deleteLog.toString().substring(0, delete.length()));
				}
			}
		}
		
		try {
			// The SIM operator string is split after three characters into mcc and mnc, e.g.
			// "44010" gives 440 and 10, with leading zeros dropped by parseInt; any exception is
			// swallowed, so values not yet added are left out.
			final TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = manager.getSimOperator();
			if (networkOperator != null) {
				params.put("mcc", String.valueOf(Integer.parseInt(networkOperator.substring(0, 3))));
				params.put("mnc", String.valueOf(Integer.parseInt(networkOperator.substring(3, networkOperator.length()))));
			}
		} catch (Exception e){}
		
		// プロパティ
		if (getSponsoredText() != null) {
			params.put("native_pr_text", getSponsoredText());
		}
		
		if (getTitleLength() != null) {
			params.put("native_title_l", getTitleLength().toString());
		}
		
		if (getDescriptionLength() != null) {
			params.put("native_desc_l", getDescriptionLength().toString());
		}
		
		if (getCtaLength() != null) {
			params.put("native_cta_l", getCtaLength().toString());
		}
		
		if (isImage()) {
			params.put("native_img", "1");
		}
		
		if (isIcon()) {
			params.put("native_icon", "1");
		}
		
		if (isRating()) {
			params.put("native_rate", "1");
		}
		
		if (isLandingPageUrl()) {
			params.put("native_lp", "1");
		}
		
		return Http.makeURL(EndPointBase.rebase(getEndPoint()), params);
	}
	
	public AdstirNativeAdListener getListener() {
		return listener;
	}
	
	/**
	 * リスナーを設定する.
	 * 
	 * @param listener
	 *		コールバック
	 */
	public void setListener(AdstirNativeAdListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 広告取得成功時の処理
	 */
	private void onReceive(final AdstirNativeAdResponse response) {
		// A success ends the load: exclusions and the retry count are cleared, and isLoading is
		// reset so getAd can start another load.
		excludes.clear();
		isLoading = false;
		distRetry = 0;
		
		destroyList.add(response);
		
		final AdstirNativeAdListener listener = getListener();
		
		if (listener != null) {
			listener.onReceive(response);
		}
	}
	
	/**
	 * 広告取得失敗時の処理
	 */
	private void onFailed() {
		// Retries call loadAd directly, so isLoading stays true and the failed reply's id is kept,
		// then sent as exclude_network on the next request.
		if (distRetry < MAX_RETRY_COUNT) {
			distRetry++;
			
			if (id != -1) {
				excludes.add(String.valueOf(id));
			}
			
			loadAd();
			
		} else {
			onNoDistFailed();
		}
	}
	
	/**
	 * Final failure: resets the retry count and the loading flag, then tells the listener.
	 */
	private void onNoDistFailed() {
		distRetry = 0;
		isLoading = false;
		
		AdstirNativeAdListener listener = getListener();
		
		if (listener != null) {
			listener.onFailed();
		}
	}
	
	/**
	 * インスタンス破棄するときに呼ぶ. 
	 */
	public void destroy() {
		if (!destroyList.isEmpty()) {
			for(final AdstirNativeAdResponse response : destroyList){
				response.destroy();
			}
		}
	}
	
	/**
	 * IDリセット
	 */
	private void resetIds() {
		this.fgid = -1;
		this.gid = -1;
		this.id = -1;
	}
	
	/**
	 * SponsoredText
	 * 
	 * @return SponsoredText
	 */
	public String getSponsoredText() {
		return sponsoredText;
	}
	
	public void setSponsoredText(String sponsoredText) {
		this.sponsoredText = sponsoredText;
	}
	
	public Integer getTitleLength() {
		return titleLength;
	}
	
	/**
	 * The deprecated setters still take effect; getURL sends each value that is set.
	 */
	@Deprecated
	public void setTitleLength(Integer titleLength) {
		this.titleLength = titleLength;
	}
	
	public Integer getDescriptionLength() {
		return descriptionLength;
	}
	
	@Deprecated
	public void setDescriptionLength(Integer descriptionLength) {
		this.descriptionLength = descriptionLength;
	}
	
	public Integer getCtaLength() {
		return ctaLength;
	}
	
	@Deprecated
	public void setCtaLength(Integer ctaLength) {
		this.ctaLength = ctaLength;
	}
	
	public boolean isImage() {
		return image;
	}
	
	@Deprecated
	public void setImage(boolean image) {
		this.image = image;
	}
	
	public boolean isIcon() {
		return icon;
	}
	
	@Deprecated
	public void setIcon(boolean icon) {
		this.icon = icon;
	}
	
	/**
	 * ratingが必要な場合に設定します。
	 * @return
	 *          ratingの値を取得する場合、true。 そうでなければ、false。
	 */
	public boolean isRating() {
		return rating;
	}
	
	@Deprecated
	public void setRating(boolean rating) {
		this.rating = rating;
	}
	
	/**
	 * LandingPageURLが必要な場合に設定します。
	 * @return
	 *          LandingPageURLを取得する場合、true。 そうでなければ、false。
	 */
	public boolean isLandingPageUrl() {
		return landingPageUrl;
	}
	
	@Deprecated
	public void setLandingPageUrl(boolean landingPageUrl) {
		this.landingPageUrl = landingPageUrl;
	}
	
	/**
	 * Location Setting
	 * 
	 * @param location
	 * 		Location
	 */
	public void setLocation(Location location){
		// When non-null, latitude, longitude and accuracy are added to later request URLs.
		this.location = location;
	}
}
