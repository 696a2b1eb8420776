package com.elvovia.ad;

import android.widget.FrameLayout;

import java.util.Map;

// startCallback
final class AdPlayer$1 implements VideoPlayerView.StartCallback {

    final AdPlayer adPlayer;
    AdPlayer$1(AdPlayer adPlayer) {
        this.adPlayer = adPlayer;
    }

    /**
     * Start callback. It adds missing corner views, drops the background image and clears the
     * pause and suspend flags. The first start records the impression; later starts only tell the
     * ready listener.
     */
    @Override
    public final void onEvent() {
        // One counter per corner index, all starting at 0. Each view placed in a corner takes the
        // next position, so an icon and a countdown in the same corner get positions 0 and 1.
        int nInlay = 0, nInlayGA = 0, nInlayGT = 0;
        final Ad.AdCreative creative = adPlayer.controller.getAdCreative();
        // number of views already placed at each corner.
        int[] array = {nInlayGA,nInlayGT,nInlayGA,nInlayGT,nInlay};
        if (creative != null && creative.midMovieConfig != null) {
            final Ad.AdCreative.MidMovieConfig corners = creative.midMovieConfig;
            // size of the elements placed at the corners.
            final int INLAY_IMAGE_DIM = AdViewFactory.getCornerOffset(
                    adPlayer.sizedAd.movieUnitArea.width, adPlayer.sizedAd.movieUnitArea.height);
            // size of the area where the ad is displayed.
            final int CONTENT_WIDTH = adPlayer.sizedAd.movieSize.width;
            final int CONTENT_HEIGHT = adPlayer.sizedAd.movieSize.height;
            // add iconImage layout on starting the play.
            if (corners.infoIconPosition != Ad.AdCreative.AdCorner.NONE) {
                // A view is created only when it is missing or has no parent. A view that is still
                // attached is kept and takes no position in its corner.
                if (adPlayer.iconImage == null || adPlayer.iconImage.getParent() == null) {
                    adPlayer.iconImage = AdViewFactory.createImageView(adPlayer.context2);
                    final FrameLayout.LayoutParams params = AdViewFactory.createCornerParams(
                                                    corners.infoIconPosition, INLAY_IMAGE_DIM,
                                                    array[corners.infoIconPosition.code]++,
                                                    CONTENT_WIDTH, CONTENT_HEIGHT);
                    adPlayer.addView(adPlayer.iconImage, params);
                }
            }

            // add countdown text on starting the play.
            if (corners.countDownPosition != Ad.AdCreative.AdCorner.NONE) {
                if (adPlayer.countdownText == null || adPlayer.countdownText.getParent() == null) {
                    adPlayer.countdownText = AdViewFactory.createTextView(adPlayer.context2,
                            CONTENT_WIDTH, CONTENT_HEIGHT);
                    final FrameLayout.LayoutParams params = AdViewFactory.createCornerParams(
                                                    corners.countDownPosition, INLAY_IMAGE_DIM,
                                                    array[corners.countDownPosition.code]++,
                                                    CONTENT_WIDTH, CONTENT_HEIGHT);
                    adPlayer.addView(adPlayer.countdownText, params);
                }
            }
        }

        // The background is released on every start, not only the first.
        AdViewFactory.removeFromParent(adPlayer.backgroundImage);
        adPlayer.backgroundImage = null;
        adPlayer.paused = false;
        adPlayer.suspended = false;

        // firstStart is cleared even when the block below breaks out on an error, so the
        // impression path runs at most once.
        if (adPlayer.firstStart) {
            // only the first start notifies the controller that the video has started.
            final AdController controller = adPlayer.controller;

            notifyStart:
            {
                // The state check and the change to SHOWING happen together under controller.lock.
                // Any state but LOADED reports INVALID_STATE and skips the impression.
                synchronized (controller.lock) {
                    if (controller.state != FiveAdState.LOADED) {
                        controller.onError(FiveAdListener.ErrorCode.INVALID_STATE, null);
                        break notifyStart;
                    }
                    else {
                        controller.state = FiveAdState.SHOWING;
                    }
                }
                final SizedAd sizedAd = controller.sizedAdRef.get();
                if (sizedAd == null) {
                    controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                            AdController.TAG + ": sizedAd is null on onStart()");
                    break notifyStart;
                }

                // Stored on the SizedAd so that later pause, resume, stall and recovery reports
                // carry the same impression time.
                final long ts = System.currentTimeMillis();
                sizedAd.impressionTimestampMs = ts;

                // The flag passed to buildParams is true only when impression tracking is
                // triggered by IMPRESSION.
                final Ad.TrackingInfo trackingInfo = sizedAd.ad.vast;
                // build the parameter used for building the beacon.
                final Map<String, String> beaconParams = controller.trackingParams(trackingInfo,
                        trackingInfo != null && trackingInfo.paymentInfo != null && trackingInfo.paymentInfo.paymentBeaconType == Ad.TrackingInfo.TrackingTrigger.IMPRESSION);
                controller.requestSender.sendRequest(
                        sizedAd.ad, sizedAd.adFormat, controller.slotId, sizedAd.impressionTimestampMs, controller.soundOn.get(),
                        0, AdEventType.IMPRESSION,
                        controller.getPlaybackMode(), beaconParams);

                controller.fireBeacons(Ad.BeaconType.IMPRESSION);

                // Beacons and the flush happen only without content delivery. With tracking info
                // the post beacon is sent; without it the pre beacon goes out only for the START
                // impression type.
                if (!sizedAd.isContentDelivery) {
                    if (trackingInfo != null) { // if trackingInfo exists
                        controller.adStore.remove(sizedAd.ad.ccId);
                    } else if (sizedAd.ad.frequencyCapType == ImpressionType.START) {
                        controller.adStore.keepForever(sizedAd.ad.ccId);
                    }
                    controller.requestSender.release();
                }
                final AdEventDispatcher dispatcher = controller.listenerRef.get();
                if (dispatcher != null) {
                    dispatcher.handler.post(new AdStartRunnable(dispatcher));
                }
                // With impression timing, the progress task is started if none exists. Any other
                // timing sends the Moat start event at position 0.
                if (MoatAdapter.getState() == BridgeMode.STARTED && sizedAd.ad.thirdPartyAdFeature!= null && sizedAd.ad.thirdPartyAdFeature.moatAdConfig != null) {
                    if (sizedAd.ad.thirdPartyAdFeature.moatAdConfig.moatTrackingStartTiming == Ad.ImpressionTiming.Impression) {
                        if (controller.moatTracker == null) {
                            controller.mainHandler.post(controller.createPlaybackStartTask());
                        }
                    } else {
                        controller.dispatchMoat(MoatAdapter.MoatEventType.AD_EVT_START, null); // position = 0
                    }
                }
            }

            adPlayer.firstStart = false;
        } else {

            // if the start event is not the first one, notify the listener that this video is ready.
            final AdPlayer.OnAdEventListener listener = adPlayer.listenerRef.get();
            if (listener != null) {
                listener.onReady(adPlayer);
            }
        }
    }
}
