/*
 * Callbacks an adapter uses to report receipt, failure and clicks.
 */
package com.jalreza.nativead.mediationadapter;

public interface AdapterListener {
	void onReceived();
	void onFailed();
	void onClicked();
}
