/*
 * Shows a zone's cached creative full screen, with the ad page laid over the video surface.
 * onCreate looks up the zone by the intent extra, opens the cached video and starts preparing it
 * asynchronously. onPrepared tells the page that the ad is ready. The page then drives playback
 * through the VideoController methods. While the video plays, a ticker on the main looper reports
 * its position, and completion stops the ticker and ends the ad on the page.
 */
package jp.obvanex.sdk.android;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Plays a zone's cached ad full screen: the video under the ad page (AdWebView), which drives it through
 * VideoController. The page hears of the video's end; the app's listener hears of every event.
 */
public class AdFullscreenActivity extends Activity implements VideoController, MaioAdsListenerInterface,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * MaioAds.show puts the zone id into the intent under this key, and onCreate reads it back to
     * look up the zone in MaioAds.zones.
     */
    static final String EXTRA_ZONE = "zoneEid";

    /**
     * Runs the ticker on the main thread. onCompletion and onDestroy remove its pending posts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdZone zone;
    private AdWebView page;
    private VideoPlayer video;
    /**
     * Set on the first start, so onStartedAd is reported once per showing. Replay calls start
     * again without reporting it a second time.
     */
    private boolean started;

    /** Tells the page the playback position while the video plays. */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Once the player is paused or has ended, the ticker stops posting itself, and a later
            // start posts it again.
            if (video.player.isPlaying()) {
                page.notifyUpdateTime(video.player.getCurrentPosition(), video.player.getDuration());
                // A 500 ms delay gives the page about two position updates per second.
                handler.postDelayed(this, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        zone = MaioAds.zones.get(getIntent().getStringExtra(EXTRA_ZONE));
        try {
            // The player is created from the creative's cached copy of its video file. If that
            // fails, the zones using this creative stop being showable, the listener gets VIDEO,
            // and the activity closes before any page is built.
            video = new VideoPlayer(this, zone.creative.getFile(zone.creative.videoUrl));
        } catch (IOException e) {
            LogUtil.report("Video error.", zone.creative.creativeId, "ErroCode(video)", e);
            SelectResult.notifyFailure(FailNotificationReason.VIDEO, zone.creative.creativeId);
            finish();
            return;
        }
        page = new AdWebView(this);
        page.getSettings().setAllowFileAccess(true); // the template is a cached file; off by default from API 30
        FrameLayout root = new FrameLayout(this);
        root.addView(video);
        root.addView(page);
        setContentView(root);
        // The activity passes itself twice, once as the page's controller and once as its event
        // listener. Page events therefore come back through the forwarding methods below.
        page.initialize(zone, zone.creative, zone.config, this, this, MaioAds.media, video, MaioAds.viewLogSender);
        video.player.setOnPreparedListener(this);
        video.player.setOnCompletionListener(this);
        // Preparation runs in the background. onPrepared then gives the page the duration and
        // tells it the ad is ready.
        video.player.prepareAsync();
        // The open is reported here, before the video is prepared.
        onOpenAd(zone.zoneEid);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(ticker);
        // video is still null when the player could not be created in onCreate.
        if (video != null) {
            video.player.release();
        }
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        page.notifyPreparedVideo(player.getDuration());
        page.notifyAdReady();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        handler.removeCallbacks(ticker);
        // The video has played to its end, so position updates stop and the page is told to finish
        // the ad.
        page.finishAd(false);
    }

    //===========================================================
    // VideoController: what the page asks for
    //===========================================================

    @Override
    public void start() {
        video.player.start();
        // Removing the ticker before posting it keeps a single chain of updates when start is
        // called again, after a pause or from replay.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
        if (!started) {
            started = true;
            onStartedAd(zone.zoneEid);
        }
    }

    @Override
    public void pause() {
        video.player.pause();
    }

    @Override
    public void replay() {
        video.player.seekTo(0);
        // Reusing start restarts the ticker. Because started is already true, no second
        // onStartedAd is sent.
        start();
    }

    @Override
    public void close() {
        // The guard keeps a repeated close from finishing the activity twice or reporting
        // onClosedAd twice.
        if (!isFinishing()) {
            finish();
            onClosedAd(zone.zoneEid);
        }
    }

    @Override
    public void openUrl(String url) {
        // NEW_TASK is added to the intent. If no app can handle the URL, IntentUtil logs the
        // failure instead of throwing.
        IntentUtil.openUri(this, Uri.parse(url), Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    //===========================================================
    // MaioAdsListenerInterface: events of the ad, for the app (and the page)
    //===========================================================

    @Override
    public void onInitialized() {
        MaioAds.listener.onInitialized();
    }

    @Override
    public void onChangedCanShow(String zoneId, boolean newValue) {
        MaioAds.listener.onChangedCanShow(zoneId, newValue);
    }

    @Override
    public void onOpenAd(String zoneId) {
        MaioAds.listener.onOpenAd(zoneId);
    }

    @Override
    public void onStartedAd(String zoneId) {
        MaioAds.listener.onStartedAd(zoneId);
    }

    @Override
    public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId) {
        // The page is told about the finish before the app's listener.
        page.onFinishedAd(playtime, skipped, duration, zoneId);
        MaioAds.listener.onFinishedAd(playtime, skipped, duration, zoneId);
    }

    @Override
    public void onClosedAd(String zoneId) {
        MaioAds.listener.onClosedAd(zoneId);
    }

    @Override
    public void onClickedAd(String zoneId) {
        MaioAds.listener.onClickedAd(zoneId);
    }

    @Override
    public void onFailed(FailNotificationReason reason, String zoneId) {
        MaioAds.listener.onFailed(reason, zoneId);
    }
}
