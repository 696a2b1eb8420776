/*
 * A SurfaceView that owns the MediaPlayer for the cached video. When its surface exists, it
 * attaches that surface as the player's display. Preparing, starting and releasing the player are
 * left to the activity that holds it.
 */
package jp.obvanex.sdk.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;

/**
 * The ad's video: the surface that shows it and the player of the cached file.
 */
final class VideoPlayer extends SurfaceView implements SurfaceHolder.Callback {
    final MediaPlayer player = new MediaPlayer();

    VideoPlayer(Context context, File video) throws IOException {
        super(context);
        // Registering itself as the holder's callback lets surfaceCreated hand the surface to the
        // player.
        getHolder().addCallback(this);
        // If the file can't be opened, the IOException goes to the caller, and
        // AdFullscreenActivity then fails the creative.
        player.setDataSource(video.getPath());
    }

    void mute() {
        // Setting both channels to 0 silences the video without pausing it.
        player.setVolume(0f, 0f);
    }

    void unmute() {
        player.setVolume(1f, 1f);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
