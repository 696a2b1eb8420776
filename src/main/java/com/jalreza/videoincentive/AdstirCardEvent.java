/*
 * Serializable pairing of one CardTrackEvent name with its tracking URLs. The URL list starts
 * empty and only grows through addUrl.
 */
package com.jalreza.videoincentive;

import java.io.Serializable;
import java.util.ArrayList;

/*
 * Represent the card event or the set of call tracking URLs
 */
public class AdstirCardEvent implements Serializable {

	private static final long serialVersionUID = 337278232691404540L;

	private CardTrackEvent name;
	private ArrayList<String> urls = new ArrayList<String>();

	public CardTrackEvent getName() {
		return name;
	}

	public void setName(CardTrackEvent name) {
		this.name = name;
	}

	public ArrayList<String> getUrls() {
		return urls;
	}

	public void addUrl(String url) {
		urls.add(url);
	}
}
