package com.jalreza.nativead.mediationadapter;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * The abstract class of adapter.
 * 
 * Create a subclass of this class and override all the abstract functions.
 */
public abstract class AdapterBase {
	/**
	 * Set once onReceived or onFailed has reached the listener. After that both are ignored, so
	 * the listener hears at most one outcome per adapter instance.
	 */
	private boolean throughed = false;
	private Map<String, String> param = null;
	private Map<String, String> resultParam = new HashMap<String, String>();
	private AdapterListener listener = null;
	/**
	 * Stays 0 unless the subclass calls setRate.
	 */
	private double rate = 0;

	/**
	 * Subclasses must keep a public constructor taking exactly one Map, because AdapterFactory
	 * finds it by reflection.
	 */
	public AdapterBase(Map<String, String> param) {
		setParameters(param);
	}
	/**
	 * Unit price of this impression
	 */
	public double getRate() {
		return rate;
	}
	public Map<String, String> getParameters() {
		return param;
	}
	private void setParameters(Map<String, String> param) {
		this.param = param;
	}

	/**
	 * Get the Native Ad Data
	 * "cta": UTF-8 String. Text of the call-to-action button
	 * "title": UTF-8 String. Title of the Native Ad
	 * "description": UTF-8 String. Description of the Native Ad
	 * "landingPageUrl": UTF-8 String. Landing Page URL of the Native Ad
	 * "icon": String. Url of the icon image
	 * "image": String. Url of the image image
	 * @return Native Ad Data of this impression
	 */
	public Map<String, String> getResultParam() {
		return resultParam;
	}

	/*
	 * abstract methods
	 */
	/**
	 * Called when start to fetch the mediation Ad<br>
	 * The asynchronous processes are launched in here.
	 */
	protected abstract void fetch(Activity context);

	/**
	 * Use this method instead of the other fetch method.
	 * Start to fetch the mediation Ad using an instance of AdapterListener
	 */
	public void fetch(Activity context, AdapterListener listener) {
		// The listener is stored before the subclass fetch runs, so an outcome reported
		// synchronously from inside fetch still reaches it.
		this.listener = listener;
		fetch(context);
	}

	/**
	 * Called when the mediation Ad returned from server was displayed
	 */
	public abstract void imp();

	/**
	 * Called when the mediation Ad from server was clicked
	 */
	public abstract void click();

	/**
	 * Called when remove this mediation Ad object
	 */
	public abstract void destroy();

	/*
	 * methods for extented class
	 */
	/**
	 * Called when success to pull the mediation Ad
	 */
	protected final void onReceived() {
		// With no listener set, the call is dropped and throughed stays false, so a later outcome
		// can still be delivered.
		if(listener != null && throughed == false) {
			listener.onReceived();
			throughed = true;
		}
	}

	/**
	 * Called when fail to pull the mediation Ad
	 */
	protected void onFailed() {
		if(listener != null && throughed == false) {
			listener.onFailed();
			throughed = true;
		}
	}

	/**
	 * Called when the mediation Ad is clicked
	 */
	protected void onClicked() {
		// Clicks are not gated by throughed and may be reported any number of times.
		if(listener != null) {
			listener.onClicked();
		}
	}

	protected void setTitle(String title) {
		// Values go into the same map getResultParam returns. Keys must match the names listed
		// there.
		resultParam.put("title", title);
	}

	protected void setIcon(String url) {
		resultParam.put("icon", url);
	}

	protected void setImage(String url) {
		resultParam.put("image", url);
	}

	protected void setCta(String text) {
		resultParam.put("cta", text);
	}

	protected void setLandingPageUrl(String url) {
		resultParam.put("landingPageUrl", url);
	}

	protected void setDescription(String description) {
		resultParam.put("description", description);
	}

	protected void setRate(double rate) {
		this.rate = rate;
	}
}
