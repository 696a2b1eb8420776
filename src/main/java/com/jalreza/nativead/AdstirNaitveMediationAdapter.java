/*
 * Bridges a Google Mobile Ads custom-event native request to AdstirNativeAd and hands an
 * AdstirNativeAppInstallAdMapper back to the mediation listener. requestNativeAd checks the
 * request, splits the server parameter into a media id and spot number, configures AdstirNativeAd
 * and starts its load. When a response arrives, its icon and image are downloaded as bytes,
 * decoded into drawables and set on the mapper. Two pending flags shared by those callbacks let
 * onLoad report success only after both downloads finish, and every report is posted to the
 * Activity's UI thread.
 */
package com.jalreza.nativead;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;

import com.jalreza.common.Log;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventNative;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;

import java.util.ArrayList;
import java.util.List;

public class AdstirNaitveMediationAdapter implements CustomEventNative {
	/**
	 * Scale given to each AdstirNativeMappedImage built for the icon and the image.
	 */
	public static final double ADSTIR_SDK_IMAGE_SCALE = 1.0;
	
	private Activity activity;
	private AdstirNativeAd adstirNativeAd;
	private NativeAdOptions nativeAdOptions;
	
	private CustomEventNativeListener customEventNativeListener;
	
	/**
	 * Pending-download flags read by onLoad; requestNativeAd sets both false before any callback
	 * is installed, and the unboxing in onLoad relies on that.
	 */
	private Boolean isLoadingIcon, isLoadingImage;
	
	private AdstirNativeAppInstallAdMapper mapper;
	
	@Override
	public void onDestroy() {
		if (adstirNativeAd != null) {
			adstirNativeAd.destroy();
		}
	}

	@Override
	public void onPause() {}

	@Override
	public void onResume() {}

	@Override
	public void requestNativeAd(Context context, final CustomEventNativeListener customEventNativeListener, String serverParameter, NativeMediationAdRequest mediationAdRequest, Bundle customEventExtras) {
		// Only app-install native ads are served; any other request fails at once as invalid.
		if (!mediationAdRequest.isAppInstallAdRequested()) {
			customEventNativeListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			
			return;
		}
		
		// runOnUiThread and AdstirNativeAd both need an Activity; any other Context fails the
		// cast, and the request fails with an internal error.
		try {
			activity = (Activity) context;
		} catch (ClassCastException e)  {
			Log.e("ClassCastException android.content.Context to android.app.Activity");
			
			customEventNativeListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
			
			return;
		}
		
		// Expects exactly two comma-separated parts, e.g. "abc,3" gives media id "abc" and spot
		// number 3; "abc" or "abc,3,4" is rejected as invalid.
		String[] strs = serverParameter.split(",");
		
		if (strs.length != 2) {
			Log.e("Invalid AdMob Mediation Parameter.");
			
			customEventNativeListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			
		} else {
			String mediaId = strs[0];
			String mediaNo = strs[1];
			
			int spotNo;
			
			try {
				// A non-numeric spot part such as "abc,x" is reported as an invalid request.
				spotNo = Integer.parseInt(mediaNo);
				
			} catch (Exception e) {
				Log.e("invalid AdMob Mediation Parameter.");
				
				customEventNativeListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
				
				return;
			}
			
			nativeAdOptions = mediationAdRequest.getNativeAdOptions();

			this.customEventNativeListener = customEventNativeListener;

			isLoadingIcon = false;
			isLoadingImage = false;
			
			adstirNativeAd = new AdstirNativeAd(activity, mediaId, spotNo);
			
			// Each of these becomes a query parameter of the ad request URL built in
			// AdstirNativeAd.getURL.
			adstirNativeAd.setIcon(true);
			adstirNativeAd.setImage(true);
			adstirNativeAd.setCtaLength(1);
			adstirNativeAd.setTitleLength(100);
			adstirNativeAd.setDescriptionLength(300);

			adstirNativeAd.setListener(new AdstirNativeAdListener() {
				@Override
				public void onReceive(final AdstirNativeAdResponse response) {
					mapper = new AdstirNativeAppInstallAdMapper(response, nativeAdOptions);
					// The image is marked pending before the icon's download starts, so an icon that arrives
					// first doesn't report the ad without its image.
					isLoadingImage = response.getImage() != null && !response.getImage().equals("");
					
					// Without an icon URL or an image URL, failure is reported as an internal error.
					if (isLoadingImage && response.getIcon() != null && !response.getIcon().equals("")) {
						response.setOnLoadIconListener(new AdstirNativeAdResponse.AdstirLoadIconListener() {
							@Override
							public void onLoad(byte[] data) {
								final Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
								final BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bmp);

								mapper.setIcon(new AdstirNativeMappedImage(drawable, Uri.parse(response.getIcon()), ADSTIR_SDK_IMAGE_SCALE));
								isLoadingIcon = false;

								AdstirNaitveMediationAdapter.this.onLoad();
							}

							@Override
							public void onFailed() {
								AdstirNaitveMediationAdapter.this.onFailed(AdRequest.ERROR_CODE_INTERNAL_ERROR);
							}
						});

						// Raised only after the listener is set and just before the download, so a
						// completed icon clears it while onLoad still waits on the image flag.
						isLoadingIcon = true;
						response.getIconAsBytes();

					} else {
						AdstirNaitveMediationAdapter.this.onFailed(AdRequest.ERROR_CODE_INTERNAL_ERROR);
						return;
					}
					
					if (response.getImage() != null && !response.getImage().equals("")) {
						response.setOnLoadImageListener(new AdstirNativeAdResponse.AdstirLoadImageListener() {
							@Override
							public void onLoad(byte[] data) {
								final Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
								final BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bmp);
								
								final List<NativeAd.Image> adstirImage = new ArrayList<NativeAd.Image>();
								adstirImage.add(new AdstirNativeMappedImage(drawable, Uri.parse(response.getImage()), ADSTIR_SDK_IMAGE_SCALE));
								
								mapper.setImages(adstirImage);
								isLoadingImage = false;
								
								AdstirNaitveMediationAdapter.this.onLoad();
							}
							
							@Override
							public void onFailed() {
								AdstirNaitveMediationAdapter.this.onFailed(AdRequest.ERROR_CODE_INTERNAL_ERROR);
							}
						});
						
						// Re-raised after the image listener is set, following the icon's order,
						// so onAdLoaded waits for both downloads.
						isLoadingImage = true;
						response.getImageAsBytes();
					}
				}

				@Override
				public void onFailed() {
					// AdstirNativeAd calls this only once it has given up on the load, and it maps
					// to the mediation no-fill code.
					AdstirNaitveMediationAdapter.this.onFailed(AdRequest.ERROR_CODE_NO_FILL);
				}
			});
			
			adstirNativeAd.getAd();
		}
	}
	
	/**
	 * Runs after each download; the first completion finds the other flag still raised and
	 * returns, and the second posts onAdLoaded with the filled mapper.
	 */
	public void onLoad() {
		if (!isLoadingIcon && !isLoadingImage) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					customEventNativeListener.onAdLoaded(mapper);
				}
			});
		}
	}
	
	/**
	 * Reports failure with the given AdRequest code on the UI thread, for missing assets, failed
	 * downloads and no fill alike.
	 */
	public void onFailed(final int errorCode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				customEventNativeListener.onAdFailedToLoad(errorCode);
			}
		});
	}
}
