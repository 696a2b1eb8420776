/*
 * Shows an HTML ad inside a child MraidWebView and reloads it while the view is on screen. Window
 * visibility changes and a screen-state broadcast receiver drive start and stop. start creates and
 * adds the web view, then fetches an advertising id asynchronously. load then builds the page with
 * createHTML, loads it and schedules repeated loads at the refresh interval. Web view events are
 * forwarded to the optional Listener. stop destroys the web view and scheduler, so the next start
 * rebuilds both. The constructor normalizes the refresh interval once through setRefreshInterval,
 * and load and createHTML read the result.
 */
package com.jalreza.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import com.jalreza.common.Dip;
import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Log;
import com.jalreza.common.VisibilityCheck;
import com.jalreza.interstitial.EndPointBase;

import java.math.BigDecimal;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The top level object you use to show ad-stir ads.
 */
public class AdstirMraidView extends FrameLayout {

	/**
	 * AdstirMraidViewのリフレッシュ間隔のデフォルト（60秒）を取得。<br>
	 * ad-stirのサーバーには60秒指定を送ることになる。
	 */
	public static final long DEFAULT_INTERVAL = 60;
	/**
	 * 最小のリフレッシュ間隔（30秒）を取得。<br>
	 * 0より大きくこの値より低い間隔を指定した場合は、この値に設定される。
	 */
	public static final long MIN_INTERVAL = 30;
	/**
	 * リフレッシュを行わない設定。<br>
	 * ad-stirのサーバーにはリフレッシュ間隔を送らない。
	 */
	public static final long NO_INTERVAL = 0;
	/**
	 * AdstirMraidViewのリフレッシュ間隔をサーバーの設定に任せる設定。<br>
	 * ad-stirのサーバーへはこの間隔に設定された旨を送ることはせず、サーバーに自動判別させる。
	 */
	public static final long SSP_INTERVAL = -1;
	/**
	 * Selects which page createHTML builds: 0 gives the normal page, 1 to 4 give alternative pages
	 * with other script sources, and any other value gives an empty string. It is static, so a
	 * change applies to every instance at its next load.
	 */
	public static int TEST = 0;

	/**
	 * Null by default; each forwarding callback in load checks for null before calling it.
	 */
	private Listener listener = null;
	/**
	 * Callbacks with empty default bodies, so a subclass overrides only the events it needs; load
	 * connects them to MraidWebView events.
	 */
	public static class Listener {
		/**
		 * mraidモーダル表示を行う際に呼ばれるリスナー
		 * @param amv
		 */
		public void onPresentAdScreen(AdstirMraidView amv) {}	
		/**
		 * 正常にHTML読み込みが完了し初期化が完了した際に呼ばれるリスナー
		 * @param amv
		 */
		public void init(AdstirMraidView amv) {}
		/**
		 * mraidモーダルを閉じる際に呼ばれるリスナー
		 * @param amv
		 */
		public void onDismissAdScreen(AdstirMraidView amv) {}
		/**
		 * 「広告クリック等でスマートフォン現在アプリ外」に遷移する際に呼ばれるリスナ。
		 * @param amv
		 */
		public void onLeaveApplication(AdstirMraidView amv) {}	
	}

	/**
	 * Single-thread scheduler for periodic reloads. load creates it only when the refresh interval
	 * is positive, and stop shuts it down and clears it.
	 */
	private ScheduledExecutorService scheduler;
	/**
	 * Non-null only while registered with the activity, which lets registerReceiver and
	 * unregisterReceiver avoid registering twice or unregistering an unknown receiver.
	 */
	private BroadcastReceiver receiver;
	
	/**
	 * Set by start and cleared by stop, so it is null between a stop and the next start; the
	 * visibility callback and load check for null before using it.
	 */
	private MraidWebView webView;
	private final AdSize adsize;
	/**
	 * Passed as the base URL to loadHtml together with the page from createHTML; computed once per
	 * instance through EndPointBase.rebase.
	 */
	private final String baseUrl = EndPointBase.rebase("https://android.sdk.ad-stir.com/");

	private final String mediaId;
	private final int spotNo;
	
