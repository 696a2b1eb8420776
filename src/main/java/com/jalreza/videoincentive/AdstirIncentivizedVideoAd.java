/*
 * Drives one rewarded video from download to fullscreen playback. load hands the media URL to
 * AdstirVideoCache, whose cacheCompleted or cacheFailed callback records the outcome and informs
 * the listener. show is allowed only after caching and once per load. It registers the shared
 * receiver and starts AdstirFullscreenActivity with the video and settings as intent extras.
 * Broadcasts tagged with this object's toString become listener calls; a DESTORY action ends the
 * run and unregisters the receiver so a later show can register it again.
 */
package com.jalreza.videoincentive;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.Surface;
import android.view.WindowManager;

import com.jalreza.common.Log;

/**
 * The class to hold the video to be played in fullscreen
 */
public class AdstirIncentivizedVideoAd implements AdstirVideoCacheListener {

	/**
	 * Static, so a single value is shared by every instance of this class.
	 */
	private static String userIdentifier;

	private Activity activity;
	private AdstirVideo video;
	private String mediaId;
	private int spotNo;
	private boolean closable;
	private boolean clickable;
	/**
	 * Set only in cacheCompleted and reset by load; show returns false while it is false.
	 */
	private boolean cacheCompleted = false;
	/**
	 * Keeps registration and unregistration paired, so show registers the receiver at most once
	 * per run and DESTORY unregisters it once.
	 */
	private boolean isRegistered = false;
	/**
	 * Makes a second load during a download do nothing.
	 */
	private boolean isDownloading = false;
	/**
	 * True from a successful show until a DESTORY broadcast, which blocks overlapping shows.
	 */
	private boolean isRunning = false;
	private AdstirIncentivizedVideoAdListener adstirIncentivizedVideoAdListener;
	/**
	 * Set by show and cleared only by load, so each loaded video can be shown once; a second show
	 * reports INTERNAL_ERROR.
	 */
	private boolean isShown = false;

	protected static final String ADSTIR_INCENTIVIZED_VIDEO_ACTION = "ADSTIR_INCENTIVIZED_VIDEO_ACTION";
	protected static final String INCENTIVIZED_VIDEO_ACTION_RESULT = "INCENTIVIZED_VIDEO_ACTION_RESULT";
	protected static final String MEDIA_ID= "MEDIA_ID";
	protected static final String SPOT_NO= "SPOT_NO";
	protected static final String CLOSABLE= "CLOSABLE";
	protected static final String CLICKABLE= "CLICKABLE";
	protected static final String ORIENTATION= "ORIENTATION";
	/**
	 * Extra key carrying this object's toString, which matches incoming broadcasts to the instance
	 * that started playback.
	 */
	protected static final String THIS_CLASS_ID= "THIS_CLASS_ID";

	protected enum IncentivizedVideoAction {
		STARTED, COMPLETED, SHOW, HIDE, INCENTIVIZED, DESTORY, CLICKED
	}

	/**
	 * Registered on the application context, where it can receive broadcasts meant for any
	 * instance, so it filters on the THIS_CLASS_ID extra before acting.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ADSTIR_INCENTIVIZED_VIDEO_ACTION)) {
				String id = intent.getStringExtra(THIS_CLASS_ID);
				// Uses the default toString, which includes an identity hash, to ignore broadcasts
				// tagged for other instances.
				if (AdstirIncentivizedVideoAd.this.toString().equals(id)) {
					IncentivizedVideoAction action = (IncentivizedVideoAction) intent
							.getSerializableExtra(ADSTIR_INCENTIVIZED_VIDEO_ACTION);
					// With no listener set, every callback is dropped, but the DESTORY cleanup
					// below still runs.
					if (adstirIncentivizedVideoAdListener != null) {
						if (action == IncentivizedVideoAction.STARTED) {
							adstirIncentivizedVideoAdListener.onVideoStarted();
						} else if (action == IncentivizedVideoAction.COMPLETED) {
							adstirIncentivizedVideoAdListener.onVideoCompleted();
						} else if (action == IncentivizedVideoAction.SHOW) {
							adstirIncentivizedVideoAdListener.onShow();
						} else if (action == IncentivizedVideoAction.HIDE) {
							adstirIncentivizedVideoAdListener.onHide();
						} else if (action == IncentivizedVideoAction.INCENTIVIZED) {
							// A missing extra defaults to false, so the listener is told the
							// reward was not granted.
							boolean result = intent
									.getBooleanExtra(
											INCENTIVIZED_VIDEO_ACTION_RESULT,
											false);
							adstirIncentivizedVideoAdListener
									.onIncentivized(result);
						} else if (action == IncentivizedVideoAction.CLICKED) {
							adstirIncentivizedVideoAdListener.onClicked();
						} else if (action == IncentivizedVideoAction.DESTORY) {
							adstirIncentivizedVideoAdListener.onClose();
						}
					}
					// Runs even with no listener set, so the run state and the receiver are always
					// released on DESTORY.
					if (action == IncentivizedVideoAction.DESTORY) {
						isRunning = false;
						if (isRegistered) {
							activity.getApplicationContext()
									.unregisterReceiver(broadcastReceiver);
							isRegistered = false;
						}
					}
				}
			}
		}
	};

	/**
	 * Construct this instance
	 * 
	 * @param activity
	 *            Media to be shown in this activity
	 * @param spotNo
	 *            The spot number of this Media
	 * @param mediaId
	 *            The media identifier of this Media
	 */
	public AdstirIncentivizedVideoAd(Activity activity, String mediaId,
			int spotNo) {
		this.activity = activity;
		this.mediaId = mediaId;
		this.spotNo = spotNo;
	}

