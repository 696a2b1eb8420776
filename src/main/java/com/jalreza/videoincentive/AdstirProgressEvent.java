/*
 * Ties a media event to a time in seconds and an executed flag, which starts false and changes
 * only through setExecuted.
 */
package com.jalreza.videoincentive;

/*
 * Represent the progress event
 */
public class AdstirProgressEvent {

	private int second;
	private AdstirMediaEvent event;
	private boolean executed = false;

	public int getSecond() {
		return second;
	}
	public void setSecond(int second) {
		this.second = second;
	}
	public AdstirMediaEvent getEvent() {
		return event;
	}
	public void setEvent(AdstirMediaEvent event) {
		this.event = event;
	}
	public boolean isExecuted() {
		return executed;
	}
	public void setExecuted(boolean executed) {
		this.executed = executed;
	}

}