	/**
	 * Appended to the web view's user agent after a space, but only when start creates a new web
	 * view; a value set later takes effect after the next stop and start.
	 */
	private String appendUA = null;

	private VisibilityCheck mVisibilityCheck;

	// trueの場合、サーバーへのinterval値としてMIN_INTERVALを渡す
	private boolean mAdmob = false;
	// リフレッシュインターバル（秒）
	private long mRefreshInterval = DEFAULT_INTERVAL;

	/**
	 * Serves as context for system services, receiver registration and posting work to the UI
	 * thread. The XML constructor casts its context to Activity, so it can only be inflated inside
	 * an Activity.
	 */
	private final Activity activity;
	/**
	 * Package name of the host app, sent as the origin field of the ad request.
	 */
	private final String origin;

	/**
	 * Arguments are placeholders here; the private constructor reads the real values from the XML
	 * attributes.
	 */
	public AdstirMraidView(Context context, AttributeSet attrs) {
        this((Activity) context, attrs, null, 0, null, DEFAULT_INTERVAL);
    }

    /**
     * デフォルトのリフレッシュインターバルでAdstirMraidViewのインスタンス作成を行う。<br>
     * 新規作成されたインスタンスはViewとして貼り付けるだけで動作する。
     * リスナー等を必要とする場合はインスタンス作成後、setListener等で行う必要がある。
     * @param activity
     * @param media
     * @param spot
     * @param adsize
     */
    public AdstirMraidView(Activity activity,String media, int spot, AdSize adsize){
        this(activity, null, media, spot, adsize, DEFAULT_INTERVAL);
    }

    /**
     * AdstirMraidViewのインスタンス作成を行う。<br>
     * 新規作成されたインスタンスはViewとして貼り付けるだけで動作する。
     * リスナー等を必要とする場合はインスタンス作成後、setListener等で行う必要がある。
     * @param activity
     * @param media
     * @param spot
     * @param adsize
     * @param refreshInterval 秒単位のリフレッシュインターバル
     * <br> 30以上を指定の場合は、その設定に従う
     * <br> SSP_INTERVALはad-stirサーバーに対してはリフレッシュ
     * <br> インターバルの設定は行わず、リフレッシュインターバルはサーバー側の設定に従う
     * <br> NO_INTERVALはリフレッシュしない
     * <br> 0より大きく30未満であった場合は、最小設定（30秒）に設定
     */
    public AdstirMraidView(Activity activity, String media, int spot, AdSize adsize, long refreshInterval) {
        this(activity, null, media, spot, adsize, refreshInterval);
    }
    
    /**
     * コンストラクタ
     * @param activity
     * @param attrs
     * @param media
     * @param spot
     * @param adsize
     * @param refreshInterval
     */
    private AdstirMraidView(Activity activity, AttributeSet attrs, String media, int spot, AdSize adsize, long refreshInterval) {
        super(activity, attrs);

        String m = media;
        int s = spot;

        // When inflated from XML, the media, spot, adsize and refresh_interval attributes replace
        // the arguments. A missing media attribute leaves mediaId null, and start then returns
        // early. spot has no fallback and must be a numeric string.
        if (attrs != null) {
	        m = attrs.getAttributeValue(null, "media");
	        String tmpSpot = attrs.getAttributeValue(null, "spot");
	        String tmpSize = attrs.getAttributeValue(null, "adsize");
	        String tmpInterval = attrs.getAttributeValue(null, "refresh_interval");
	        if (tmpInterval != null) {
	        	refreshInterval = Long.parseLong(tmpInterval);
	        }

	        // The attribute must be "width,height", for example "320,50", which gives
	        // AdSize(320,50). Any other number of comma parts leaves adsize as passed, which is
	        // null for the XML constructor, so start never loads.
	        if (tmpSize != null) {
		        String[] aa = tmpSize.split(",");
		        if (aa.length == 2) {
		        	adsize = new AdSize(Integer.parseInt(aa[0]), Integer.parseInt(aa[1]));
		        }
	        }
	        s = Integer.parseInt(tmpSpot);
        }
        this.adsize = adsize;

        this.mediaId = m;
        this.spotNo = s;
        this.activity = activity;

        
        this.origin =  activity.getPackageName();
        // Maps the requested interval onto the local reload interval and the server flag before
        // anything reads them.
        setRefreshInterval(refreshInterval);

        this.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
        // Starts cookie syncing and accepts cookies so ad content can keep cookies across loads;
        // expired cookies are dropped first.
        CookieSyncManager.createInstance(activity);
		CookieSyncManager.getInstance().startSync();
	    CookieManager.getInstance().setAcceptCookie(true);
	    CookieManager.getInstance().removeExpiredCookie();


	    this.mVisibilityCheck = new VisibilityCheck(activity);
	    this.mVisibilityCheck.setVisibilityTrackerListener(new VisibilityCheck.VisibilityTrackerListener() {
			@Override
			public void getVisibleArea(double per) {
				// Truncates the ratio toward zero to one decimal, for example 0.57 becomes 0.5,
				// before passing it to the page's setInViewRatio function.
				final double rate = new BigDecimal(per).setScale(1, BigDecimal.ROUND_DOWN).doubleValue();
				// After stop the web view is gone, so visibility updates are dropped until the
				// next start.
				if (webView != null) {
					webView.queueJS("setInViewRatio(" + rate + ")");
				}
			}
		});
	    mVisibilityCheck.addView(this, 0);
	}

