package com.elvovia.ad;

// progressCallback;
final class AdPlayer$4 implements VideoPlayerView.ProgressCallback {

    final AdPlayer adPlayer;

    AdPlayer$4(AdPlayer adPlayer) {
        this.adPlayer = adPlayer;
    }

    /**
     * Progress callback. Updates the countdown, plays or pauses by visibility, then passes the
     * position to the controller.
     */
    @Override
    public final void onEvent() {
        // update countdownText
        final int p = adPlayer.getCurrentPosition();
        try {
            final int d = adPlayer.duration;
            final int remainingMs = d - p;
            if (adPlayer.countdownText != null) {
                String text = "";
                // Text appears only in the last 5000 ms and rounds up to whole seconds. For
                // example, 5000 ms left shows "6", 4200 shows "5", 300 shows "1"; with more than
                // 5000 left the text is empty.
                if (remainingMs <= 5000) {
                    final int sec = remainingMs / 1000 + 1;
                    text = String.valueOf(sec);
                }
                adPlayer.countdownText.setText(text);
            }
        } catch (IllegalStateException e) {
            // ignored; the countdown is simply not updated.
        }

        // play when the view is visible and nothing holds the player back, pause when it is not visible.
        boolean doPlay = false;
        boolean doPause = false;
        // The decision is made under lock2, and play() or pause() runs after the lock is released.
        // Playback resumes only when the view is visible, not completed, not paused by the user
        // and not suspended.
        synchronized (adPlayer.lock2) {
            if (adPlayer.isVisibleOnScreen() && adPlayer.isMostlyVisibleArea()) {
                if (!adPlayer.isPlayingSync() && !adPlayer.isCompleted() && !adPlayer.paused && !adPlayer.suspended) {
                    doPlay = true;
                }
            } else {
                if (adPlayer.isPlayingSync()) {
                    doPause = true;
                }
            }
        }
        if (doPlay) {
            adPlayer.play();
        } else {
            if (doPause) {
                adPlayer.pause();
            }
        }
        // notify to the controller state.
        adPlayer.controller.onUpdate(p);
    }
}
