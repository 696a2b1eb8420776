/*
 * Runs once the player is ready: first runs any callback stored by openFullScreen(), then attaches
 * the player through onPlayerReady(), and finally posts onUpdate() at the recorded position to the
 * controller's main handler.
 */
package com.elvovia.ad;

final class AdControllerPlaybackTask implements Runnable {
    final AdController controller;
    final AdPlayer player;
    final int position;

    AdControllerPlaybackTask(AdController controller, AdPlayer player, int position) {
        this.controller = controller;
        this.player = player;
        this.position = position;
    }

    @Override
    public void run() {
        if (controller.getFullScreenCallback() != null) {
            controller.getFullScreenCallback().run();
        }
        controller.onPlayerReady(player);
        controller.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                controller.onUpdate(position);
            }
        });
    }
}
