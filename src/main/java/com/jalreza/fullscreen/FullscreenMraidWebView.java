/*
 * Shows a fullscreen ad that is either rendered as HTML in this web view or supplied by a
 * mediation adapter named in the ad info. The constructor records the view's size in dips once,
 * after its first layout. awakeNative passes that size, or the defaults if no layout has run, to
 * the adapter with the other parameters. The adapter's view goes into the adstir container, and
 * this view is hidden once the adapter receives an ad. If no adapter can be created, the fallback
 * HTML is loaded; if the adapter fails, the view reloads with the first ad info entry. Loading any
 * URL or HTML first tears down the current adapter.
 */
package com.jalreza.fullscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.jalreza.common.Dip;
import com.jalreza.common.Log;
import com.jalreza.fullscreen.mediationadapter.AdapterBase;
import com.jalreza.fullscreen.mediationadapter.AdapterFactory;
import com.jalreza.webview.MraidWebView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenMraidWebView extends MraidWebView{
	private AdapterBase adapter;
	/**
	 * Measured size in dips; -1 means no layout pass has run yet, so awakeNative uses defaultH and
	 * defaultW instead.
	 */
	private int height = -1; 
	private int width = -1;
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@SuppressWarnings("deprecation")
	public FullscreenMraidWebView(Activity activity, FrameLayout layout, Type type, int DEFAULT_W, int DEFAULT_H, boolean resize) {
		super(activity, layout, type, DEFAULT_W, DEFAULT_H, resize);
		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// The listener removes itself after recording the size, so only the first layout is kept
		// and later layout passes do not change height and width.
		ViewTreeObserver.OnGlobalLayoutListener ogll = new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				try{
					height = Dip.pxToDip(FullscreenMraidWebView.this.activity, getHeight());
					width = Dip.pxToDip(FullscreenMraidWebView.this.activity, getWidth()); 
					// removeOnGlobalLayoutListener is only available from API 16
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
						getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}else{
						getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}catch(Exception e){
					Log.d(e);
				} 
			}
		};
		getViewTreeObserver().addOnGlobalLayoutListener(ogll);
	} 
	@Override
	protected void size(int w, int h) {
		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@Override
	protected void awakeNative (JSONArray adinfo)throws JSONException {
		final String html = "<!DOCTYPE HTML><html lang=\"ja\"><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"user-scalable=no, width=device-width, initial-scale=1.0\"><style type='text/css'>" 
				+ "html, body{ margin:0;padding:0;}body{text-align: center;}"  
				+ "</style></head><script type=\"text/javascript\" src=\"" + MraidWebView.gerMraidJS() + "\"></script>%s</body></html>"; 
		Map<String, String> param = new HashMap<String, String>();
		// Index 1 holds the ad entry: a params object, the adapter class name and fallback HTML.
		// Index 0 is read below as the reload parameter.
		JSONObject adinfo_1 = adinfo.getJSONObject(1); 
		JSONObject jparam = adinfo_1.getJSONObject("params");
		Iterator<String> keyIter = jparam.keys();
		while(keyIter.hasNext()){
			String key = keyIter.next();
			param.put(key, jparam.getString(key));
		}
		if(height != -1 && width != -1){
			param.put("adsizeH", Integer.toString(height));
			param.put("adsizeW", Integer.toString(width));
		}else{
			param.put("adsizeH", Integer.toString(defaultH));
			param.put("adsizeW", Integer.toString(defaultW));
		}
		// The class name is appended to this package prefix; getAdapter returns null when the
		// class cannot be loaded or built, which selects the fallback branch.
		adapter = AdapterFactory.getAdapter("com.jalreza.fullscreen.mediationadapter." + adinfo_1.getString("class"), param);
		final String reloadParam = adinfo.optString(0);
		try{
			if(adapter == null){
				try {
					// The fallback markup is put into the template at its %s; if this throws, the
					// view reloads instead.
					loadHtml(null, String.format(html, adinfo_1.getString("fallback"))); 
				} catch (Exception e) {
					if(reloadParam != null){
						reload(reloadParam);
					}
				}
			} else {
				adapter.fetch(activity, new AdapterBase.AdapterListener() {
					@Override
					public void onReceived() {
						// The adapter shows its own view in the container, so the web view is
						// hidden.
						setVisibility(View.GONE);
					}
					@Override
					public void onFailed() {
						// The failed adapter is dropped and the web view shown again before
						// reloading.
						clearAdapter();
						setVisibility(View.VISIBLE);
						if(reloadParam != null){
							reload(reloadParam);
						}
					}
					@Override
					public void onClicked() {
						if(listener != null){
							listener.openOther();
						}
					}
				});
				// Checked again because a synchronous onFailed during fetch has already cleared
				// the adapter.
				if(adapter != null){
					adstir.addView(adapter.getAdView());
				}
			}
		}catch(Exception e){
			if(reloadParam != null){
				reload(reloadParam);
			}
			Log.e(e);
		}
	}

	@Override
	protected void clearAdapter() {
		if(adapter != null){
			adstir.removeView(adapter.getAdView());
			adapter.destoryImple();
			adapter = null;
		}
	}

	@Override
	public void loadUrl(String src) {
		clearAdapter();
		super.loadUrl(src);
	}
	@Override
	public void loadHtml(String baseUrl, String data) {
		clearAdapter();
		super.loadHtml(baseUrl, data);
	}
}
