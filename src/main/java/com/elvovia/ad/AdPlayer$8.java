package com.elvovia.ad;

// restartCallback;
final class AdPlayer$8 implements VideoPlayerView.RestartCallback {

    final AdPlayer adPlayer;

    AdPlayer$8(AdPlayer adPlayer) {
        this.adPlayer = adPlayer;
    }

    /**
     * Restart callback.
     */
    @Override
    public final void onEvent() {

        final AdController controller = adPlayer.controller;
        final int p = adPlayer.getCurrentPosition();

        // getAndSet(0) clears the try counter on every restart, even without a SizedAd. RECOVERED
        // is reported only after at least one attempt.
        final SizedAd sa = controller.getSizedAd();
        // report recovery only if a recovery was attempted.
        if (controller.recoveryCount.getAndSet(0) > 0 && sa != null) {
            controller.requestSender.sendRequest(
                    sa.ad, sa.adFormat, controller.slotId, sa.impressionTimestampMs, controller.soundOn.get(),
                    p, // meaning of playtime is calculated from the playPosition.
                    AdEventType.RECOVERED,
                    controller.getPlaybackMode(), null);

            final AdEventDispatcher dispatcher = controller.listenerRef.get();
            if (dispatcher != null) {
                dispatcher.handler.post(new ContentRecoveredRunnable(dispatcher));
            }
        }
    }
}
