/*
 * List of media events that keeps a separate belongs list of event names. updateBelongs fills that
 * list, and has answers only from it. get and getOne instead scan the live entries by identity.
 */
package com.jalreza.videoincentive;

import java.util.ArrayList;

/*
 * Represent a set of AdstirMediaEvent
 */
public class AdstirMediaEventList extends ArrayList<AdstirMediaEvent> {

	private static final long serialVersionUID = -200933110258687509L;
	private ArrayList<MediaTrackEvent> belongs = new ArrayList<MediaTrackEvent>();

	/**
	 * Appends without clearing, so calling it twice lists each name twice; contains still gives
	 * the same answer.
	 */
	public void updateBelongs() {
		for(AdstirMediaEvent event : this) {
			belongs.add(event.getName());
		}
	}
	public boolean has(MediaTrackEvent event) {
		if(belongs == null) {
			return false;
		}
		return belongs.contains(event);
	}
	public ArrayList<AdstirMediaEvent> get(MediaTrackEvent key) {
		ArrayList<AdstirMediaEvent> result = new ArrayList<AdstirMediaEvent>();
		for(AdstirMediaEvent e : this) {
			if(e.getName() == key) {
				result.add(e);
			}
		}
		return result;
	}
	public AdstirMediaEvent getOne(MediaTrackEvent key) {
		// Throws IndexOutOfBoundsException when no entry carries the key.
		return get(key).get(0);
	}
	public boolean put(AdstirMediaEvent e) {
		return this.add(e);
	}
}
