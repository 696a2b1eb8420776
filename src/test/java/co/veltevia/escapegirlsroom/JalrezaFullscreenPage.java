package co.veltevia.escapegirlsroom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalreza.common.Sha1;
import com.jalreza.interstitial.AdstirInterstitialHtmlActivity;
import com.jalreza.videoincentive.AdstirFullscreenActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.AdServer;

/**
 * Plays Android's and the user's part with com.jalreza's own full-screen ads for the tests and the start example:
 * gives the media shadow the stand-in's videos (8 s each, at the path where the SDK caches them), opens the ad
 * activity that a launcher button started on top of the launcher, and presses its views; under Robolectric no page
 * loads, so a click in a page is its WebViewClient's call for the link that the page holds.
 */
final class JalrezaFullscreenPage {
    /** The spots of the stand-in's video interstitial, HTML interstitial, rewarded video and broken videos. */
    static final int VIDEO_SPOT = 10;
    static final int HTML_SPOT = 11;
    static final int REWARD_SPOT = 12;
    static final int BROKEN_SPOT = 13;
    static final int DURATION_MS = 8_000;
    /** The click URL of the video ad and the link in the HTML ad (the advertiser's page). */
    static final String VIDEO_CLICK = "https://advertiser.example/escape-kit?ad=1001";
    static final String HTML_LINK = "https://advertiser.example/escape-kit?ad=1101";

    final ActivityController<MainActivity> app;
    final ActivityController<? extends Activity> controller;
    final ViewGroup root;

    private JalrezaFullscreenPage(ActivityController<MainActivity> app, String label, Class<? extends Activity> type) {
        this.app = app;
        for (String ad : new String[] {"1001", "1201"}) {
            String url = AdServer.BASE + "/jalreza/media/video.mp4?ad=" + ad;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachePath(url)),
                    new ShadowMediaPlayer.MediaInfo(DURATION_MS, 100));
        }
        AppHost.press(app.get(), label);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        app.pause();
        controller = Robolectric.buildActivity(type, started).setup();
        app.stop();
        root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Where com.jalreza's video cache keeps the file of this URL. */
    private static String cachePath(String url) {
        try {
            File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "adstir_video_insentive_cache");
            return new File(dir, Sha1.generate(url)).getPath();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses a launcher button that shows a video ad, and opens it. */
    static JalrezaFullscreenPage video(ActivityController<MainActivity> app, String label) {
        return new JalrezaFullscreenPage(app, label, AdstirFullscreenActivity.class);
    }

    /** Presses a launcher button that shows an HTML ad, and opens it. */
    static JalrezaFullscreenPage html(ActivityController<MainActivity> app, String label) {
        return new JalrezaFullscreenPage(app, label, AdstirInterstitialHtmlActivity.class);
    }

    /** The video's surface, the ad page or the card: the first view of the ad's screen. */
    View content() {
        return root.getChildAt(0);
    }

    View closeButton() {
        return root.getChildAt(root.getChildCount() - 1);
    }

    /** A click on the link that the page (the HTML ad or the video's card) holds. */
    void clickLink(String url) {
        WebView page = (WebView) content();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /** Presses the close button, which must be showing; the ad's activity ends and the launcher is in front again. */
    void close() {
        if (closeButton().getVisibility() != View.VISIBLE) {
            throw new AssertionError("the close button is hidden");
        }
        closeButton().performClick();
        controller.pause();
        app.restart().resume();
        controller.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** For the start example: where the click sent the browser, and where the stand-in's redirect sends it on. */
    private static void logClick() throws IOException {
        String url = ObvanexPage.awaitStartedActivity().getDataString();
        Log.i("RobolectricHost", "the ad's click opened " + url);
        if (url.startsWith(AdServer.BASE)) {
            HttpURLConnection browser = (HttpURLConnection) new URL(url).openConnection();
            browser.setInstanceFollowRedirects(false);
            Log.i("RobolectricHost", "the redirect answered " + browser.getResponseCode() + " to "
                    + browser.getHeaderField("Location"));
        }
    }

    /** For the start example: a video ad played to its end (tapped halfway when {@code tap}) and closed. */
    static void playVideo(ActivityController<MainActivity> app, String label, boolean tap) throws IOException {
        JalrezaFullscreenPage ad = video(app, label);
        ObvanexPage.play(DURATION_MS / 2);
        if (tap) {
            ad.content().performClick();
            logClick();
        }
        ObvanexPage.play(DURATION_MS);
        ad.close();
    }

    /** For the start example: the HTML ad's link clicked, then the ad closed. */
    static void playHtml(ActivityController<MainActivity> app, String label) throws IOException {
        JalrezaFullscreenPage ad = html(app, label);
        ad.clickLink(HTML_LINK);
        logClick();
        ad.close();
    }
}
