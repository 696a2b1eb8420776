package com.elvovia.ad;

import android.media.MediaPlayer;

/**
 * Registered on every new player. Seek completion changes no playback state.
 */
final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    final VideoPlayerView videoView;

    SeekCompleteListener(VideoPlayerView videoView) {
        this.videoView = videoView;
    }

    @Override
    public final void onSeekComplete(MediaPlayer player) {
        synchronized (videoView.lock) {
            // Only takes the lock; no action on seek completion.
        }
    }
}
