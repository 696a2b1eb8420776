/*
 * Handles MediaPlayer errors for a VideoPlayerView. One error pair (what -38, extra 0) is treated
 * as recoverable: the failed player is reset and released and, while the shared prepareRetries
 * budget lasts, a fresh player with new listeners is opened on the same URL and prepared
 * asynchronously. Any other error, an exhausted budget or a failed reopen sets both states to -1
 * and passes what and extra to the error callback. Returning true in every case marks the error as
 * handled, so MediaPlayer does not go on to call the completion listener.
 */
package com.elvovia.ad;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

final class MediaErrorListener implements MediaPlayer.OnErrorListener {
    final VideoPlayerView videoView;

    MediaErrorListener(VideoPlayerView videoView) {
        this.videoView = videoView;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        String.format("onError: what=%d, extra=%d",
                what, extra);
        if (what == -38 && extra == 0) {
            player.setSurface(null);
            player.reset();
            boolean shouldRetry = false;
            synchronized (videoView.lock) {
                // Post-decrement: starting from 3, the values 3, 2 and 1 allow a retry and 0 does
                // not, giving three reopens; the counter keeps falling below 0 until
                // ProgressRunnable resets it to 3 during playback.
                if (videoView.prepareRetries-- > 0) {
                    shouldRetry = true;
                }
            }
            if (shouldRetry) {
                player.release();
                boolean opened = false;
                // The reopened player gets no onReady task; only an attach through
                // attachTextureView can supply one.
                PreparedListener preparedListener = new PreparedListener(videoView, null);
                MediaErrorListener mediaErrorListener = new MediaErrorListener(videoView);
                InfoListener infoListener = new InfoListener(videoView);
                CompletionListener completionListener = new CompletionListener(videoView);
                SeekCompleteListener seekCompleteListener = new SeekCompleteListener(videoView);
                synchronized (videoView.lock) {
                    try {
                        videoView.mediaPlayer = new MediaPlayer();
                        // Applies the current mute setting to the new player before it is
                        // prepared.
                        videoView.updateVolume();
                        videoView.mediaPlayer.setOnPreparedListener(preparedListener);
                        videoView.mediaPlayer.setOnInfoListener(infoListener);
                        videoView.mediaPlayer.setOnCompletionListener(completionListener);
                        videoView.mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
                        videoView.mediaPlayer.setOnErrorListener(mediaErrorListener);

                        videoView.mediaPlayer.setDataSource(videoView.videoUrl);
                        videoView.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        videoView.mediaPlayer.setScreenOnWhilePlaying(true);
                        // No surface is set on the reopened player here; play() calls setSurface
                        // before start.
                        videoView.mediaPlayer.prepareAsync();
                        // State 1 keeps canPlay false until PreparedListener moves it to 2.
                        videoView.playerState = 1;
                        opened = true;
                    } catch (IOException ex) {
                        videoView.playerState = -1;
                        videoView.targetState = -1;
                    } catch (IllegalArgumentException ex) {
                        videoView.playerState = -1;
                        videoView.targetState = -1;
                    }
                }

                // A successful reopen returns without touching the states or the error callback.
                if (opened) {
                    return true;
                }
            }
        }

        // Other errors, an exhausted budget, or a failed retry leave both states at -1 and report the
        // error outside the lock.
        synchronized (videoView.lock) {
            videoView.playerState = -1;
            videoView.targetState = -1;
        }

        VideoPlayerView.ErrorCallback callback = videoView.onErrorCallback.get();
        if (callback != null) {
            callback.onEvent(what, extra);
        }

        return true;
    }
}