	/** set/getter for user identifier */
	public static void setUserIdentifier(String userIdentifier) {
		AdstirIncentivizedVideoAd.userIdentifier = userIdentifier;
	}

	public static String getUserIdentifier() {
		return AdstirIncentivizedVideoAd.userIdentifier;
	}

	/**
	 * Start downloading the video file from the given URL
	 * 
	 * @param video
	 *            Video file
	 */
	public void load(AdstirVideo video) {
		// The new video replaces the old one only when no download is pending; a call made during
		// a download keeps the earlier video.
		if (!isDownloading) {
			isDownloading = true;
			cacheCompleted = false;
			this.video = video;
			isShown = false;
			// Passes this object as listener, so the result comes back through cacheCompleted or
			// cacheFailed.
			AdstirVideoCache.cache(activity, video.getMediaUrl(), this);
		}
	}

	/**
	 * Show this video in the given Activity
	 * 
	 * @return true when showing. false when failure
	 */
	public boolean show() {
		// For example, a call made before caching finishes or during a running show returns false
		// with no listener call.
		if (!cacheCompleted || isRunning) {
			return false;
		}
		if (isShown) {
			if (adstirIncentivizedVideoAdListener != null) {
				adstirIncentivizedVideoAdListener
						.onVideoStartFailed(AdstirVideoIncentivizedError.INTERNAL_ERROR);
			}
			return false;
		}
		// Both flags are set before the activity starts, so a repeated show during launch is
		// refused.
		isRunning = true;
		isShown = true;

		try {
			if (!isRegistered) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(ADSTIR_INCENTIVIZED_VIDEO_ACTION);
				activity.getApplicationContext().registerReceiver(
						broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				isRegistered = true;
			}
			Intent intent = new Intent(
					activity.getApplicationContext(),
					com.jalreza.videoincentive.AdstirFullscreenActivity.class);
			// Fills each list's belongs snapshot before the video is serialized into the intent,
			// because has reads only that snapshot.
			if(video.getMediaEvents() != null) {
				video.getMediaEvents().updateBelongs();
			}
			if(video.getCardEvents() != null) {
				video.getCardEvents().updateBelongs();
			}
			intent.putExtra(AdstirVideo.ADSTIR_VIDEO, video);
			intent.putExtra(THIS_CLASS_ID, this.toString());
			intent.putExtra(MEDIA_ID, mediaId);
			intent.putExtra(SPOT_NO, spotNo);
			intent.putExtra(CLOSABLE, closable);
			intent.putExtra(CLICKABLE, clickable);
			int orientation;
			// Maps the host display's current rotation to a screen orientation extra; for example
			// ROTATION_90 gives LANDSCAPE and ROTATION_180 gives REVERSE_PORTRAIT, and any other
			// value gives UNSPECIFIED.
			switch (((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				break;
			}
			intent.putExtra(ORIENTATION, orientation);
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			// isRunning is cleared but isShown stays true, so this video cannot be shown again
			// until load is called.
			isRunning = false;
			isShown = true;
			Log.e("There has no definition of AdstirFullscreenActivity. Please update the AndroidManifest.xml.");
			return false;
		}
	}

	public void destroy() {

	}

	public void setAdstirIncentivizedVideoAdListener(
			AdstirIncentivizedVideoAdListener listener) {
		this.adstirIncentivizedVideoAdListener = listener;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public void setClosable(boolean closable) {
		this.closable = closable;
	}

	@Override
	public void cacheCompleted(String mediaFile) {
		// Clearing isDownloading lets a new load start. The local path is stored before onFetched,
		// so the video passed to show already points at the cached file.
		isDownloading = false;
		cacheCompleted = true;
		video.setMediaFile(mediaFile);
		if (adstirIncentivizedVideoAdListener != null) {
			adstirIncentivizedVideoAdListener.onFetched(this);
		}
	}

	@Override
	public void cacheFailed(AdstirVideoIncentivizedError error) {
		// cacheCompleted stays false, so show keeps returning false, and because isDownloading is
		// cleared, load can be retried.
		isDownloading = false;
		if (adstirIncentivizedVideoAdListener != null) {
			AdstirVideoCache.deleteFile(activity, video.getMediaUrl());
			adstirIncentivizedVideoAdListener.onFetchedFailed(error);
		}
	}
}
