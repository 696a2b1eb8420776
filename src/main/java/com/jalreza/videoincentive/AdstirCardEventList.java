/*
 * List of card events that keeps a separate belongs list of event names. updateBelongs fills that
 * list, and has answers only from it. get and getOne instead scan the live entries by identity.
 */
package com.jalreza.videoincentive;

import java.util.ArrayList;

/*
 * Represent the set of AdstirCardEvent
 */
public class AdstirCardEventList extends ArrayList<AdstirCardEvent> {

	private static final long serialVersionUID = -1206479729431062344L;

	private ArrayList<CardTrackEvent> belongs = new ArrayList<CardTrackEvent>();

	/**
	 * Appends without clearing, so calling it twice lists each name twice; contains still gives
	 * the same answer.
	 */
	public void updateBelongs() {
		for(AdstirCardEvent event : this) {
			belongs.add(event.getName());
		}
	}
	public boolean has(CardTrackEvent event) {
		if(belongs == null) {
			return false;
		}
		return belongs.contains(event);
	}
	public ArrayList<AdstirCardEvent> get(CardTrackEvent key) {
		ArrayList<AdstirCardEvent> result = new ArrayList<AdstirCardEvent>();
		for(AdstirCardEvent e : this) {
			if(e.getName() == key) {
				result.add(e);
			}
		}
		return result;
	}
	public AdstirCardEvent getOne(CardTrackEvent key) {
		// Throws IndexOutOfBoundsException when no entry carries the key.
		return get(key).get(0);
	}
	public boolean put(AdstirCardEvent e) {
		return this.add(e);
	}

}
