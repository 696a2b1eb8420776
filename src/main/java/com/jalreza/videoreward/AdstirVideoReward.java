/*
 * Wraps the interstitial base class as a rewarded-video ad for one spot number. It turns callbacks
 * from mediation adapters and from the incentivized video SDK into tracking requests and listener
 * calls. Both the lazily built AdapterListener and aivaListener route into the same protected
 * hooks. A start sends the impression beacon, a reward sends the incentive beacon and a click
 * sends the transition beacon, while finish, reward and cancel reach the app's
 * AdstirVideoRewardListener with spotNo. Endpoints are held statically, shared by all instances
 * and picked when the class loads.
 */
package com.jalreza.videoreward;

import android.app.Activity;

import com.jalreza.common.AdStirHttpClient;
import com.jalreza.interstitial.AdstirInterstitial;
import com.jalreza.interstitial.AdstirInterstitialException;
import com.jalreza.interstitial.AdstirVideoAds;
import com.jalreza.interstitial.EndPointBase;
import com.jalreza.interstitial.EndPointType;
import com.jalreza.interstitial.mediationadapter.AdapterBase;
import com.jalreza.interstitial.mediationadapter.AdapterListener;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAd;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAdListener;
import com.jalreza.videoincentive.AdstirVideoIncentivizedError;

public class AdstirVideoReward extends AdstirInterstitial {

    /**********************************************/
    /***************                   ********* */
    /************ PUBLIC STATIC METHOD ********** */
    /********               INITS        ******* */
    /**********************************************/
    @Deprecated
    public static void init(Activity _activity, String _mediaId, int[] _spotNoArray) {
        AdstirVideoAds.init(_activity, _mediaId, _spotNoArray);
    }

    public AdstirVideoRewardListener getAdstirVideoRewardListener() {
        // Goes through the overridden getter, which returns the listener field, so both getters
        // hand back the same object.
        return this.getAdstirInterstitialListener();
    }

    /**
     * The stored listener receives onFinished, onReward and onRewardCanceled, each called with
     * this object's spotNo.
     */
    public void setAdstirVideoRewardListener(AdstirVideoRewardListener _listener) {
        this.listener = _listener;
    }

    @Override
    public AdstirVideoRewardListener getAdstirInterstitialListener() {
        return this.listener;
    }

    @Override
    protected AdapterListener getAdapterListener() {
        // Built on first request and cached in adapterListener, so later calls return the same
        // instance; each callback forwards to a hook on this object.
        if (this.adapterListener == null) {
            this.adapterListener = new AdapterListener() {

                @Override
                public void onLoad(int spotNo) {
                    AdstirVideoReward.this.onLoad(spotNo);
                }

                @Override
                public void onFailed(int spotNo) {
                    AdstirVideoReward.this.onFailed(spotNo);
                }

                @Override
                public void onClicked() {
                    // A click only sends the transition beacon; no app listener method is called
                    // on this path.
                    AdstirVideoReward.this.transition();
                }

                @Override
                public void onFinished(AdstirVideoRewardResult result) {
                    AdstirVideoReward.this.onFinished(result);
                }

                @Override
                public void onStart() {
                    // The impression beacon goes out before the app hears onStart, the same order
                    // aivaListener uses.
                    AdstirVideoReward.this.impression();
                    AdstirVideoReward.this.onStart();
                }

                @Override
                public void onStartFailed(int spotNo) {
                    AdstirVideoReward.this.onStartFailed(spotNo);
                }

                @Override
                public void onReward() {
                    // The incentive beacon is sent first, then the app's onReward.
                    AdstirVideoReward.this.incentive();
                    AdstirVideoReward.this.onReward();
                }

                @Override
                public void onRewardCanceled() {
                    AdstirVideoReward.this.onRewardCanceled();
                }

                @Override
                public void onClose() {
                    AdstirVideoReward.this.onClose();
                }

            };
        }
        return adapterListener;
    }

    protected void onFinished(AdstirVideoRewardResult result) {
        // Clearing both flags leaves the base class seeing this ad as neither playing nor
        // showable; the result argument is not read, and the listener only receives spotNo.
        isPlaying = false;
        canShow = false;
        AdstirVideoRewardListener l = this.getAdstirVideoRewardListener();
        // With no listener set, the event is dropped without error.
        if (l != null) l.onFinished(spotNo);
    }

    protected void onReward() {
        AdstirVideoRewardListener l = this.getAdstirVideoRewardListener();
        if (l != null) l.onReward(spotNo);
    }

    protected void onRewardCanceled() {
        AdstirVideoRewardListener l = this.getAdstirVideoRewardListener();
        if (l != null) l.onRewardCanceled(spotNo);
    }

    public void showRewardVideo() {
        super.show();
    }

    @Override
    protected void getDist() {
        // The request URL combines the supported format codes in supports, the media user ID held
        // by AdstirVideoAds and the AD URL of the endpoint set chosen at class load.
        String url = getDistReceiveUrl(supports, AdstirVideoAds.getMediaUserID(), endPoint.get(EndPointType.AD));
        new GetDistTask(activity.getApplicationContext(), userAgent, 30 * 1000, AdstirVideoRewardStaticParams.TYPE) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Stored tracking URLs are retried on a separate thread before the new request is
                // sent.
                hitStoredUrl();
            }

