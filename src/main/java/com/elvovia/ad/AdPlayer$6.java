package com.elvovia.ad;

// completeCallback;
final class AdPlayer$6 implements VideoPlayerView.CompleteCallback {

    final AdPlayer adPlayer;

    AdPlayer$6(AdPlayer adPlayer) {
        this.adPlayer = adPlayer;
    }

    /**
     * Complete callback. Removes the corner views, may show a replay prompt, then reports
     * completion.
     */
    @Override
    public final void onEvent() {
        AdViewFactory.removeFromParent(adPlayer.iconImage);
        adPlayer.iconImage = null;
        AdViewFactory.removeFromParent(adPlayer.countdownText);
        adPlayer.countdownText = null;

        AdPresenter presenter = null;
        final Ad.AdCreative creative = adPlayer.controller.getAdCreative();
        if (creative != null && creative.postMovieConfig != null) {
            final Ad.AdCreative.PostMovieConfig replayConfig = creative.postMovieConfig;
            // The two replay modes never get a prompt. Any other mode may show one for the listed
            // formats, and only when the config for its prompt type is present.
            if (replayConfig.postMovieEventType != Ad.AdCreative.ReplayMode.REPLAY_WITH_BEACON &&
                    replayConfig.postMovieEventType != Ad.AdCreative.ReplayMode.REPLAY_WITHOUT_BEACON) {
                switch (adPlayer.sizedAd.adFormat) {
                    case BOUNCE:
                    case W320_H180:
                    case W300_H250:
                    case IN_FEED:
                    case INTERSTITIAL_LANDSCAPE:
                    case INTERSTITIAL_PORTRAIT:
                        switch (replayConfig.postMovieLayoutType) {
                            case OS_PROMPT:
                                if (replayConfig.osPrompt != null) {
                                    presenter = new InstallDialogPresenter(adPlayer.context2, adPlayer.sizedAd, adPlayer, adPlayer.rootLayout, adPlayer.overlayLayout, adPlayer.controller, replayConfig.osPrompt);
                                }
                                break;
                            case HTML_PROMPT:
                                if (replayConfig.htmlPrompt != null) {
                                    presenter = new HtmlBinder(adPlayer.context2, adPlayer.sizedAd, adPlayer, adPlayer.rootLayout, adPlayer.overlayLayout, adPlayer.controller, replayConfig.htmlPrompt);
                                }
                                break;
                            case LAST_FRAME:
                                if (replayConfig.lastFrame != null) {
                                    presenter = new NativeAdLayout(adPlayer.context2, adPlayer.sizedAd, adPlayer, adPlayer.rootLayout, adPlayer.overlayLayout, adPlayer.controller, replayConfig.lastFrame);
                                }
                                break;
                            default:
                                break;
                        }
                    default:
                        break;
                }
            }
        }
        // The presenter is stored on the controller before prepare and start. onPlayComplete runs
        // with the final position whether or not a prompt was shown.
        if (presenter != null) {
            adPlayer.controller.presenter = presenter;
            presenter.prepare();
            presenter.start();
        }
        final int p = adPlayer.getCurrentPosition();
        adPlayer.controller.onViewThrough(p);
    }
}
