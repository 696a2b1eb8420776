package com.jalreza.videoincentive;

/**
 * The Media Listener
 */
public interface AdstirIncentivizedVideoAdListener {

	/** This callback is called, when Media is ready to show */
	void onFetched(AdstirIncentivizedVideoAd adVideo);

	/** This callback is called, when Media is failed to fetch */
	void onFetchedFailed(AdstirVideoIncentivizedError error);

	/** This callback is called, when Media is failed to show */
	void onVideoStartFailed(AdstirVideoIncentivizedError error);

	/** This callback is called, when Media is start to play */
	void onVideoStarted();

	/** This callback is called, when Media is completed to play */
	void onVideoCompleted();

	/** This callback is called, when Media is completeed to show */
	void onShow();

	/** This callback is called, when Media is completeed to hide */
	void onHide();

	/** This callback is called, when Media is completed to close */
	void onClose();
	
	/** This callback is called, when media is to be incentivized */
	void onIncentivized(boolean result);

	/** This callback is called, when the ad is clicked */
	void onClicked();

}
