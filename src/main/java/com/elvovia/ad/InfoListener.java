/*
 * Receives MediaPlayer info events for a VideoPlayerView, changes no state, and returns false so
 * each event counts as not handled.
 */
package com.elvovia.ad;

import android.media.MediaPlayer;

final class InfoListener implements MediaPlayer.OnInfoListener {
    final VideoPlayerView videoView;

    InfoListener(VideoPlayerView videoView) {
        this.videoView = videoView;
    }

    @Override
    public final boolean onInfo(MediaPlayer player, int what, int extra) {
        String.format("onInfo: what=%d, extra=%d",
                what, extra);
        return false;
    }
}
