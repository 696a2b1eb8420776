package com.jalreza.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.jalreza.common.Dip;
import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.fullscreen.mediationadapter.AdapterBase;
import com.jalreza.fullscreen.mediationadapter.AdapterFactory;
import com.jalreza.interstitial.EndPointBase;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MraidWebView extends WebView {
	/**
	 * Second instance created by openModalNewWebView; resize detaches it, destroys it and clears
	 * this field.
	 */
	private MraidWebView wv2;
	/**
	 * Registered only while the window is visible; forwards configuration changes to the page as
	 * the new device size.
	 */
	private BroadcastReceiver receiver;
	protected final Activity activity;
	/**
	 * Host layout that receives this view on resize and the adapter's ad view; null for the second
	 * instance, so there resize only changes its size.
	 */
	protected final FrameLayout adstir;
	protected final int defaultW;
	protected final int defaultH;
	private AdapterBase adapter;
	public static final int SDK_VER = 21104;
	public static final String SDK_VER_STRING = "2.11.4";
	public Listener listener = null;
	private String mediaId;
	private int spotNo;
	private Dialog dialog;
	/**
	 * Function names advertised to the page in the ready string; buildSupport fills it from
	 * SUPPORT_DEFAULT, plus "inlineVideo" when isVideoSupport holds.
	 */
	public ArrayList<String> SUPPORT = null;
	/**
	 * Last visibility reported to the page; onLayout compares it with isShown so setViewable is
	 * queued only when the value changes.
	 */
	private boolean shown = false;
	/**
	 * Selects which script address gerMraidJS returns.
	 */
	public static boolean TEST = false;
	public static final String[] SUPPORT_DEFAULT = new String[]{
		"init",
		"useMraid",
		"resize",
		"openModalThisWebView",
		"openModalNewWebView",
		"openBrowser",
		"openVideo",
		"closeWebView",
		"reload",
		"awakeNative"
	};

	public static String getSDKVersion(){
		return SDK_VER_STRING;
	}
	public static final boolean mraidOn(){
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);

	}
	public interface Listener{
		public void openOther();
		public void openModal();
		public void returnApp();
		public void reload(final String adId);
		public void mraidInit();
	}
	public enum Type{
		interstitial,
		inline1,
		inline2
	}
	/**
	 * Built once in the constructor and queued by init every time the page sends init.
	 */
	private final String readyString;
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public MraidWebView(final Activity activity,final FrameLayout adstir,final Type t,final int defaultW,final int defaultH,final boolean useCustomClose) {
		super(activity);

		this.activity = activity;
		this.adstir = adstir;
		this.defaultH = defaultH;
		this.defaultW = defaultW;

		size(defaultW, defaultH);

		shown = isShown();

		// API 11 to 16 get a software layer and API 17 and later a hardware layer. isVideoSupport
		// reads this layer type, so buildSupport must run after this block.
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)){
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		buildSupport();
		// Example: Type interstitial, no custom close, 320x50 and a 360x640 dp screen give
		// ready({sdk:"21104",type:"interstitial",customCloseButton:false,defaultWidth:320,defaultHeight:50,deviceWidth:360,deviceHeight:640,supportFunctions:[...]}).
		String ready = "";
		ready +=    "ready({";
		ready +=    "sdk:\"" + MraidWebView.SDK_VER + "\",";
		ready +=    "type:\"" + t.toString() + "\",";
		ready +=    "customCloseButton:" +
				(useCustomClose ? "true" : "false") + ",";
		ready +=    "defaultWidth:" + defaultW + ",";
		ready +=    "defaultHeight:" + defaultH + ",";
		final Display display = activity.getWindowManager().getDefaultDisplay();
		ready +=    "deviceWidth:" + pxDip(display.getWidth()) + ",";
		ready +=    "deviceHeight:" + pxDip(display.getHeight()) + ",";
		ready +=    "supportFunctions:";
		// An anonymous JSONArray subclass fills itself from SUPPORT in an instance initializer, so
		// SUPPORT must already be built.
		ready +=    new JSONArray(){{
			for(final String name : SUPPORT){
				put(name);
			}
		}}.toString();
		readyString = ready + "})";

		// JavaScript carries the whole bridge; multiple-window support is what routes window.open
		// to onCreateWindow.
		getSettings().setJavaScriptEnabled(true);
		getSettings().setSupportMultipleWindows(true);
		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		setHorizontalScrollBarEnabled(false);
		setBackgroundColor(Color.TRANSPARENT);
		getSettings().setSupportZoom(true);

		getSettings().setAppCacheEnabled(true);
		getSettings().setAppCacheMaxSize(1024 * 1024 * 1);

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			setWebViewClient(new WebViewClientAPI11(this));
		}else{
			setWebViewClient(new WebViewClientAPI10(this));
		}
		setWebChromeClient(mWebChromeClient);


	}
	/**
	 * Throws on every call, so instances can only come from the public constructor.
	 */
	private MraidWebView(final Context context) throws Exception{
		super(context);
		throw new Exception();
	}

	private int dipPx(int dip){
		return Dip.dipToPx(activity, dip);
	}
	private int pxDip(int px){
		return Dip.pxToDip(activity, px);
	}
	/**
	 * Takes width and height in dp and replaces the layout params with FrameLayout params in
	 * pixels.
	 */
	protected void size(int w,int h){
		setLayoutParams(new FrameLayout.LayoutParams(dipPx(w), dipPx(h)));
	}

	private void buildSupport(){
		SUPPORT = new ArrayList<String>();
		for(final String name : SUPPORT_DEFAULT){
			SUPPORT.add(name);
		}
		if(!isVideoSupport()) return;
		SUPPORT.add("inlineVideo");
	}
	/**
	 * Runs on every layout pass; shown is flipped only when isShown differs from it.
	 */
	protected void onLayout(
			final boolean changed,
			final int left,
			final int top,
			final int right,
			final int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if(shown == isShown()) return;
		shown = !shown;
		if (shown) {
			queueJS("setViewable(true)");
		}else{
			queueJS("setViewable(false)");
		}
	}
	/**
	 * Before the first load the queue is null and the call is dropped. Otherwise the script is
	 * queued, and injectJS sends it only when the page is ready.
	 */
	public void queueJS(String js){
		if (sendJSList != null) {
			sendJSList.add(js);
		}
		injectJS();
	}
	/**
	 * Sends one queued script per UI-thread task and then posts itself again until the queue is
	 * empty. It stops while init is false or the page is loading; items stay queued until
	 * onPageFinished, onLoad or init trigger another drain.
	 */
	public void injectJS() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (sendJSList == null || !init || loading) return;
				final String js = sendJSList.poll();
				if (js == null) {
					return;
				}
				// Example: "setViewable(true)" is loaded as
				// "javascript:window.adstir_mraid_connector.setViewable(true);".
				loadJS("javascript:window.adstir_mraid_connector." + js + ";");
				injectJS();
			}
		});
	}

	/**
	 * Replaced with a new queue on each load, which drops any calls still pending for the previous
	 * page.
	 */
	private Queue<String> sendJSList = null;
	private boolean init = false;
	/**
	 * Removes any native adapter, shows the view and resets the bridge, so nothing is injected
	 * until the new page sends init.
	 */
	public void loadUrl(final String url) {
		clearAdapter();
		setVisibility(View.VISIBLE);
		mraid = false;
		loading = true;
		init = false;
		sendJSList = new LinkedBlockingQueue<String>();
		super.loadUrl(url);
	}
	public void loadHtml(final String base, final String html) {
		clearAdapter();
		setVisibility(View.VISIBLE);
		mraid = false;
		loading = true;
		init = false;
		sendJSList = new LinkedBlockingQueue<String>();
		super.loadDataWithBaseURL(
				base,
				html,
				"text/html",
				"UTF8",
				"");
	}

	/**
	 * Goes straight to WebView.loadUrl. Routing scripts through the overridden loadUrl would wipe
	 * the queue and the init and loading flags.
	 */
	public void loadJS(final String url) {
		super.loadUrl(url);
	}

	/**
	 * While this flag is set, shouldOverrideUrlLoading lets ordinary links load inside this view;
	 * each load clears it again.
	 */
	private void useMraid(){
		mraid = true;
	}
	/**
	 * Does nothing without an adapter; otherwise it removes the ad view from the host, destroys
	 * the adapter and drops it.
	 */
	protected void clearAdapter(){
		if (adapter == null) return;
		if (adstir != null) {
			adstir.removeView(adapter.getAdView());
		}
		adapter.destoryImple();
		adapter = null;
	}
	/* ネイティブビデオがサポートされているか */
	@SuppressLint("NewApi")
	public boolean isVideoSupport(){
		// False on API 11 to 16 as well, because the constructor sets a software layer there.
		if(
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ||
				getLayerType() != View.LAYER_TYPE_HARDWARE
		) return false;
		return true;
	}

	/**
	 * Puts this view back into the host at w by h dp, tearing down any second instance. If a
	 * dialog is open it calls returnApp and dismisses it. The view is removed from its current
	 * parent first, because addView rejects a view that still has one.
	 */
	private void resize(final int w,final int h){
		size(w, h);
		if (adstir != null) {
			final ViewParent vp = getParent();
			if(vp != null && vp instanceof ViewGroup){
				((ViewGroup)vp).removeView(this);
			}
			adstir.addView(this);
		}

		if (wv2 != null) {
			final MraidWebView wv = wv2;
			final ViewParent vp = wv.getParent();
			if(vp != null && vp instanceof ViewGroup){
				((ViewGroup)vp).removeView(wv);
			}
			wv2 = null;
			wv.destroy();
		}

		if (dialog == null) return;
		if (listener != null) {
			listener.returnApp();
		}
		dialog.dismiss();
		dialog = null;

	}

	/**
	 * Element 1 of ja carries "params", "class" and "fallback"; element 0 is the ad id used for
	 * reload if the adapter fails. A JSON error before the try block propagates to the command
	 * dispatcher.
	 */
	protected void awakeNative(JSONArray ja) throws JSONException {
		// The %s marks where the fallback markup goes; the page also loads the bridge script from
		// the gerMraidJS address.
		String html = ""
				+ "<!DOCTYPE HTML>"
				+ "<html lang=\"ja\">"
				+ "<head>"
				+ "<meta charset=\"UTF-8\">"
				+ "<meta name=\"viewport\" content=\"user-scalable=no, width=device-width, initial-scale=1.0\">"
				+ "<style type='text/css'>html, body{ margin:0;padding:0;}body{text-align: center;}</style>"
				+ "</head>"
				+ "<script type=\"text/javascript\" src=\""+ gerMraidJS() +"\"></script>"
				+ "%s</body></html>";

		final HashMap<String, String> param = new HashMap<String, String>();
		final JSONObject jo = ja.getJSONObject(1);
		final JSONObject p = jo.getJSONObject("params");
		for(Iterator<String> it = p.keys(); it.hasNext();){
			String key = it.next();
			param.put(key, p.getString(key));
		}
		// Put after the page's params, so these two keys always hold this view's default size.
		param.put("adsizeH", Integer.toString(defaultH));
		param.put("adsizeW", Integer.toString(defaultW));
		adapter = AdapterFactory.getAdapter("com.jalreza.webview.mediationadapter." + jo.getString("class"), param);
		final String reloadParam = ja.optString(0);

		try{
			if (adapter == null) {
				// No adapter for the given class: the fallback markup is loaded into this view
				// through loadHtml.
				loadHtml(null, String.format(html, jo.getString("fallback")));
			}else{
				adapter.fetch(activity,new AdapterBase.AdapterListener(){
					@Override
					public void onReceived() {
						// Once the native ad arrives this view is hidden and the adapter's view,
						// added to the host below, shows instead.
						setVisibility(View.GONE);
					}
					@Override
					public void onClicked() {
						if (listener == null) return;
						listener.openOther();
					}
					@Override
					public void onFailed() {
						// Failure removes the native view, shows this view again and asks the host
						// to reload.
						clearAdapter();
						setVisibility(View.VISIBLE);
						if (reloadParam != null) {
							reload(reloadParam);
						}
					}
					
				});
				// fetch can call onFailed, which nulls the adapter, so it is checked again before
				// its view is added.
				if (adapter != null) {
					adstir.addView(adapter.getAdView());
				}
			}
		}catch(Exception e){
			clearAdapter();
			if (reloadParam != null) {
				reload(reloadParam);
			}
			Log.e(e);
		}

	}
	public boolean isDialog(){
		return dialog != null;
	}

	private boolean mraid = false;
	protected boolean loading = false;

	/**
	 * init is set first so the queued calls can drain. ready is queued ahead of the current
	 * visibility, so the page receives ready first.
	 */
	private void init(){
		init=true;
		queueJS(readyString);
		if (shown) {
			queueJS("setViewable(true)");
		} else {
			queueJS("setViewable(false)");
		}
		if (listener != null) {
			listener.mraidInit();
		}
	}

	/**
	 * The dialog constructor moves this view into its centered frame; a back press queues
	 * returnInline1WV to the page.
	 */
	private void openModalThisWebView(int w,int h){
		dialog = new MraidDialog(activity,this,dialogListener);

		size(w, h);
		dialog.show();
		if (listener != null) {
			listener.openModal();
		}

	}
	/**
	 * Unregistering first means repeated visibility events never leave two receivers registered.
	 */
	private void registerReceiver() {
		unregisterReceiver();
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				final String a = i.getAction();
				if (!a.equals(Intent.ACTION_CONFIGURATION_CHANGED)) return;
				final Display display = activity.getWindowManager().getDefaultDisplay();
				// Device width and height are sent in dp, matching the values in the ready string.
				queueJS("setDeviceWidth(" + pxDip(display.getWidth()) + ")");
				queueJS("setDeviceHeight(" + pxDip(display.getHeight()) + ")");
			}
		};
		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		activity.registerReceiver(receiver, f);
	}

	private void unregisterReceiver() {
		if (receiver == null) return;

		activity.unregisterReceiver(receiver);
		receiver = null;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if(visibility == View.VISIBLE){
			registerReceiver();
		}else{
			unregisterReceiver();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		unregisterReceiver();
		super.onDetachedFromWindow();
	}

	/**
	 * c is the custom-close flag. The second instance has no host layout, and its listener
	 * forwards openOther and openModal to this view's listener. Its returnApp queues
	 * returnInline1WV into this page.
	 */
	private void openModalNewWebView(int w, int h, boolean c,String url){
		wv2 = new MraidWebView(activity, null, MraidWebView.Type.inline2,w,h,c);
		dialog = new MraidDialog(activity,wv2,dialogListener);

		wv2.listener = wv2Listener;
		wv2.loadUrl(url);
		wv2.size(w, h);
		dialog.show();
		if (listener != null) {
			listener.openModal();
		}
	}

	/**
	 * Passes mediaId and spotNo along with the intent, then tells the listener the user is leaving
	 * the app.
	 */
	private void sendIntent(final String action,final String url,final String mType){
		com.jalreza.common.Intent.send(activity, action, url, mType, mediaId, spotNo);
		if (listener == null) return;
		listener.openOther();
	}
	private void openBrowser(String url){
		sendIntent(android.content.Intent.ACTION_VIEW, url, "text/html");
	}
	private void openVideo(String url){
		sendIntent(android.content.Intent.ACTION_VIEW, url, "video/mp4");
	}
	public void closeWebView(){
		stop();
		if (listener != null) {
			listener.returnApp();
		}
	}
	public void reload(final String adId){
		if (listener == null) return;
		listener.reload(adId);
	}
	/**
	 * Loading about:blank resets the queue and flags. resize then restores the default size,
	 * destroys any second instance and dismisses any dialog.
	 */
	public void stop() {
		stopLoading();
		loadUrl("about:blank");
		resize(defaultW, defaultH);
		stopLoading();
	}
	final private WebChromeClient mWebChromeClient = new WebChromeClient() {
		@Override
		public void onConsoleMessage(final String message, final int lineNumber, final String sourceID) {
		}
		@SuppressLint("NewApi")
		@Override
		public boolean onCreateWindow(final WebView view, final boolean omSubframe, final boolean userGesture, final Message resultMsg) {
			try{
			if (resultMsg.obj == null || !(resultMsg.obj instanceof WebViewTransport)) return false;

			final WebViewTransport transport = (WebViewTransport) resultMsg.obj;
			final WebView iframeView = new WebView(activity);
			iframeView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					try{
					iframeView.stopLoading();
					iframeView.setWebChromeClient(null);
					iframeView.setWebViewClient(null);
					removeView(iframeView);
					iframeView.destroy();
					openBrowser(url);
					return true;
					}catch(Throwable e){
						Log.e(e);
					}
					return false;
				}

			});
			iframeView.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
			transport.setWebView(iframeView);
			resultMsg.sendToTarget();
			return true;
			}catch(Throwable e){
				Log.e(e);
			}
			return false;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, final String mraidurl,
								 JsResult result) {
            /* Alerts carry adstir:// commands from the page; the dialog itself is always cancelled */
			Log.d(mraidurl);	
			// Only alerts carrying this prefix are treated as commands; any other alert is
			// cancelled and ignored.
			if(mraidurl.startsWith("adstir://")){
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						// Strips the nine-character prefix. Example:
						// {"function":"resize","parameters":["320","250"]} leads to
						// resize(320,250) in dp.
						final String json = mraidurl.substring(9);
						try{
							final JSONObject jo = new JSONObject(json);

							final String func = jo.getString("function");
							// "parameters" is required for every function, init included; if it is
							// missing a JSONException is logged and nothing runs.
							final JSONArray param = jo.getJSONArray("parameters");
							if ("init".equals(func)) {
								init();
							}else if ("useMraid".equals(func)) {
								useMraid();
							}else if ("resize".equals(func)) {
								final int w = Integer.parseInt(param.getString(0));
								final int h = Integer.parseInt(param.getString(1));
								resize(w,h);
							}else if ("openModalThisWebView".equals(func)) {
								final int w = Integer.parseInt(param.getString(0));
								final int h = Integer.parseInt(param.getString(1));
								openModalThisWebView(w,h);
							}else if ("openModalNewWebView".equals(func)) {
								final int w = Integer.parseInt(param.getString(0));
								final int h = Integer.parseInt(param.getString(1));
								// Only the string "1" turns on the custom close button.
								final boolean c = "1".equals(
										param.getString(2)
								);
								final String url = param.getString(3);

								openModalNewWebView(w, h, c, url);
							}else if ("openBrowser".equals(func)) {
								openBrowser(param.getString(0));
							}else if ("openVideo".equals(func)) {
								openVideo(param.getString(0));
							}else if ("closeWebView".equals(func)) {
								closeWebView();
							}else if ("reload".equals(func)) {
								reload(param.getString(0));
							}else if ("awakeNative".equals(func)) {
								awakeNative(param);
							}else if ("onLoad".equals(func)) {
								final String ua = Http.getUA(activity.getApplicationContext());
								if(ua.isEmpty()) return;
								final Matcher m = Pattern.compile("Chrome/([0-9]+)").matcher(ua);
								if(!m.find() || m.group(1).isEmpty() || Integer.parseInt(m.group(1)) < 63) return;
								loading = false;
								injectJS();
							}
						}catch(JSONException e){
							Log.e(e);
						}catch(Exception e){
							Log.e(e);
						}
					}
				});
			}

			// Every alert is cancelled, so no alert dialog ever appears; returning true marks it
			// handled.
			result.cancel();
			return true;
		}
	};

	final private Listener wv2Listener = new Listener(){
		@Override
		public void openOther() {
			if (listener != null) {
				listener.openOther();
			}
		}
		@Override
		public void openModal() {
			if (listener != null) {
				listener.openModal();
			}
		}

		// Closing the second instance only tells this page through returnInline1WV.
		@Override
		public void returnApp() {
			queueJS("returnInline1WV()");
		} 
		@Override
		public void mraidInit() {
		}
		@Override
		public void reload(String adId) {
		}
	};

	/**
	 * Run by MraidDialog after a back press has already dismissed the dialog.
	 */
	final private Runnable dialogListener = new Runnable() {
		@Override
		public void run() {
			queueJS("returnInline1WV()");
		}
	};
	/**
	 * Tracks loading from page start and finish, and routes links to intents or the browser.
	 */
	static private class WebViewClientAPI10 extends WebViewClient {
		protected final MraidWebView wv;
		public WebViewClientAPI10(MraidWebView wv) {
			this.wv = wv;
		}
		@Override
		public void onPageFinished(final WebView view, final String url) {
			// Finishing a page clears loading and sends any calls queued while it loaded, provided
			// init has arrived.
			wv.loading = false;
			wv.injectJS();
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			wv.loading = true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            /* tel:, mailto: and sms: go to the matching intent; other links open in the browser unless MRAID is in use */
			try {
				if(url == null) return false;
				if(url.startsWith("tel:")) {
					wv.sendIntent(android.content.Intent.ACTION_DIAL, url, null);
					return true;
				}else if(url.startsWith("mailto:") || url.startsWith("sms:")) {
					wv.sendIntent(android.content.Intent.ACTION_SENDTO, url, null);
					return true;
				}else if(!wv.mraid){
					wv.openBrowser(url);
					return true;
				}
			} catch (final Throwable t) {
				Log.e(t);
			}
			return false;
		}
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	static private class WebViewClientAPI11 extends WebViewClientAPI10 {
		public WebViewClientAPI11(MraidWebView wv) {
			super(wv);
		}

		/**
		 * Any request ending in "/mraid.js" is answered with the script fetched from the
		 * gerMraidJS address. On an error it returns null and the WebView loads the request
		 * itself.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,String url){
			if(url == null || !url.endsWith("/mraid.js")) return super.shouldInterceptRequest(view, url);

			WebResourceResponse ret = null;
			// Both catch blocks break and success ends the loop, so the script is fetched at most
			// once per request.
			while(ret == null){
				try{
					ret =  new WebResourceResponse("text/javasctipt", "utf-8", new URL(gerMraidJS()).openConnection().getInputStream());
				}catch(MalformedURLException e){
					Log.e(e);
					break;
				}catch(IOException e){
					Log.e(e);
					break;
				}
			}
			return ret;
		}
	}
	/**
	 * Fullscreen dialog without a title bar that shows the given web view centered in a
	 * wrap-content frame. orientation holds the activity's requested orientation, and -100 means
	 * none is saved.
	 */
	private static class MraidDialog extends Dialog {
		private final FrameLayout centerLayout;
		private final Activity activity;
		private final FrameLayout rootLayout;
		private int orientation = -100;
		private final MraidWebView wv;
		private final Runnable backPressed;
		public MraidDialog(Activity context,MraidWebView inlineWV,Runnable closeWV) {
			super(context,
					android.R.style.Theme_NoTitleBar_Fullscreen
			);

			rootLayout = new FrameLayout(context);

			wv = inlineWV;
			backPressed = closeWV;

			activity = context;
			setContentView(rootLayout);

			centerLayout = new FrameLayout(context);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);
			centerLayout.setLayoutParams(lp);
			rootLayout.addView(centerLayout);

			ViewParent vp = wv.getParent();
			if(vp != null && vp instanceof ViewGroup){
				((ViewGroup)vp).removeView(wv);
			}
			centerLayout.addView(wv);
			this.setOwnerActivity(context);
			// Locks the orientation at once; the -100 check keeps the first saved orientation when
			// onStart runs again on show.
			onStart();
		}
		@Override
		protected void onStart() {
			lockOrientation();
		}
		@Override
		protected void onStop() {
			unlockOrientation();
		}
		@Override
		public void onBackPressed() {
			// super dismisses the dialog before the callback runs.
			super.onBackPressed();
			if (backPressed == null) return;
			backPressed.run();
		}
		/**
		 * API 18 and later use SCREEN_ORIENTATION_LOCKED. Older versions map the configuration and
		 * rotation to a fixed value. Example: portrait at ROTATION_90 gives REVERSE_PORTRAIT, and
		 * landscape at ROTATION_0 gives LANDSCAPE.
		 */
		private void lockOrientation() {
			if(orientation == -100) {
				orientation = activity.getRequestedOrientation();
			}

			if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			}else{
				Configuration config = activity.getResources().getConfiguration();
				Display display = activity.getWindowManager().getDefaultDisplay();
				int rotation = display.getRotation();

				if(config.orientation == Configuration.ORIENTATION_LANDSCAPE
						&& rotation == Surface.ROTATION_0) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				if(config.orientation == Configuration.ORIENTATION_LANDSCAPE
						&& rotation == Surface.ROTATION_180) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
				if(config.orientation == Configuration.ORIENTATION_PORTRAIT
						&& rotation == Surface.ROTATION_90) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}
				if(config.orientation == Configuration.ORIENTATION_PORTRAIT
						&& rotation == Surface.ROTATION_270) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				if(config.orientation == Configuration.ORIENTATION_PORTRAIT
						&& rotation == Surface.ROTATION_0) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				if(config.orientation == Configuration.ORIENTATION_PORTRAIT
						&& rotation == Surface.ROTATION_180) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}
				if(config.orientation == Configuration.ORIENTATION_LANDSCAPE
						&& rotation == Surface.ROTATION_90) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				if(config.orientation == Configuration.ORIENTATION_LANDSCAPE
						&& rotation == Surface.ROTATION_270) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}

		}
		/**
		 * Restores the saved orientation, if any, and resets the marker so the next lock saves it
		 * again.
		 */
		private void unlockOrientation() {
			if(orientation != -100) {
				activity.setRequestedOrientation(orientation);
			}
			orientation = -100;
		}
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}
	public void setSpotNo(int spotNo) {
		this.spotNo = spotNo;
	}
	/**
	 * In TEST mode it returns the test script address; otherwise it returns the production address
	 * passed through EndPointBase.rebase.
	 */
	static public String gerMraidJS(){
		return TEST ? "https://test.ad-stir.com/tmp/mraidjs_android.php2" : EndPointBase.rebase("https://js.ad-stir.com/js/mraid_android.js");
	}
}
