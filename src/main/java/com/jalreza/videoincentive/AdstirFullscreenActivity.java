/*
 * Reads a serialized video ad and its settings from the launching intent, plays the media file in
 * a MediaPlayer drawn on a SurfaceView, and runs a repeating tick that fires quartile and progress
 * tracking while playback lasts. The flags started and completed order the life cycle: preparing
 * sets started and fires the opening events, and completion sets completed, stops the tick,
 * reveals the close button and swaps in the companion card. Pausing and resuming the activity
 * pause and resume the player only between those two points. Tracking URLs are fetched on
 * background threads, and each step is reported to the ad by broadcast carrying the class id.
 */
package com.jalreza.videoincentive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.jalreza.common.Http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a cached video ad full screen and fires its tracking URLs: the impressions and START when
 * it starts, the quartiles and the PROGRESS offsets as it plays, PAUSE and RESUME, COMPLETED, and
 * the error URLs when it can't play. After the video it shows the companion card. A click opens the
 * ad's click URL when the ad is clickable; the close button shows from the start when it is
 * closable, else after the video. AdstirIncentivizedVideoAd hears of each step and click by
 * broadcast. The video plays in a MediaPlayer on a SurfaceView.
 */
public class AdstirFullscreenActivity extends Activity {
    /**
     * With a 250 ms tick, a tracking event fires at most about a quarter second after its point in
     * the video.
     */
    private static final long TICK_MILLIS = 250;

    private AdstirVideo video;
    private String classId;
    private String mediaId;
    private int spotNo;
    private boolean clickable;
    private String ua;
    private final MediaPlayer player = new MediaPlayer();
    private SurfaceView surface;
    private FrameLayout root;
    private Button close;
    private final Handler handler = new Handler();
    /**
     * Holds both MediaTrackEvent names and single PROGRESS entries, so one list prevents repeats
     * of either kind.
     */
    private final List<Object> fired = new ArrayList<Object>();
    /**
     * Set once the player has first started; guards the opening events and the pause and resume
     * tracking.
     */
    private boolean started;
    /**
     * Once set, the tick stops, pause and resume stop touching the player, and clicks also fire
     * the card's CLICK URLs.
     */
    private boolean completed;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // getDuration can be zero or negative while the duration is unknown, so the quartile
            // checks are skipped then.
            int duration = player.getDuration();
            int position = player.getCurrentPosition();
            if (duration > 0) {
                // Integer checks: with a duration of 20000 ms, the first quartile fires at 5000 ms
                // (5000*4 >= 20000), the midpoint at 10000 and the third quartile at 15000. track
                // fires each only once, so checking again on later ticks is harmless.
                if (position * 4 >= duration) track(MediaTrackEvent.FIRST_QUARTILE);
                if (position * 2 >= duration) track(MediaTrackEvent.MID_POINT);
                if (position * 4 >= duration * 3) track(MediaTrackEvent.THIRD_QUARTILE);
            }
            if (video.getMediaEvents() != null) {
                // Offsets are in seconds: an offset of 5 fires once the position reaches 5000 ms.
                // Entries whose offset is not an Integer never fire.
                for (AdstirMediaEvent event : video.getMediaEvents().get(MediaTrackEvent.PROGRESS)) {
                    Object offset = event.getParams().get("offset");
                    if (offset instanceof Integer && position >= (Integer) offset * 1000 && !fired.contains(event)) {
                        fired.add(event);
                        hit(event.getUrls());
                    }
                }
            }
            // Reschedules itself until completion; complete and onDestroy also remove it.
            if (!completed) handler.postDelayed(this, TICK_MILLIS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        video = (AdstirVideo) intent.getSerializableExtra(AdstirVideo.ADSTIR_VIDEO);
        classId = intent.getStringExtra(AdstirIncentivizedVideoAd.THIS_CLASS_ID);
        mediaId = intent.getStringExtra(AdstirIncentivizedVideoAd.MEDIA_ID);
        spotNo = intent.getIntExtra(AdstirIncentivizedVideoAd.SPOT_NO, 0);
        clickable = intent.getBooleanExtra(AdstirIncentivizedVideoAd.CLICKABLE, false);
        // A missing extra gives -1, the platform's unspecified orientation.
        setRequestedOrientation(intent.getIntExtra(AdstirIncentivizedVideoAd.ORIENTATION, -1));
        ua = Http.getUA(this);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(this);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The video renders only once the surface exists and is attached to the player.
                player.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        root.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        close = new Button(this);
        close.setText("×");
        close.setOnClickListener(v -> finish());
        // A non-closable ad hides the button until complete shows it.
        close.setVisibility(intent.getBooleanExtra(AdstirIncentivizedVideoAd.CLOSABLE, false) ? Button.VISIBLE : Button.GONE);
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);

