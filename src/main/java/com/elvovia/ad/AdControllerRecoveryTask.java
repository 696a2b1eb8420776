/*
 * Retries a player after an error: clears the controller's pending flag, then, unless the player
 * is already preparing or recovering, either reattaches the texture view when no media player
 * exists or resets the existing one and prepares the same URL again asynchronously.
 */
package com.elvovia.ad;

import java.io.IOException;

final class AdControllerRecoveryTask implements Runnable {
    final AdController controller;
    final AdPlayer player;
    final int tries;
    final int what;
    final int extra;
    final long timestampMs;

    AdControllerRecoveryTask(AdController controller, AdPlayer player, int tries, int what, int extra, long timestampMs) {
        this.controller =controller;
        this.player = player;
        this.tries = tries;
        this.what = what;
        this.extra = extra;
        this.timestampMs = timestampMs;
    }

    @Override
    public void run() {
        controller.recoveryPending.set(false);
        // A preparation or recovery already under way is left alone.
        if (player.isPreparing() || player.isRecovering()) {
        } else {
            VideoPlayerView basePlayer = player;
            if (basePlayer.mediaPlayer == null) {
                basePlayer.attachTextureView(null);
            } else {
                // reopen the data source on the existing media player
                synchronized (basePlayer.lock) {
                    try {
                        // resetting is set before reset() and stays set once prepareAsync() is
                        // issued; playerState becomes 1 only then, while a failure sets
                        // playerState and targetState to -1 and clears resetting.
                        basePlayer.resetting = true;
                        basePlayer.mediaPlayer.reset();
                        basePlayer.mediaPlayer.setDataSource(basePlayer.videoUrl);
                        basePlayer.mediaPlayer.prepareAsync();
                        basePlayer.playerState = 1;
                    } catch (IOException | IllegalArgumentException e) {
                        basePlayer.playerState = -1;
                        basePlayer.targetState = -1;
                        basePlayer.resetting = false;
                    }
                }
            }
        }
    }
}
