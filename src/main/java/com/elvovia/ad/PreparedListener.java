/*
 * Finishes asynchronous preparation: the player seeks back to the view's saved position, the
 * duration is recorded and both states become 2, the one-shot start task is taken and run,
 * progress polling starts if none is scheduled, and the optional onReady runs last.
 */
package com.elvovia.ad;

import android.media.MediaPlayer;

final class PreparedListener implements MediaPlayer.OnPreparedListener {
    final VideoPlayerView videoView;
    final Runnable onReady;

    PreparedListener(VideoPlayerView videoView, Runnable onReady) {
        this.videoView = videoView;
        this.onReady = onReady;
    }

    @Override
    public final void onPrepared(MediaPlayer player) {
        player.seekTo(videoView.lastPosition);
        videoView.duration = player.getDuration();
        videoView.playerState = 2;
        videoView.targetState = 2;

        // getAndSet(null) consumes the task, so a later prepare, such as after an error retry,
        // does not run it again.
        Object startTask = videoView.loadToken.getAndSet(null);
        videoView.resetting = false;
        if (startTask instanceof Runnable) {
            ((Runnable) startTask).run();
        }

        Runnable runnable = new ProgressRunnable(videoView);
        boolean shouldStart = false;
        synchronized (videoView.lock) {
            if (!videoView.progressScheduled) {
                shouldStart = true;
            }
        }
        if (shouldStart) {
            runnable.run();
        }
        if (onReady != null) {
            onReady.run();
        }
    }
}
