/*
 * Serializable description of one ad video, passed whole as an intent extra under ADSTIR_VIDEO. It
 * holds the remote media URL and, after caching, the local file path. It also holds optional
 * companion content as a URL or HTML, media and card event lists, impression and error URLs, size
 * and a click string.
 */
package com.jalreza.videoincentive;

import java.io.Serializable;
import java.util.ArrayList;

/*
 * Represent the video delivered from the server
 */
public class AdstirVideo implements Serializable {

	public static final String ADSTIR_MP_MESSAGE = "ADSTIR_MEDIA_PLAYER_MESSAGE";
	public static final String ADSTIR_MP_ACTION = "ADSTIR_MEDIA_PLAYER_ACTION";
	public static final String ADSTIR_VIDEO = "ADSTIR_VIDEO";

	private static final long serialVersionUID = 3245888896358180821L;

	private String mediaFile; // local file of the cached media
	private String mediaUrl;
	private String companionUrl;
	private String companionHTML;
	/**
	 * Null until setMediaEvents is called, which is why show checks it before filling belongs.
	 */
	private AdstirMediaEventList mediaEvents;
	private AdstirCardEventList cardEvents;
	/**
	 * Unlike the event lists, these start empty and have no setter, so their getters never return
	 * null.
	 */
	private ArrayList<String> implessionUrls = new ArrayList<String>();
	private ArrayList<String> errorUrls = new ArrayList<String>();
	private int width;
	private int height;
	private String click;

	public String getMediaFile() {
		return mediaFile;
	}

	public void setMediaFile(String mediaFile) {
		this.mediaFile = mediaFile;
	}

	public String getCompanionUrl() {
		return companionUrl;
	}

	public void setCompanionUrl(String companionUrl) {
		this.companionUrl = companionUrl;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String url) {
		mediaUrl = url;
	}

	public AdstirMediaEventList getMediaEvents() {
		return mediaEvents;
	}

	public void setMediaEvents(AdstirMediaEventList mediaEvents) {
		this.mediaEvents = mediaEvents;
	}

	public ArrayList<String> getImplessionUrls() {
		return this.implessionUrls;
	}

	public void addImplessionUrl(String url) {
		implessionUrls.add(url);
	}

	public ArrayList<String> getErrorUrls() {
		return errorUrls;
	}

	/**
	 * Appends rather than replaces, so two calls leave two URLs in the list.
	 */
	public void setErrorUrl(String url) {
		this.errorUrls.add(url);
	}

	public AdstirCardEventList getCardEvents() {
		return cardEvents;
	}

	public void setCardEvents(AdstirCardEventList cardEvents) {
		this.cardEvents = cardEvents;
	}

	public String getCompanionHTML() {
		return companionHTML;
	}

	public void setCompanionHTML(String companionHTML) {
		this.companionHTML = companionHTML;
	}

	/**
	 * Only the URL decides this. With just HTML set it returns false, while hasCompanion returns
	 * true if either one is set.
	 */
	public boolean isCompanionUrl() {
		return companionUrl != null;
	}

	public boolean hasCompanion() {
		return (companionUrl != null || companionHTML != null);
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getClick() {
		return click;
	}

	public void setClick(String click) {
		this.click = click;
	}

}
