package com.elvovia.ad;

// clickCallback;
final class AdPlayer$5 implements VideoPlayerView.ClickCallback {

    final AdPlayer adPlayer;

    AdPlayer$5(AdPlayer adPlayer) {
        this.adPlayer = adPlayer;
    }

    /**
     * Click callback. Only the redirect of the current ad format is used. A format without its
     * config, or any unlisted format, ignores the click.
     */
    @Override
    public final void onEvent() {
        final Ad.AdCreative creative = adPlayer.controller.getCreative();
        if (creative != null) {
            final Ad.AdCreative.Redirect redirect;

            final int p = adPlayer.getCurrentPosition();
            switch (adPlayer.sizedAd.adFormat) {
                case INTERSTITIAL_LANDSCAPE:
                    if (creative.interstitialLandscape == null) {
                        return;
                    }
                    redirect = creative.interstitialLandscape.redirect;
                    break;
                case INTERSTITIAL_PORTRAIT:
                    if (creative.interstitialPortrait == null) {
                        return;
                    }
                    redirect = creative.interstitialPortrait.redirect;
                    break;
                case IN_FEED:
                    if (creative.inFeed == null) {
                        return;
                    }
                    redirect = creative.inFeed.redirect;
                    break;
                case BOUNCE:
                    if (creative.bounce == null) {
                        return;
                    }
                    redirect = creative.bounce.redirect;
                    break;
                case W320_H180:
                    if (creative.w320h180 == null) {
                        return;
                    }
                    redirect = creative.w320h180.redirect;
                    break;
                case W300_H250:
                    if (creative.w300h250 == null) {
                        return;
                    }
                    redirect = creative.w300h250.redirect;
                    break;
                // Custom layouts only forward the position, and only once the layout is ready.
                case CUSTOM_LAYOUT:
                    if (adPlayer.controller.isLayoutReady()) {
                        adPlayer.controller.notifyProgress(p, null);
                    }
                    return;
                default:
                    return;
            }
            // Clicks before redirect.delay, in the same unit as the playback position, are
            // ignored. For example, with delay 3000 a click at 2500 does nothing.
            if (redirect != null && p >= redirect.delay) {
                boolean doPlay = false;
                boolean doPause = false;
                switch (redirect.type) {
                    case REDIRECT:
                        adPlayer.controller.onRedirect(p);
                        break;
                    case TOGGLE_SOUND:
                        boolean soundOn = adPlayer.controller.soundOn.get();
                        adPlayer.controller.setSoundEnabled(!soundOn);
                        break;
                    case PAUSE_RESUME:
                        synchronized (adPlayer.lock2) {
                            // The paused flag flips only while it matches the real state: false
                            // while playing, or true while stopped. Otherwise the click is
                            // ignored. The player then pauses if playing and plays if not.
                            if (adPlayer.isStarted() && !adPlayer.isCompleted()) {
                                // resume or pause the play. actual pause or resume will occur later in this function.
                                if (!adPlayer.paused == adPlayer.isPlayingSync()) {
                                    adPlayer.paused = !adPlayer.paused;
                                    if (adPlayer.isPlayingSync()) {
                                        doPause = true;
                                    } else {
                                        doPlay = true;
                                    }
                                }
                            }
                        }
                        // Called outside lock2, like the other play and pause calls.
                        if (doPlay) {
                            adPlayer.play();
                        } else {
                            if (doPause) {
                                adPlayer.pause();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
