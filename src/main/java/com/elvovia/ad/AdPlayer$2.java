package com.elvovia.ad;

// pauseCallback;
final class AdPlayer$2 implements VideoPlayerView.PauseCallback {

    final AdPlayer adPlayer;

    AdPlayer$2(AdPlayer adPlayer) {
        this.adPlayer = adPlayer;
    }

    /**
     * Pause callback. Reports PAUSE at the current position, then sends the beacon, the Moat
     * paused event and the dispatcher event. A missing SizedAd reports an internal error and skips
     * all of them.
     */
    @Override
    public final void onEvent() {
        final AdController controller = adPlayer.controller;
        // The position is read once, so the report and the Moat event see the same value.
        final int p = adPlayer.getCurrentPosition();

        final SizedAd sa = controller.sizedAdRef.get();
        if (sa == null) {
            controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                    AdController.TAG + ": sizedAd is null on onPause()");
        } else {
            controller.requestSender.sendRequest(
                    sa.ad, sa.adFormat, controller.slotId, sa.impressionTimestampMs, controller.soundOn.get(),
                    p, // meaning of playtime is calculated from the playPosition.
                    AdEventType.PAUSE,
                    controller.getPlaybackMode(), null);

            controller.fireBeacons(Ad.BeaconType.PAUSE);

            controller.dispatchMoat(MoatAdapter.MoatEventType.AD_EVT_PAUSED, p);

            final AdEventDispatcher dispatcher = controller.listenerRef.get();
            if (dispatcher != null) {
                dispatcher.handler.post(new AdPauseRunnable(dispatcher));
            }
        }
    }
}
