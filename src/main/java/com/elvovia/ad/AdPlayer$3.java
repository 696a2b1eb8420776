package com.elvovia.ad;

import android.widget.FrameLayout;

// playCallback;
final class AdPlayer$3 implements VideoPlayerView.PlayCallback {

    final AdPlayer adPlayer;

    AdPlayer$3(AdPlayer adPlayer) {
        this.adPlayer = adPlayer;
    }

    /**
     * Play callback. It rebuilds the corner views, then reports RESUME with its beacon, Moat and
     * dispatcher events.
     */
    @Override
    public final void onEvent() {
        // Releasing first leaves both fields null, so the parent checks below always pass and
        // every corner view is created anew on each play, unlike in the start callback.
        AdViewFactory.removeFromParent(adPlayer.iconImage);
        adPlayer.iconImage = null;
        AdViewFactory.removeFromParent(adPlayer.countdownText);
        adPlayer.countdownText = null;

        // add iconImage and countdownText layout on starting the play.
        int nInlay = 0, nInlayGA = 0, nInlayGT = 0;
        // Per-corner positions start at 0 again because all corner views were just removed.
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
                if (corners.infoIconPosition != Ad.AdCreative.AdCorner.NONE) {
                    if (adPlayer.iconImage == null || adPlayer.iconImage.getParent() == null) {
                        adPlayer.iconImage = AdViewFactory.createImageView(adPlayer.context2);
                        final FrameLayout.LayoutParams params = AdViewFactory.createCornerParams(
                                                        corners.infoIconPosition, INLAY_IMAGE_DIM,
                                array[corners.infoIconPosition.code]++,
                                                        CONTENT_WIDTH, CONTENT_HEIGHT);
                        adPlayer.addView(adPlayer.iconImage, params);
                    }
                }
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

        final AdController controller = adPlayer.controller;
        final int p = adPlayer.getCurrentPosition();

        // A missing SizedAd only reports an internal error. The corner views above are rebuilt
        // anyway.
        final SizedAd sa = controller.sizedAdRef.get();
        if (sa == null) {
            controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                    AdController.TAG + ": sizedAd is null on onResume()");
        } else {
            controller.requestSender.sendRequest(
                    sa.ad, sa.adFormat, controller.slotId, sa.impressionTimestampMs,
                    controller.soundOn.get(), p, // meaning of playtime is calculated from the playPosition.
                    AdEventType.RESUME,
                    controller.getPlaybackMode(), null);

            controller.fireBeacons(Ad.BeaconType.RESUME);

            controller.dispatchMoat(MoatAdapter.MoatEventType.AD_EVT_PLAYING, p);

            final AdEventDispatcher dispatcher = controller.listenerRef.get();
            if (dispatcher != null) {
                dispatcher.handler.post(new AdResumeRunnable(dispatcher));
            }
        }
    }
}
