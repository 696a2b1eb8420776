/*
 * Polls playback every 200 ms on the main handler: it saves the current position, restores the
 * retry budgets while playing, fires the progress callback, and posts itself again while the view
 * has a texture view or render retries remain.
 */
package com.elvovia.ad;

final class ProgressRunnable implements Runnable {
    final VideoPlayerView videoView;

    ProgressRunnable(VideoPlayerView videoView) {
        this.videoView = videoView;
    }

    @Override
    public final void run() {
        boolean isPlaying = false;
        synchronized (videoView.lock) {
            // Cleared first so the reschedule check below, and PreparedListener, can post a new
            // round.
            videoView.progressScheduled = false;
            isPlaying = videoView.isPlaying();
        }
        if (isPlaying) {
            videoView.setKeepScreenOn(true);
            synchronized (videoView.lock) {
                // Actual playback refills both retry budgets to 3.
                videoView.prepareRetries = 3;
                videoView.renderRetries = 3;
            }
        }
        int currentPosition = videoView.getCurrentPosition();
        // A position of 0 never overwrites the saved resume point.
        if (currentPosition > 0) {
            videoView.lastPosition = currentPosition;
        }
        VideoPlayerView.ProgressCallback callback = videoView.onProgressCallback.get();
        if (callback != null) {
            callback.onEvent();
        }
        synchronized (videoView.lock) {
            // Keep polling while a texture view exists or render retries remain.
            if (videoView.shouldRetryRender() && !videoView.progressScheduled) {
                videoView.progressScheduled = true;
                videoView.mainHandler.postDelayed(this, 200);
            }
        }
    }
}
