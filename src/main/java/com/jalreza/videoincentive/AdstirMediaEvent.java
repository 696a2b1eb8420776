/*
 * Serializable pairing of a MediaTrackEvent name with its tracking URLs and a free-form parameter
 * map.
 */
package com.jalreza.videoincentive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * Represent a mp event or a set of call tracking URLs
 */
public class AdstirMediaEvent implements Serializable {

	private static final long serialVersionUID = 3150473680362781929L;

	private MediaTrackEvent name;
	private ArrayList<String> urls = new ArrayList<String>();
	private HashMap<Object, Object> params = new HashMap<Object, Object>();

	public MediaTrackEvent getName() {
		return name;
	}
	public void setName(MediaTrackEvent name) {
		this.name = name;
	}
	public HashMap<Object, Object> getParams() {
		return params;
	}
	/**
	 * Replaces the map outright; passing null makes getParams return null.
	 */
	public void setParams(HashMap<Object, Object> params) {
		this.params = params;
	}
	public ArrayList<String> getUrls() {
		return urls;
	}
	public void addUrl(String url) {
		urls.add(url);
	}
}
