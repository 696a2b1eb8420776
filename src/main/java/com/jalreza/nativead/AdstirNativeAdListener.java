/*
 * Receives AdstirNativeAd's loaded response or its final failure.
 */
package com.jalreza.nativead;

/**
 * Native広告のコールバック
 */
public interface AdstirNativeAdListener {
	public void onReceive(AdstirNativeAdResponse response);
	
	public void onFailed();
}