        // While the video plays, taps count only for clickable ads; links in the companion card
        // always go to openClick.
        if (clickable) surface.setOnClickListener(v -> openClick());
        player.setOnPreparedListener(mp -> {
            player.start();
            // The started guard keeps impressions, START and the tick to a single firing.
            if (!started) {
                started = true;
                hit(video.getImplessionUrls());
                track(MediaTrackEvent.START);
                broadcast(AdstirIncentivizedVideoAd.IncentivizedVideoAction.STARTED, null);
                handler.post(tick);
            }
        });
        player.setOnCompletionListener(mp -> complete());
        // Returning true marks the error as handled, so the completion listener is not called as
        // well.
        player.setOnErrorListener((mp, what, extra) -> {
            hit(video.getErrorUrls());
            finish();
            return true;
        });
        try {
            player.setDataSource(video.getMediaFile());
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            hit(video.getErrorUrls());
            finish();
        }
    }

    /**
     * Playback has ended normally; every call fires COMPLETED and then reports the reward as
     * earned.
     */
    private void complete() {
        completed = true;
        handler.removeCallbacks(tick);
        track(MediaTrackEvent.COMPLETED);
        broadcast(AdstirIncentivizedVideoAd.IncentivizedVideoAction.COMPLETED, null);
        // A true result marks the reward as earned; onDestroy sends false when playback did not
        // finish.
        broadcast(AdstirIncentivizedVideoAd.IncentivizedVideoAction.INCENTIVIZED, true);
        close.setVisibility(Button.VISIBLE);
        // Without a companion, the last video frame stays on screen with the close button.
        if (!video.hasCompanion()) return;
        WebView card = new WebView(this);
        card.getSettings().setJavaScriptEnabled(true);
        card.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openClick();
                return true;
            }
        });
        // The companion is either loaded from a URL or shown as inline HTML.
        if (video.isCompanionUrl()) card.loadUrl(video.getCompanionUrl());
        else card.loadDataWithBaseURL(null, video.getCompanionHTML(), "text/html", "UTF-8", null);
        // Inserted at index 0, below the close button, so the button stays visible and on top.
        root.addView(card, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        surface.setVisibility(View.GONE);
        if (video.getCardEvents() != null) {
            // The card's CREATIVE_VIEW URLs are fetched once the card is shown.
            for (AdstirCardEvent event : video.getCardEvents().get(CardTrackEvent.CREATIVE_VIEW)) hit(event.getUrls());
        }
    }

    private void openClick() {
        // The card's CLICK URLs fire only after completion, when the card is what was tapped.
        if (video.getCardEvents() != null && completed) {
            for (AdstirCardEvent event : video.getCardEvents().get(CardTrackEvent.CLICK)) hit(event.getUrls());
        }
        broadcast(AdstirIncentivizedVideoAd.IncentivizedVideoAction.CLICKED, null);
        if (video.getClick() != null) {
            // With no click URL, the click is still broadcast but nothing opens.
            com.jalreza.common.Intent.send(this, Intent.ACTION_VIEW, video.getClick(), null, mediaId, spotNo);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SHOW is broadcast on every resume, including the first one after creation.
        broadcast(AdstirIncentivizedVideoAd.IncentivizedVideoAction.SHOW, null);
        // Before preparation finishes, onPrepared starts the player instead; after completion
        // there is nothing to resume.
        if (started && !completed) {
            track(MediaTrackEvent.RESUME);
            player.start();
        }
    }

    @Override
    protected void onPause() {
        if (started && !completed) {
            track(MediaTrackEvent.PAUSE);
            player.pause();
        }
        broadcast(AdstirIncentivizedVideoAd.IncentivizedVideoAction.HIDE, null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(tick);
        // Leaving before completion reports the reward as not earned.
        if (!completed) broadcast(AdstirIncentivizedVideoAd.IncentivizedVideoAction.INCENTIVIZED, false);
        broadcast(AdstirIncentivizedVideoAd.IncentivizedVideoAction.DESTORY, null);
        // Released last, after the tick has been removed, so the tick never touches a released
        // player.
        player.release();
        super.onDestroy();
    }

    /** Fires the URLs of a media event once; PAUSE and RESUME fire each time. */
    private void track(MediaTrackEvent name) {
        // Events absent from the ad are ignored and not recorded as fired.
        if (video.getMediaEvents() == null || !video.getMediaEvents().has(name)) return;
        // All other events fire only on their first call, such as START, the quartiles and
        // COMPLETED.
        boolean repeats = name == MediaTrackEvent.PAUSE || name == MediaTrackEvent.RESUME;
        if (!repeats && fired.contains(name)) return;
        fired.add(name);
        for (AdstirMediaEvent event : video.getMediaEvents().get(name)) hit(event.getUrls());
    }

    /**
     * Each call starts its own thread, and the URLs are fetched in order, ignoring their results.
     */
    private void hit(final List<String> urls) {
        if (urls == null || urls.isEmpty()) return;
        new Thread(() -> {
            for (String url : urls) Http.getHttp(url, 10, ua);
        }).start();
    }

    private void broadcast(AdstirIncentivizedVideoAd.IncentivizedVideoAction action, Boolean result) {
        Intent intent = new Intent(AdstirIncentivizedVideoAd.ADSTIR_INCENTIVIZED_VIDEO_ACTION)
                .setPackage(getPackageName())
                .putExtra(AdstirIncentivizedVideoAd.THIS_CLASS_ID, classId)
                .putExtra(AdstirIncentivizedVideoAd.ADSTIR_INCENTIVIZED_VIDEO_ACTION, action);
        // The result extra is added only for INCENTIVIZED, the one action broadcast with a
        // non-null result.
        if (result != null) intent.putExtra(AdstirIncentivizedVideoAd.INCENTIVIZED_VIDEO_ACTION_RESULT, result.booleanValue());
        sendBroadcast(intent);
    }
}
