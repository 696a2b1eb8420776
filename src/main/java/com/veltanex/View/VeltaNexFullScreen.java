/*
 * onCreate builds the views, points the player at the cached movie and prepares it asynchronously.
 * Playback starts in onPrepared only while the activity is resumed; otherwise onResume starts it
 * later. The flags paused, resumed, prepared and finished carry the playback state between the
 * lifecycle and player callbacks. onFinished is reached by completion or by a skip; it shows the
 * button and sends the finish and reward events. onDestroy releases the player and has AdManager
 * report each zone's availability again.
 */
package com.veltanex.View;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltanex.AdManager;
import com.veltanex.Listener.VeltaNexAdListener;
import com.veltanex.Listener.VeltaNexAdRewardListener;
import com.veltanex.Logger.SugarDebugLogger;
import com.veltanex.Model.Ad;
import com.veltanex.Model.AdCacheFiles;
import com.veltanex.Model.AdType;
import com.veltanex.Model.ButtonConfig;
import com.veltanex.Model.VeltaNexAdReward;
import com.veltanex.exception.AdException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Plays a zone's cached ad video full screen, with its thumbnail until the video starts and the close button
 * that the ad's ButtonConfig describes. Closing before the end skips the video; a REWARD ad rewards the user
 * only when played to its end. AdManager's listeners hear of each event.
 */
