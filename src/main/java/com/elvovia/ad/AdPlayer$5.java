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
        final Ad.AdCreative creative = adPlayer.controller.getAdCreative();
        if (creative != null) {
            final Ad.AdCreative.Redirect redirect;

            final int p = adPlayer.getCurrentPosition();
            switch (adPlayer.sizedAd.adFormat) {
                case INTERSTITIAL_LANDSCAPE:
                    if (creative.interstitialLandscapeConfig == null) {
                        return;
                    }
                    redirect = creative.interstitialLandscapeConfig.clickConfig;
                    break;
                case INTERSTITIAL_PORTRAIT:
                    if (creative.interstitialPortraitConfig == null) {
                        return;
                    }
                    redirect = creative.interstitialPortraitConfig.clickConfig;
                    break;
                case IN_FEED:
                    if (creative.inFeedConfig == null) {
                        return;
                    }
                    redirect = creative.inFeedConfig.clickConfig;
                    break;
                case BOUNCE:
                    if (creative.bounceConfig == null) {
                        return;
                    }
                    redirect = creative.bounceConfig.clickConfig;
                    break;
                case W320_H180:
                    if (creative.w320H180Config == null) {
                        return;
                    }
                    redirect = creative.w320H180Config.clickConfig;
                    break;
                case W300_H250:
                    if (creative.w300H250Config == null) {
                        return;
                    }
                    redirect = creative.w300H250Config.clickConfig;
                    break;
                // Custom layouts only forward the position, and only once the layout is ready.
                case CUSTOM_LAYOUT:
                    if (adPlayer.controller.getSizedAd() != null) {
                        adPlayer.controller.onUpdate(p);
                    }
                    return;
                default:
                    return;
            }
            // Clicks before redirect.delay, in the same unit as the playback position, are
            // ignored. For example, with delay 3000 a click at 2500 does nothing.
            if (redirect != null && p >= redirect.enablePlaytimeMs) {
                boolean doPlay = false;
                boolean doPause = false;
                switch (redirect.clickType) {
                    case REDIRECT:
                        adPlayer.controller.onClick(p);
                        break;
                    case PLAY_IN_FULLSCREEN:
                        adPlayer.controller.openFullScreen(p, null);
                        break;
                    case TOGGLE_SOUND:
                        boolean soundOn = adPlayer.controller.soundOn.get();
                        adPlayer.controller.setSoundOn(!soundOn);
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
