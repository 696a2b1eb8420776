/*
 * Adapts a Google Mobile Ads custom-event banner request to AdstirMraidView. It parses the server
 * parameter, builds a view of the requested size with local refresh disabled, and hands it to the
 * listener as loaded. The lifecycle callbacks do nothing, because the view starts and stops itself
 * through its window visibility.
 */
package com.jalreza.webview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.jalreza.common.Log;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

public class AdstirWebViewMediationAdapter implements CustomEventBanner{

	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize size,
			MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
		Activity act;
		try {
			// The view needs an Activity, so any other context fails the request with an internal
			// error.
			act = (Activity)context;
        } catch (ClassCastException e) {
            Log.e("ClassCastException android.content.Context to android.app.Activity");
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }
		// Expects exactly two comma-separated parts, for example "MEDIA,3", which gives media
		// "MEDIA" and spot 3. Any other part count, or a spot that is not an integer, is reported
		// as an invalid request.
		String[] a = serverParameter.split(",");
		if (a.length != 2) {
			Log.e("Invalid AdMob Mediation Parameter.");
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			return;
		} else {
			String mediaId = a[0];
			int s = 0;
			try{
				s = Integer.parseInt(a[1]);
			} catch (Exception e) {
				Log.e("invalid AdMob Mediation Parameter.");
				listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
				return;
			}
			int spotNo = s;
			Log.i("AdstirWebViewMediationAdapter Start.");
			AdstirMraidView adstirMraidView = new AdstirMraidView(act, mediaId, spotNo, 
					new AdstirMraidView.AdSize(size.getWidth(), size.getHeight()), AdstirMraidView.NO_INTERVAL);
			// Reported as loaded as soon as the view exists; the view fetches its ad only once it
			// is attached and visible.
			listener.onAdLoaded(adstirMraidView);
		}
	}

}
