/*
 * Marks playback finished when the player reports completion: under the view's lock it sets both
 * states to 5 and completed, keeps the last frame as a thumbnail, releases the player, then fires
 * the complete callback outside the lock.
 */
package com.elvovia.ad;

import android.media.MediaPlayer;

final class CompletionListener implements MediaPlayer.OnCompletionListener {
    final VideoPlayerView videoView;

    CompletionListener(VideoPlayerView videoView) {
        this.videoView = videoView;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        synchronized (videoView.lock) {
            videoView.playerState = 5;
            videoView.targetState = 5;
            videoView.completed = true;
            videoView.addThumbnail();
            videoView.releasePlayer();
        }
        VideoPlayerView.CompleteCallback callback = videoView.onCompleteCallback.get();
        if (callback != null) {
            callback.onEvent();
        }
    }
}
