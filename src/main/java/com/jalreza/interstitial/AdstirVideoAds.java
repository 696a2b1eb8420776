package com.jalreza.interstitial;

import android.app.Activity;

import com.jalreza.common.Http;
import com.jalreza.common.Log;

/**
 * The class to initialize the video ads.
 *
 */
public class AdstirVideoAds {

    /**
     * Empty until setMediaUserID is called; shared by all callers.
     */
    protected static String userId = "";

    /**
     * Initialize the video ads.
     *
     * @param initialMediaId    Your media ID.
     * @param spotNo    Your initial spot numbers.
     */
    public static void init(Activity activity, String initialMediaId, int... spotNo) {
        // The user agent and media ID are stored on AdstirInterstitial before the init request is
        // sent.
        AdstirInterstitial.userAgent = Http.getUA(activity.getApplicationContext());
        AdstirInterstitial.initialMediaId = initialMediaId;
        AdstirInterstitial.initRequest(activity,
                initialMediaId,
                spotNo,
                new AdstirInterstitialStaticParams(),
                getMediaUserID(),
                AdstirInterstitial.endPoint.get(EndPointType.INIT));
    }

    /**
     * Set the media user Id. This is used for rewarding the user.
     * @param mediaUserId the media user Id.
     */
    public static void setMediaUserID(String mediaUserId) {
        userId = mediaUserId;
        // Warns unless every character is printable ASCII without spaces (0x21 to 0x7E); the value
        // is stored either way, and null is stored without a warning.
        if (mediaUserId != null && !mediaUserId.matches("^[\\x21-\\x7E]+$")) {
            Log.e("Video Reward allows single-byte alphanumeric, " +
                    "symbols in Media User ID. " +
                    "Server side callback will not work properly.");
        }
    }

    /**
     * Get media user Id.  This is used for rewarding the user.
     * @return the media user Id.
     */
    public static String getMediaUserID() {
        return userId;
    }
}
