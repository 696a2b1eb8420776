package com.elvovia.ad;

// errorCallback;
final class AdPlayer$7 implements VideoPlayerView.ErrorCallback {

    final AdPlayer adPlayer;

    AdPlayer$7(AdPlayer adPlayer) {
        this.adPlayer = adPlayer;
    }

    /**
     * Error callback. Retries playback with growing delays for content delivery and reports a
     * network error after five tries.
     */
    @Override
    public final void onEvent(int what, int extra) {
        final AdController controller = adPlayer.controller;
        final int p = adPlayer.getCurrentPosition();
        final long errorTs = System.currentTimeMillis();

        final AdPlayer player = controller.playerRef.get();
        final SizedAd sizedAd = controller.sizedAdRef.get();
        // Only content delivery with both a player and a SizedAd can recover. Anything else
        // reports INTERNAL_ERROR with what and extra.
        if (player == null || sizedAd == null || !sizedAd.isContentDelivery) {
            controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                    AdController.TAG + ": what = " + what + ", extra=" + extra);
            return;
        }

        // Only one recovery runs at a time, and errors arriving during it are dropped.
        if (!controller.recoveryPending.compareAndSet(false, true)) {
            new StringBuilder("wait recovery: what=").append(what).append(", extra=").append(extra).append(", ts=")
                    .append(errorTs);
            return;
        }

        // The counter grows by one per attempt. The restart callback sets it back to 0.
        final int aTry = controller.recoveryCount.getAndIncrement();

        // Attempts 0 to 4 are tried, after 2000, 4000, 8000, 16000 and 32000 ms, from 1000 *
        // 2^(try+1).
        if (aTry < 5) {
            new StringBuilder("try recovery: try=").append(aTry).append(", what=").append(what)
                    .append(", extra=").append(extra).append(", ts=").append(errorTs);

            // STALLED is reported only on the first attempt of a run.
            if (aTry==0) {
                // first try
                controller.requestSender.sendRequest(
                        sizedAd.ad, sizedAd.adFormat, controller.slotId, sizedAd.impressionTimestampMs, controller.soundOn.get(),
                        p, // meaning of playtime is calculated from the playPosition.
                        AdEventType.STALLED,
                        controller.getPlaybackMode(), null);

                final AdEventDispatcher dispatcher = controller.listenerRef.get();
                if (dispatcher != null) {
                    dispatcher.handler.post(new ContentStalledRunnable(dispatcher));
                }
            }

            // retry with exponential backoff.
            controller.mainHandler.postDelayed(new AdControllerRecoveryTask(controller, player, aTry, what, extra, errorTs),
                    (long) (1000. * Math.pow(2., aTry+1)));
        } else {
            new StringBuilder("abort recovery: try=").append(aTry).append(", what=").append(what)
                    .append(", extra=").append(extra).append(", ts=").append(errorTs);
            // On the sixth error in a row the recovering flag is cleared before NETWORK_ERROR is
            // reported.
            controller.recoveryPending.set(false);
            controller.onError(FiveAdListener.ErrorCode.NETWORK_ERROR, null);
        }
    }
}