    /**
     * renderJSに渡す画面生成に必要なデータをJSONにして格納
     * @param activity
     * @param mediaId
     * @param spotNo
     * @param origin
     * @param test
     * @param refreshInterval
     * @param interstitial
     * @param reloadParameter
     * @param videoSupport
     * @return
     */
    private String createHTML(final Activity activity, final String mediaId, final int spotNo, final String origin, String test, Long refreshInterval, boolean interstitial, String reloadParameter, boolean videoSupport) {
    	// Builds the adstir_vars JSON object and embeds it in the page template chosen by TEST.
    	JSONObject varJson = new JSONObject();
    	try {
			varJson.put("ver", "3.0");
			varJson.put("platform", "webview");
			varJson.put("origin", origin);
			varJson.put("app_id", mediaId);
			varJson.put("ad_spot", spotNo);
			varJson.put("video_support", videoSupport ? 1 : 0);
			// The test parameter receives the advertising id from load. When it is non-null it is
			// sent as uid together with a fixed id value; otherwise both keys are omitted.
			if (test != null) {
				varJson.put("id", "google");
				varJson.put("uid", test);
			}

			// A null value from getRefreshIntervalParam omits the interval key, which leaves the
			// interval to the server.
			if (refreshInterval != null) {
				varJson.put("interval", refreshInterval.longValue());
			}

			// mraid_type is sent only when MraidWebView.mraidOn() is true. For fullscreen sizes
			// the orientation is read from the current configuration, and it is read again on each
			// load.
			if (MraidWebView.mraidOn()) {
				if (interstitial) {
					if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						varJson.put("mraid_type", "interstitial_portrait");
					} else {
						varJson.put("mraid_type", "interstitial_landscape");
					}
				} else {
					varJson.put("mraid_type", "inline");
				}
			}

			varJson.put("sdk_vendor", "adstir");
			varJson.put("sdk_version", Integer.toString(21104));

			// Copies each entry of SUPPORT into the JSON array, in order.
			varJson.put("supported_functions", new JSONArray() {{
				for (String support : webView.SUPPORT) {
					put(support);
				}
			}});


			if (reloadParameter != null) {
				varJson.put("reload_parameter", reloadParameter);
			}

			varJson.put("use_sdk_ivw", 1);


		    // Location keys are included only after setLocation has supplied a non-null value.
		    // Model and OS release are always included.
		    JSONObject attr = new JSONObject();
		    if (location != null) {
		        attr.put("lat", location.getLatitude());
		        attr.put("long", location.getLongitude());
		        attr.put("acc", location.getAccuracy());
		    }
			attr.put("model", Build.MODEL);
			attr.put("osv", Build.VERSION.RELEASE);
			// The SIM operator string is split as MCC (first three digits) and MNC (the rest), so
			// "310260" gives mcc 310 and mnc 260. Parsing to int drops leading zeros. Any
			// exception skips the remaining keys and is swallowed.
			try {
			    TelephonyManager tm = (TelephonyManager)this.activity.getSystemService(Context.TELEPHONY_SERVICE);
			    String networkOperator = tm.getSimOperator();
			    if (networkOperator != null) {
			        attr.put("mcc", Integer.parseInt(networkOperator.substring(0, 3)));
			        attr.put("mnc", Integer.parseInt(networkOperator.substring(3, networkOperator.length())));
			    }
			} catch (Exception e) {
			    // 各機種によっては取れないので止める処理はしない
			}
			varJson.put("attr", attr);
		} catch (JSONException e) {
		}

