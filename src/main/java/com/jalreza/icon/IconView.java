/*
 * Icon ad view that builds a request URL from its media, spot and slot, then turns the JSON reply
 * into either HTML for the base view or a mediation adapter whose view is added to the layout.
 * Settings come from the constructor or from XML attributes. setAdapter posts adapter swaps to the
 * UI thread, while makeHTML swaps directly; each swap removes and destroys the previous adapter.
 * When the current adapter fails, its id is recorded and the view restarts, so the next request
 * excludes the failed networks. A request that is not a reload clears that list.
 */
package com.jalreza.icon;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.jalreza.ad.BaseAdView;
import com.jalreza.common.Http;
import com.jalreza.common.Intent;
import com.jalreza.common.Log;
import com.jalreza.icon.mediationadapter.AdapterBase;
import com.jalreza.icon.mediationadapter.AdapterFactory;
import com.jalreza.interstitial.EndPointBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class IconView extends BaseAdView {
	/**
	 * A value of 100 makes getUrl use the fixed test endpoint; any other value uses the rebased
	 * default.
	 */
	public static int test = 0;
	private String origin;
	private String media;
	private String spot;
	private String slot;
	private Activity mactivity;
	private AdapterBase adapter;
	private boolean reload = false;
	/**
	 * Ids of adapters that failed since the last fresh request; reload marks the next getUrl as a
	 * retry. Both are accessed only while holding the reloadId lock.
	 */
	private ArrayList<Integer> reloadId = new ArrayList<Integer>();
	public IconView(Context context, String media, int spot, int slot) {
		super(context);
		init(context, media, spot, slot);
	}
	public IconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	/**
	 * media, spot and slot are required. A missing or non-integer value logs and returns without
	 * calling the other init, which leaves the fields null. Invalid center or interval values are
	 * only logged. With null attrs, media is null and spot and slot are 0.
	 */
	private void init(Context context, AttributeSet attrs) {
		String media = null;
		Integer spot = 0;
		Integer slot = 0;
		if (attrs != null) {
			media = attrs.getAttributeValue(null, "media");
			String spotStr = attrs.getAttributeValue(null, "spot");
			String slotStr = attrs.getAttributeValue(null, "slot");
			if (media == null || media.length() == 0 ||
					spotStr == null || spotStr.length() == 0 ||
					slotStr == null || slotStr.length() == 0) {
					Log.e("IconView media param err");
					return;
			}
			try {
				spot = Integer.parseInt(spotStr);
			} catch (Exception e) {
				Log.e("IconView spot param err");
				return;
			}
			try {
				slot = Integer.parseInt(slotStr);
			} catch (Exception e) {
				Log.e("IconView slot param err");
				return;
			}
			String centerStr = attrs.getAttributeValue(null, "center");
			if(centerStr != null){				
				try {
					setCenter(Boolean.parseBoolean(centerStr));
				} catch (Exception e) {
					Log.e("IconView center param err");
				}
			}
			String intertavlStr = attrs.getAttributeValue(null, "interval");
			if(intertavlStr != null){
				try {
					setInterval(Long.parseLong(intertavlStr));
				} catch (Exception e) {
					Log.e("IconView interval param err");
				}
			}
		}
		init(context, media, spot, slot);
	}
	private void init(Context context, String media, int spot, int slot) {

		// mactivity stays null for non-Activity contexts; getUrl then throws inside its try and
		// omits the carrier fields.
		if (context instanceof Activity) {
			mactivity = (Activity) context;
		}
		Log.i("IconView init");
		this.media = media;
		this.spot = Integer.toString(spot);
		this.slot = Integer.toString(slot);
		this.origin = context.getPackageName();
	}

	@Override
	protected void stop() {
		super.stop();
	}

	@Override
	protected void start() {
		super.start();
	}

	@Override
	protected String getUrl(String gaid) {
		String exclude = null;
		synchronized(reloadId){
			// For ids 12 and 34 the loop builds ",12,34", and substring(1) drops the leading comma
			// to give "12,34". reload adds an id before setting the flag, so the list is not empty
			// here.
			if(reload){
				String ids = "";
				for(Integer id : reloadId){
					ids+=",";
					ids+=id.toString();
				}
				exclude = ids.substring(1);
			}else{
				reloadId.clear();
			}
			reload = false;
		}
		// The current adapter is cleared on the UI thread before each new request.
		setAdapter(null);
		StringBuilder sb = new StringBuilder();
		if(test == 100){
			sb.append("https://test.ad-stir.com/sdk/adi2/");
		}else{
			sb.append(EndPointBase.rebase("https://dist.bpc.ad-stir.com/adi2/"));
		}
		sb.append("?symbol=").append(Http.encodeURIComponent(media));
		sb.append("&space_no=").append(spot);
		sb.append("&slot=").append(slot);
		sb.append("&origin=").append(Http.encodeURIComponent(origin));
		if (gaid != null) {
			sb.append("&id=google").append("&uid=").append(Http.encodeURIComponent(gaid));
		}
		// A random value from 0 to MAX_VALUE-2 makes each request URL differ.
		sb.append("&t=").append(new Random().nextInt(Integer.MAX_VALUE - 1));
		if(exclude != null )
		{
			sb.append("&exclude_network=").append(exclude);
		}
		if (location != null) {
				sb.append("&lat=").append(location.getLatitude());
				sb.append("&long=").append(location.getLongitude());
				sb.append("&acc=").append(location.getAccuracy());
		}
		try {
			sb.append("&model=").append(URLEncoder.encode(Build.MODEL, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.d(e);
		}
		sb.append("&osv=").append(Build.VERSION.RELEASE);
		try{
			// The first three digits are the mcc and the rest the mnc, e.g. "310260" gives 310 and
			// 260. A short or non-numeric string throws and is logged, so some fields may be
			// missing.
			TelephonyManager tm = (TelephonyManager) mactivity.getSystemService(Context.TELEPHONY_SERVICE);
			String operator = tm.getSimOperator();
			if(operator != null){
				sb.append("&mcc=").append(Integer.parseInt(operator.substring(0, 3)));
				sb.append("&mnc=").append(Integer.parseInt(operator.substring(3, operator.length())));
			}
		}catch(Exception e){
			Log.d(e);
		}
		sb.append("&format=json");
		return sb.toString();
	}

	/**
	 * Records the failing adapter's id and marks a retry, then restarts the base view so the next
	 * getUrl sees the flag.
	 */
	private synchronized void reload() {
		synchronized(reloadId){
			reloadId.add(adapter.getId());
			reload = true;
		}
		setAdapter(null);
		stop();
		start();
	}

	private synchronized void setAdapter(final AdapterBase adapter) {
		// The swap runs on the view's thread. If it throws, a swap to null follows so no partly
		// set adapter stays.
		post(new Runnable() {
			@Override
			public void run() {
				try {
					synchronizedSetAdapter(adapter);
				} catch (Exception e) {
					Log.e(e);
					setAdapter(null);
				}
			}
		});
	}
	private synchronized void synchronizedSetAdapter(final AdapterBase adapter) {
		Log.d("synchronizedSetAdapter" + (adapter != null ? adapter.toString() : "null"));
		try {
			// The field is cleared before destroying, so a late onFailed from the old adapter
			// fails the identity check below.
			if (this.adapter != null) {
				AdapterBase tadapter = this.adapter;
				this.adapter = null;
				View adview = tadapter.getAdView();
				if (adview != null) {
					layout.removeView(adview);
				}
				tadapter.destoryImple();
			}
		} catch (Exception e) {
			Log.e(e);
		}
		if (adapter != null) {
			this.adapter = adapter;
			adapter.fetch(mactivity, Integer.parseInt(slot), new AdapterBase.AdapterListener() {
				@Override
				public void onReceived() {}
				@Override
				public void onFailed() {
					// Only the current adapter may trigger a reload; failures from replaced
					// adapters are ignored.
					if (IconView.this.adapter == adapter) {
						reload();
					}
				}
				@Override
				public void onClicked() { }
			});
			View adview = adapter.getAdView();
			if (adview != null) {
				FrameLayout.LayoutParams params;
				// The adapter's own size is copied if it has one, otherwise wrap content is used.
				// The icon is centered at the top when center is set, else placed at the top left.
				if (adview.getLayoutParams() != null) {
					params = new FrameLayout.LayoutParams(adview.getLayoutParams());
					if(isCenter()){
						params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
					}else{
						params.gravity = Gravity.LEFT | Gravity.TOP;	
					}					
				} else { 
					params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
					if(isCenter()){
						params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
					}else{
						params.gravity = Gravity.LEFT | Gravity.TOP;
					}
				}
				Log.d(adapter.getAdView().toString());
				layout.addView(adapter.getAdView(), params);
			}
		}
	}

	@Override
	protected String makeHTML(String data) {
		String html = null;
		if (data != null) {
			JSONObject json = null;
			try {
				json = new JSONObject(data);
			} catch (JSONException e) {
				return html;
			}
			try {
				if (json.has("adtype") && json.getString("adtype").equals("med") && json.has("med")) {
					AdapterBase a = AdapterFactory.getAdapter(json.getJSONObject("med"));
					synchronizedSetAdapter(a);
					if (a != null) {
						html = "";
					} else if (json.has("html") && !json.isNull("html")) {
						html = super.makeHTML(json.getString("html"));
					}
				} else if (json.has("html") && !json.isNull("html")) {
					html = super.makeHTML(json.getString("html"));
				}
			} catch (Exception e) {
				Log.d("makeHTML Exception", e);
				if (json.has("html") && !json.isNull("html")) {
					html = super.makeHTML(json.optString("html"));
				}
			}
		}
		return html;
	}

	@Override
	protected boolean sendIntent(String url, String data) {
		try {
			Intent.send(mactivity, data ,url, null, media, Integer.parseInt(spot));
		} catch (Throwable e) {
			Log.e(e);
			return false;
		}
		return true;
	}
}