            @Override
            protected void onPostExecute(AdStirHttpClient.AdStirHttpResponse response) {
                // Must be assigned before super.onPostExecute handles the response, so the
                // incentivized video callbacks that follow land in aivaListener.
                this.videoListener = aivaListener;
                super.onPostExecute(response);
            }
        }.execute(url);
    }

    @Override
    protected void impression() {
        // Skipped when there is no endpoint set; otherwise the IMPRESSION URL is requested.
        if (endPoint != null) {
            this.sendRequest(endPoint.get(EndPointType.IMPRESSION));
        }
    }

    @Override
    protected void incentive() {
        // Reached when a reward is granted, from either listener path.
        if (endPoint != null) {
            this.sendRequest(endPoint.get(EndPointType.INCENTIVE));
        }
    }

    @Override
    protected void transition() {
        // Reached on a click, from either listener path.
        if (endPoint != null) {
            this.sendRequest(endPoint.get(EndPointType.TRANSITION));
        }
    }

    /**********************************************/
    /***************                   ********* */
    /*********  PROTECTED NOT-STATIC FIELDS ******* */
    /***************                   ********* */
    /**********************************************/
    protected AdstirVideoRewardListener listener;

    /**
     * Index into EndPoint's table, where 0 is PRODUCTION; it is read once, when endPoint below is
     * initialized, so assigning it later does not by itself change endPoint.
     */
    public static int TEST = 0;
    /**
     * Comma-separated format codes sent with the request; they match the type "vrm" and the VAST
     * code "vr" in AdstirVideoRewardStaticParams.
     */
    protected static String supports = "vrm,vr";
    /**
     * An index with no entry falls back to PRODUCTION inside EndPoint.change.
     */
    protected static EndPointBase endPoint = EndPoint.change(AdstirVideoReward.TEST);

    protected AdstirVideoRewardStaticParams staticParams = new AdstirVideoRewardStaticParams();

    //Listener
    protected AdstirIncentivizedVideoAdListener aivaListener = new AdstirIncentivizedVideoAdListener() {
        @Override
        public void onVideoStarted() {
            // Same order as the adapter path: impression beacon first, then onStart.
            AdstirVideoReward.this.impression();
            AdstirVideoReward.this.onStart();
        }

        @Override
        public void onVideoStartFailed(AdstirVideoIncentivizedError arg0) {
            // The error detail is dropped; only spotNo reaches the failure hook.
            AdstirVideoReward.this.onStartFailed(spotNo);
        }

        @Override
        public void onVideoCompleted() {
            AdstirVideoReward.this.onFinished(new AdstirVideoRewardResult());
        }

        @Override
        public void onShow() {
            // Becoming visible resumes this object, and onHide pauses it.
            AdstirVideoReward.this.resume();
        }

        @Override
        public void onIncentivized(boolean isIncentivized) {
            // A true value sends the incentive beacon and grants the reward; a false value reports
            // a cancel.
            if (isIncentivized) {
                AdstirVideoReward.this.incentive();
                AdstirVideoReward.this.onReward();
            } else {
                AdstirVideoReward.this.onRewardCanceled();
            }
        }

        @Override
        public void onHide() {
            AdstirVideoReward.this.pause();
        }

        @Override
        public void onFetchedFailed(AdstirVideoIncentivizedError arg0) {
            // As with start failures, the error object is ignored and only spotNo is reported.
            AdstirVideoReward.this.onFailed(spotNo);
        }

        @Override
        public void onFetched(AdstirIncentivizedVideoAd arg0) {
            AdstirVideoReward.this.onLoad(spotNo);
        }

        @Override
        public void onClose() {
            /** トラッキングURLを保持していたらヒットを試みる */
            AdstirVideoReward.this.hitStoredUrl();
            AdstirVideoReward.this.onClose();
        }

        @Override
        public void onClicked() {
            // As with the adapters, a click only sends the transition tracking request.
            AdstirVideoReward.this.transition();
        }
    };

    /**********************************************/
    /***************                   ********* */
    /********           CONSTRUCTOR     *******  */
    /***************                   ********* */
    /**********************************************/
    public AdstirVideoReward(Activity _activity, String _mediaId, int _spotNumber) throws AdstirInterstitialException {

        activity = _activity;
        mediaId = _mediaId;
        spotNo = _spotNumber;

        // The given media ID must equal initialMediaId: constructing with "A" after initializing
        // with "B" throws AdstirInterstitialException with both IDs in the message, and a null
        // _mediaId throws NullPointerException here instead.
        if(!mediaId.equals(initialMediaId)){
            throw new AdstirInterstitialException("Media Id is not match. Now you set MEDIA-ID " + _mediaId + ". But init MEDIA-ID is " + initialMediaId);
        }
    }

    private void hitStoredUrl() {
        // A new thread is started on every call, so hitStoredTrackUrl does not block the caller;
        // only the application context is passed to it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                AdapterBase.hitStoredTrackUrl(activity.getApplicationContext());
            }
        }).start();
    }

    @Deprecated
    public static void setMediaUserID(String userId) {
        AdstirVideoAds.setMediaUserID(userId);
    }

    @Deprecated
    public static String getMediaUserID() {
        return AdstirVideoAds.getMediaUserID();
    }

}