	    // The catch above is empty, so if a put fails, the keys added before the failure are still
	    // embedded.
	    StringBuilder html = new StringBuilder();
	    if (TEST == 0) {
			html.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
			html.append("<meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>");
			html.append("<title>Adstir RTB</title><style type='text/css'>html, body{ margin:0;\npadding:0;}body{ text-align: center;}</style>");
			html.append("<script type=\"text/javascript\">window.addEventListener(\"load\", function(event){alert(\"adstir://{'function':'onLoad','parameters':[]}\");});</script>");
			html.append("</head>\n<body>");
			html.append("<script type=\"text/javascript\" src=\"").append(MraidWebView.gerMraidJS()).append("\"></script>");
			html.append("<script type=\"text/javascript\">var adstir_vars = ").append(varJson.toString()).append(";</script>");
			html.append("<script type=\"text/javascript\" src=\"").append(EndPointBase.rebase("https://js.ad-stir.com/js/adstir.js?20120726")).append("\"></script>");
			html.append("</body>\n</html>");
	    } else if (TEST == 1) {
			html.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
			html.append("<meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>");
			html.append("<title>Adstir RTB</title><style type='text/css'>html, body{ margin:0;\npadding:0;}body{ text-align: center;}</style>");
			html.append("<script type=\"text/javascript\">window.addEventListener(\"load\", function(event){alert(\"adstir://{'function':'onLoad','parameters':[]}\");});</script>");
			html.append("</head>\n<body>");
			html.append("<script type=\"text/javascript\" src=\"").append(MraidWebView.gerMraidJS()).append("\"></script>");
			html.append("<script type=\"text/javascript\">var adstir_vars = ").append(varJson.toString()).append(";</script>");
			html.append("<script type=\"text/javascript\">adstir_vars.debug={url:{adtag:\"//test.ad-stir.com/sdk/nend.php2\",\float:\"//js.ad-stir.com/js/adstir_float.js\"}};</script>");
			html.append("<script type=\"text/javascript\" src=\"https://adstir-stage-js.s3-ap-northeast-1.amazonaws.com/js/adstir_nortus.dev.js\"></script>");
			html.append("</body>\n</html>");
	    } else if (TEST == 2) {
			html.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
			html.append("<meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>");
			html.append("<title>Adstir RTB</title><style type='text/css'>html, body, body > *{ margin:0;\npadding:0;}body{ text-align: center;}</style>");
			html.append("<script type=\"text/javascript\">window.addEventListener(\"load\", function(event){alert(\"adstir://{'function':'onLoad','parameters':[]}\");});</script>");
			html.append("</head>\n<body>");
			html.append("<script type=\"text/javascript\" src=\"").append(MraidWebView.gerMraidJS()).append("\"></script>");
			html.append("<script type=\"text/javascript\" src=\"https://test.ad-stir.com/tmp/mraidad.php2\"></script>");
			html.append("</body>\n</html>");
	    } else if (TEST == 3) {
			html.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
			html.append("<meta charset='UTF-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'>");
			html.append("<title>Adstir RTB</title><style type='text/css'>html, body, body > *{ margin:0;\npadding:0;}body{ text-align: center;}</style>");
			html.append("<script type=\"text/javascript\">window.addEventListener(\"load\", function(event){alert(\"adstir://{'function':'onLoad','parameters':[]}\");});</script>");
			html.append("</head>\n<body>");
			html.append("<iframe src=\"https://ad.fout.jp/5163/?ra=1187333\" style=\"border: 0px;\" width=\"320\" height=\"50\" frameborder=\"0\" scrolling=\"no\"></iframe>");
			html.append("</body>\n</html>");
	    } else if (TEST == 4) {
			html.append("<!DOCTYPE HTML>\n<html lang='ja'><head>");
			html.append("<meta charset='UTF-8'><meta name='viewport' content='user-scalable=no, width=device-width, initial-scale=1.0'>");
			html.append("<title>Adstir RTB</title><style type='text/css'>html, body { margin:0; padding:0;}</style>");
			html.append("<script type=\"text/javascript\">window.addEventListener(\"load\", function(event){alert(\"adstir://{'function':'onLoad','parameters':[]}\");});</script>");
			html.append("</head>\n<body>");
			html.append("<script type=\"text/javascript\" src=\"").append(MraidWebView.gerMraidJS()).append("\"></script>");
			html.append("<script type=\"text/javascript\" src=\"https://test.ad-stir.com/sdk/expand.php2\"></script>");
			html.append("</body>\n</html>");
	    }
		// Empty when TEST matches none of the modes.
		return html.toString();
	}

    /*
     * @see android.widget.FrameLayout#onWindowVisibilityChanged(int)
     * 画面遷移時、スクリーンOFF等でアクティビティから離れる可能性のある操作を行った時の
     * 処理を行う
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Any state other than VISIBLE unregisters the receiver and stops. Stopping destroys the
        // web view, so becoming visible again loads a fresh ad in a new web view.
        if (visibility == View.VISIBLE) {
            this.registerReceiver();
            this.start();
        } else {
            this.unregisterReceiver();
            this.stop();
        }
    }

    /*
     * @see android.view.ViewGroup#onDetachedFromWindow()
     * アクティビティから離れる直前に必要な処理を行う
     */
    @Override
    protected void onDetachedFromWindow() {
        // Runs the same teardown as a hidden window, so neither the receiver nor the scheduler
        // outlives the view.
        this.unregisterReceiver();
        this.stop();
        super.onDetachedFromWindow();
    }

    /**
     * BROADCASTを登録する
     * 画面ON/OFF操作、ロック解除時(USER_PRESENT)の監視を行う
     */
    private void registerReceiver() {
        // Drops any earlier receiver first, so repeated VISIBLE notifications never leave two
        // receivers registered.
        if (this.receiver != null) {
            this.activity.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
        IntentFilter filter = null;
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Screen off stops the ad. Screen on restarts only if the keyguard does not
                // restrict input; otherwise start waits for USER_PRESENT after unlock.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    stop();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    KeyguardManager km =(KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    if (km != null && !km.inKeyguardRestrictedInputMode()){
                        start();
                    }
                } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    start();
                }
            }
          };
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction(Intent.ACTION_SCREEN_OFF);
        receiverFilter.addAction(Intent.ACTION_SCREEN_ON);
        receiverFilter.addAction(Intent.ACTION_USER_PRESENT);
        filter = receiverFilter;
        this.activity.registerReceiver(receiver, filter);
    }

    /**
     * 先にregisterReceiverで登録したBroadcastの解除
     */
    private void unregisterReceiver() {
        if (this.receiver != null) {
            this.activity.unregisterReceiver(receiver);
            this.receiver = null;
        }
    }

    private Location location;
    
    private boolean isStart = false;
    
    /**
     * MRAIDインライン広告、フルスクリーン広告表示準備開始
     */
    private void start() {
        // Nothing loads without a positive size, a positive spot and a media id. The isStart guard
        // ignores repeated calls, for example SCREEN_ON on an unlocked device followed by
        // USER_PRESENT, until stop resets it.
        if (this.adsize == null || this.adsize.getWidth(this.activity) <= 0 || this.adsize.getHeight(this.activity) <= 0
                || this.spotNo <= 0 || this.mediaId == null || isStart) {
            return;
        }
        isStart = true;
        // The web view is reused only if it still exists; after stop it is null, so a new one is
        // built. A fullscreen size selects the interstitial type, and any other size selects the
        // inline type.
        if (this.webView == null) {
        	if (adsize.fullscreen()) {
        		this.webView = new MraidWebView(this.activity, this, MraidWebView.Type.interstitial, adsize.getWidth(this.activity), adsize.getHeight(this.activity), false);
        	} else {
        		this.webView = new MraidWebView(this.activity, this, MraidWebView.Type.inline1, adsize.getWidth(this.activity), adsize.getHeight(this.activity), false);
        	}

            this.webView.setMediaId(this.mediaId);
            this.webView.setSpotNo(this.spotNo);
        	if (this.appendUA != null) {
                this.webView.getSettings().setUserAgentString(
                		this.webView.getSettings().getUserAgentString() + " " + appendUA);
        	}

            this.addView(this.webView);
        }

        // The advertising id arrives through a callback, and load is posted to the UI thread
        // because it touches views. Exceptions are only logged, so a failed load leaves the view
        // empty and does not crash the host.
        GooglePlayId.getGooglePlayId(this.activity, new GooglePlayId.GooglePlayIdListenner() {
            @Override
            public void returnGooglePlayId(final String gid) {
                try {
                	AdstirMraidView.this.activity.runOnUiThread(new Runnable(){
                		@Override
                		public void run() {
                	        try {
                                load(gid, null);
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
    }

    @SuppressLint("SetJavaScriptEnabled")
	private void load(final String gid, String reloadParameter) {
        if (this.webView != null) {
            // Replaced on every load. reload re-enters load with the same advertising id and the
            // parameter supplied by the page.
            webView.listener = new MraidWebView.Listener() {
				@Override
				public void reload(String parameter) {
					load(gid, parameter);
				}

				@Override
				public void returnApp() {
        			if (AdstirMraidView.this.listener != null) {
        				AdstirMraidView.this.listener.onDismissAdScreen(AdstirMraidView.this);
        			}
				}

				@Override
				public void openOther() {
        			if (AdstirMraidView.this.listener != null) {
        				AdstirMraidView.this.listener.onLeaveApplication(AdstirMraidView.this);
        			}
				}

				@Override
				public void openModal() {
        			if (AdstirMraidView.this.listener != null) {
        				AdstirMraidView.this.listener.onPresentAdScreen(AdstirMraidView.this);
        			}
				}

				@Override
				public void mraidInit() {
        			if (AdstirMraidView.this.listener != null) {
        				AdstirMraidView.this.listener.init(AdstirMraidView.this);
        			}
				}
            };

            // No new page is loaded while isDialog reports true, or while there is no network. The
            // scheduler below is still set up, so a later tick can retry.
            if (!this.webView.isDialog()) {
                ConnectivityManager cs = (ConnectivityManager)(
            			this.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
        		if (isConnected(cs)) {
                	// Stops the current page before loading the newly built HTML.
                	this.webView.stop();
                	String html = this.createHTML(activity, mediaId, spotNo, origin, gid, this.getRefreshIntervalParam(), adsize.fullscreen(), reloadParameter, this.webView.isVideoSupport());
                	webView.loadHtml(this.baseUrl, html);
                }
            }
            // Created only once per start. With an interval of 60, the first reload comes 60
            // seconds after this load, and each later one 60 seconds after the previous tick
            // posted its load. An interval of 0, which includes the server-controlled setting,
            // creates no scheduler.
            if (this.scheduler == null && this.getRefreshInterval() > 0) {
                this.scheduler = Executors.newScheduledThreadPool(1);
                this.scheduler.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                load(gid, null);
                            }
                        });
                    }
                }, this.getRefreshInterval(), this.getRefreshInterval(), TimeUnit.SECONDS);
            }
        }
    }

    /**
     * MRAIDインライン広告、フルスクリーン広告表示準備停止
     */
    private void stop() {
    	// The field is cleared before the old web view is destroyed, so callbacks that run
    	// meanwhile see null. Any reload already posted to the UI thread then finds a null web
    	// view and does nothing.
    	isStart = false;
    	MraidWebView webView = this.webView;
    	this.webView = null;
        if (webView != null) {
        	webView.stop();
            if (webView.getParent() == this) {
                this.removeView(webView);
            }
            webView.destroy();
        }
        if (this.scheduler != null && !scheduler.isShutdown()) {
            this.scheduler.shutdownNow();
            this.scheduler = null;
        }
    }

    /**
     * ネットワーク接続状態チェック
     * @param connectivityManager
     * @return
     */
    private boolean isConnected(ConnectivityManager connectivityManager) {
        // Returns false for a null manager or no active network. If the query throws, it returns
        // true so that loading is attempted anyway.
        if (connectivityManager != null) {
            try {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    return networkInfo.isConnected();
                }
            } catch (Exception e) {
				Log.e(e);
				return true;
			}
        }
        return false;
    }

	/**
	 * 登録したリスナーを取得
	 * @return
	 */
	public Listener getListener() {
		return listener;
	}

	/**
	 * リスナー登録
	 * @param listener
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}

    /**
     * FULL marks a dimension that is resolved from the display at call time and converted with
     * Dip.pxToDip; other values are returned as given, in the same units.
     */
    public static class AdSize {
    	private static final int FULL = -1;
		final private int width;
    	final private int height;
    	public AdSize(int width, int height) {
    		this.width = width;
    		this.height = height;
    	}

		public static final AdSize Size320x50 = new AdSize(320,50);
		public static final AdSize Size300x250 = new AdSize(300,250);
		public static final AdSize Size320x100 = new AdSize(320,100);
		public static final AdSize Size300x100 = new AdSize(300,100);
		public static final AdSize SizeFullScreen = new AdSize(FULL,FULL);

		public int getWidth(Activity activity) {
			if (this.width != FULL) {
				return this.width;
			} else {
				int p = activity.getWindowManager().getDefaultDisplay().getWidth();
				return Dip.pxToDip(activity, p);
			}
		}
		public int getHeight(Activity activity) {
			if (this.height != FULL) {
				return this.height;
			} else {
				int p = activity.getWindowManager().getDefaultDisplay().getHeight();
				return  Dip.pxToDip(activity, p);
			}
		}
		/**
		 * True only when both dimensions are FULL. AdSize(FULL, 50) resolves its width from the
		 * display but still counts as an inline size.
		 */
		public boolean fullscreen() {
			return (this.height == FULL && this.width == FULL);
		}
    }

	/**
	 * Read only when start creates a web view, so it must be set before the view first becomes
	 * visible to affect the first load.
	 */
	public void setAppendUA(String ua) {
	    this.appendUA = ua;
	}

	private long getRefreshInterval(){
		return mRefreshInterval;
	}

	/**
	 * ad-stirサーバーに送るinterval値。送らない場合はnull
	 * @return
	 */
	private Long getRefreshIntervalParam(){
		// The server-controlled setting sends MIN_INTERVAL even though no local refresh runs.
		// NO_INTERVAL omits the key, and any other value is sent as is.
		if (mAdmob) {
			return MIN_INTERVAL;
		} else if (NO_INTERVAL == mRefreshInterval) {
			return null;
		} else {
			return mRefreshInterval;
		}
	}

	private void setRefreshInterval(long refreshInterval) {
		// Examples: -1 sets the server flag with no local refresh; 45 keeps 45; 10 is raised to
		// 30; 0 or -5 mean no refresh.
		if (SSP_INTERVAL == refreshInterval) {
			this.mAdmob = true;
			this.mRefreshInterval = NO_INTERVAL;
		} else if (MIN_INTERVAL <= refreshInterval) {
			this.mAdmob = false;
			this.mRefreshInterval = refreshInterval;
		} else if (0 < refreshInterval) {
			this.mAdmob = false;
			this.mRefreshInterval = MIN_INTERVAL;
		} else {
			this.mAdmob = false;
			this.mRefreshInterval = NO_INTERVAL;
		}
	}

    /**
     * Read by createHTML, so a new location applies from the next load onward.
     */
    public void setLocation(Location location) {
    	this.location = location;
	}

}
