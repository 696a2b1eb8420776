/*
 * Shows an HTML interstitial in a separate activity and relays that activity's events back to the
 * app listener. The constructor registers a broadcast receiver on the given activity; show()
 * starts AdstirInterstitialHtmlActivity with the media id, spot, HTML, beacons and this instance's
 * toString() as a tag, and the receiver accepts only broadcasts carrying the same tag, mapping
 * SHOW, CLOSE and CLICK to listener calls. A static isShown flag, shared by all instances, stops a
 * second show while one ad is on screen. destroy() must be called to unregister the receiver from
 * the activity.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalreza.common.Log;

import java.util.ArrayList;

/**
 *
 * Public AD-STIR interstitial class.
 */
public class AdstirInterstitialHtmlAd {

    /**
     * Serves both as the broadcast action and as the extra key that holds the
     * InterstitialHtmlAction value.
     */
    protected static final String ADSTIR_INTERSTITIAL_HTML_ACTION = "ADSTIR_INTERSTITIAL_HTML_ACTION";
    //Key strings
    protected static final String MEDIA_ID = "MEDIA_ID";
    /**
     * Extra keys that show() writes into the activity intent; THIS_CLASS_ID is also read back from
     * broadcasts to pick the owning instance.
     */
    protected static final String SPOT_NO = "SPOT_NO";
    protected static final String THIS_CLASS_ID = "THIS_CLASS_ID";
    protected static final String HTML = "HTML";
    protected static final String BEACONS = "BEACONS";
    /**
     * Guards registration and unregistration so destroy() unregisters at most once; a second call
     * does nothing.
     */
    private boolean isRegistered;
    /**
     * The media id.
     */
    private String mediaId;
    /**
     * The HTML content.
     */
    private String html;
    /**
     * The spot number.
     */
    private int spotNo;
    private Activity activity;
    private AdstirInterstitialHtmlAdListener adstirInterstitialHtmlAdListener;
    private ArrayList<String> beacons;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ADSTIR_INTERSTITIAL_HTML_ACTION)) {
                String ClassName = intent.getStringExtra(THIS_CLASS_ID);
                // The tag is this object's toString(), the same string show() put in the intent,
                // so with several instances alive each reacts only to events from the activity it
                // started.
                if (AdstirInterstitialHtmlAd.this.toString().equals(ClassName)) {
                    InterstitialHtmlAction interstitialAction = (InterstitialHtmlAction) intent.
                        getSerializableExtra(ADSTIR_INTERSTITIAL_HTML_ACTION);

                    if (adstirInterstitialHtmlAdListener != null) {
                        //Receive the broadcast, call the listener method on UI thread.
                        if (interstitialAction == InterstitialHtmlAction.SHOW) {
                            adstirInterstitialHtmlAdListener.onShow();
                            // isShown is static, so this blocks show() on every instance until a
                            // CLOSE broadcast arrives.
                            isShown = true;
                        } else if (interstitialAction == InterstitialHtmlAction.CLOSE) {
                            adstirInterstitialHtmlAdListener.onClose();
                            isShown = false;
                        } else if (interstitialAction == InterstitialHtmlAction.CLICK) {
                            adstirInterstitialHtmlAdListener.onClicked();
                        }
                    }
                } else {
                    Log.d("Class is not matched: " + AdstirInterstitialHtmlAd.this.toString() + ":" + ClassName);
                }
            }
        }
    };

    protected static enum InterstitialHtmlAction {
        SHOW, CLOSE, CLICK
    }

    /**
     * Shared by all instances: set by SHOW, cleared by CLOSE and read by show().
     */
    public static boolean isShown = false;


    public AdstirInterstitialHtmlAd(Activity activity, String mediaId, int spotNo, String html,
                             ArrayList<String> beacons) {
        this.activity = activity;
        this.mediaId = mediaId;
        this.spotNo = spotNo;
        this.html = html;
        this.beacons = beacons;

        // Always false for a new instance, so each construction registers its own receiver.
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ADSTIR_INTERSTITIAL_HTML_ACTION);
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver.
            activity.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            isRegistered = true;
        }
    }

    /**
     * Load the interstitial ad and notify the listener through onFetched().
     */
    public void load() {
        // Nothing is fetched here: the HTML came with the constructor, so this only tells the
        // listener, synchronously, that the ad is ready.
        if (adstirInterstitialHtmlAdListener != null) {
            adstirInterstitialHtmlAdListener.onFetched();
        }
    }

    /**
     * Set a interstitial listener for this instance.
     *
     * @param adstirInterstitialHtmlAdListener the listener you want to handle with.
     */
    public void setAdstirInterstitialHtmlAdListener(AdstirInterstitialHtmlAdListener adstirInterstitialHtmlAdListener) {
        this.adstirInterstitialHtmlAdListener = adstirInterstitialHtmlAdListener;
    }

    public AdstirInterstitialHtmlAdListener getAdstirInterstitialHtmlAdListener() {
        return adstirInterstitialHtmlAdListener;
    }

    public void destroy() {
        if (isRegistered) {
            // Runs against the activity given to the constructor; without destroy() the receiver
            // stays registered on that activity.
            activity.unregisterReceiver(broadcastReceiver);
            isRegistered = false;
        }
    }


    /**
     * Show the fetched interstitial ad. Returns true if the ad activity was started.
     */
    public boolean show() {
        // For example, after one instance's ad sends SHOW, show() on any instance takes the else
        // branch and reports onShowFailed until CLOSE arrives.
        if (!isShown) {
            try {
                // Uses an explicit activity class, so ActivityNotFoundException is thrown when
                // that activity is not declared in the manifest.
                Intent intent = new Intent(activity.getApplicationContext(), AdstirInterstitialHtmlActivity.class);
                intent.putExtra(MEDIA_ID, mediaId);
                intent.putExtra(SPOT_NO, spotNo);
                intent.putExtra(HTML, html);
                intent.putExtra(THIS_CLASS_ID, this.toString());
                intent.putStringArrayListExtra(BEACONS, beacons);
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                Log.e("There has no definition of AdstirInterstitialHtmlActivity. Please update the AndroidManifest.xml.");
                Log.e(e);
                if (adstirInterstitialHtmlAdListener != null) {
                    adstirInterstitialHtmlAdListener.onShowFailed();
                }
            }
        } else {
            Log.d("The ad is showing now.");
            if (adstirInterstitialHtmlAdListener != null) {
                adstirInterstitialHtmlAdListener.onShowFailed();
            }
        }
        return false;
    }

}