public class VeltaNexFullScreen extends Activity implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * These are the intent keys that AdManager.show fills with the zone id and the Ad.
     */
    public static final String EXTRA_ZONE_ID = "zoneId";
    public static final String EXTRA_AD = "ad";

    /**
     * Runs the delayed reveal of the close button; onDestroy clears anything still pending on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaPlayer player = new MediaPlayer();
    private String zoneId;
    private Ad ad;
    private VeltaNexAdListener listener;
    private ImageView thumbnail;
    private TextView closeButton;
    /**
     * True only while onPause has paused a playing video, so onResume resumes it and reports a
     * resume rather than a start.
     */
    private boolean paused;
    /**
     * Set by completion or by a skip; after that the button closes the activity, and onPause no
     * longer pauses the player.
     */
    private boolean finished;
    /**
     * True between onResume and onPause; onPrepared starts playback only in that window.
     */
    private boolean resumed;
    /**
     * Lets onResume start a video whose preparation finished while the activity was not resumed.
     */
    private boolean prepared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        zoneId = getIntent().getStringExtra(EXTRA_ZONE_ID);
        ad = (Ad) getIntent().getSerializableExtra(EXTRA_AD);
        listener = AdManager.getInstance().getAdListener();
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        SurfaceView video = new SurfaceView(this);
        video.getHolder().addCallback(this);
        root.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        thumbnail = new ImageView(this);
        thumbnail.setImageBitmap(AdCacheFiles.loadThumbnail(ad.getAsset(), true));
        root.addView(thumbnail, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ButtonConfig button = ad.getButtonConfig();
        closeButton = closeButton(button);
        root.addView(closeButton, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, gravity(button.getPosition())));
        setContentView(root);
        try {
            // When the movie can't be opened, the activity finishes at once without preparing the
            // player or scheduling the button; onDestroy still releases the player and reports the
            // zones.
            player.setDataSource(AdCacheFiles.getMovieFile(ad.getAsset(), ad.getExtension(), ad.getPopupBody()).getPath());
        } catch (AdException | IOException e) {
            SugarDebugLogger.e("the ad of " + zoneId + " can't play: " + e);
            finish();
            return;
        }
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.prepareAsync();
        // getAfter is in seconds, so 5 gives 5000 ms; without a delay the button appears on the
        // main thread's next turn. Until then it stays hidden, because closeButton leaves it GONE.
        handler.postDelayed(() -> closeButton.setVisibility(View.VISIBLE), button.hasDelay() ? button.getAfter() * 1000L : 0);
    }

    /**
     * The button's mark (a cross, or the word for TYPE2) in the ad's colour, on its image once loaded.
     */
    private TextView closeButton(ButtonConfig config) {
        final TextView button = new TextView(this);
        button.setText(config.getType() == ButtonConfig.ButtonType.TYPE2 ? "Close" : "\u00d7");
        button.setTextSize(24);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(96);
        button.setMinHeight(96);
        button.setTextColor(config.getColor() == null ? Color.WHITE : Color.parseColor(config.getColor()));
        button.setBackgroundColor(0x80000000);
        button.setVisibility(View.GONE);
        button.setOnClickListener(v -> onCloseClicked());
        final String image = config.getImage();
        if (image != null) {
            // The image is fetched on a thread of its own, and the background is set back on the
            // UI thread, the only thread that may touch views.
            new Thread(() -> {
                try (InputStream in = new URL(image).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    runOnUiThread(() -> button.setBackground(new BitmapDrawable(getResources(), bitmap)));
                } catch (IOException e) {
                    SugarDebugLogger.e("no close button image " + image + ": " + e);
                }
            }, "VeltaNex-button").start();
        }
        return button;
    }

    /**
     * Any other position, null included, puts the button at the bottom right.
     */
    private static int gravity(ButtonConfig.ButtonPosition position) {
        if (position == ButtonConfig.ButtonPosition.LEFT_BOTTOM) return Gravity.LEFT | Gravity.BOTTOM;
        if (position == ButtonConfig.ButtonPosition.LEFT_TOP) return Gravity.LEFT | Gravity.TOP;
        if (position == ButtonConfig.ButtonPosition.RIGHT_TOP) return Gravity.RIGHT | Gravity.TOP;
        return Gravity.RIGHT | Gravity.BOTTOM;
    }

    /**
     * Before the video's end the button skips it, unless the ad is not closeable; after it, the button closes.
     */
    private void onCloseClicked() {
        // A skip runs the finish steps here and then falls through to the close steps, so one tap
        // both skips and closes. With an ad that is not closeable, a tap does nothing until the
        // video ends.
        if (!finished) {
            if (!ad.getButtonConfig().isCloseable()) return;
            if (player.isPlaying()) player.pause();
            if (listener != null) listener.onVeltaNexVideoSkip(zoneId);
            onFinished(true);
        }
        if (listener != null) listener.onVeltaNexVideoClose(zoneId);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the button is hidden; once it is shown, back acts as a tap on it.
        if (closeButton.getVisibility() == View.VISIBLE) closeButton.performClick();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Called both by the player and by onResume; while the activity is not resumed it only
        // records that preparation is done.
        if (!resumed) return;
        player.start();
        thumbnail.setVisibility(View.GONE);
        if (listener != null) listener.onVeltaNexVideoStart(zoneId);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onFinished(false);
    }

    private void onFinished(boolean skipped) {
        finished = true;
        // Shown even if its delay has not run out, so the user can leave once the video is over.
        closeButton.setVisibility(View.VISIBLE);
        if (listener != null) listener.onVeltaNexVideoFinish(zoneId, skipped);
        VeltaNexAdRewardListener rewardListener = AdManager.getInstance().getRewardListener();
        if (ad.getType() == AdType.REWARD && rewardListener != null) {
            // The reward's first argument is whether the video played to its end: a skip gives
            // false and completion gives true.
            rewardListener.onVeltaNexAdReward(new VeltaNexAdReward(!skipped, zoneId));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (!finished && player.isPlaying()) {
            player.pause();
            paused = true;
            if (listener != null) listener.onVeltaNexVideoPause(zoneId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (paused) {
            paused = false;
            player.start();
            if (listener != null) listener.onVeltaNexVideoResume(zoneId);
        } else if (prepared && !finished && !player.isPlaying()) {
            onPrepared(player);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending button reveal so it cannot run after the views are gone.
        handler.removeCallbacksAndMessages(null);
        player.release();
        super.onDestroy();
        // Lets AdManager report availability again for zones that loaded while this ad was on top.
        AdManager.getInstance().onFullScreenAdClosed();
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
