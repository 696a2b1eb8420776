package co.veltevia.escapegirlsroom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import jp.obvanex.sdk.android.AdFullscreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.AdServer;

/**
 * Plays the jp.obvanex ad page's part for the start example and the tests: under Robolectric no page script runs,
 * so this gives the media shadow the video's media info (30 s), opens the full-screen activity that a show button
 * started, and sends the page's native:// calls to its AdWebView.
 */
final class ObvanexPage {
    /** The click URL in the page template of the stand-in's zone-video ad. */
    static final String CLICK_URL = AdServer.BASE + "/obvanex/click?campaign=1001&app=com.example.puzzlequest";

    /** The launcher's log size when it started jp.obvanex, or -1 before. */
    private static int started;

    final ActivityController<AdFullscreenActivity> controller;
    final Activity activity;
    final WebView page;
    ShadowMediaPlayer video;

    private ObvanexPage(Runnable press) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> video = shadow);
        press.run();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(AdFullscreenActivity.class, started).setup();
        activity = controller.get();
        page = find((ViewGroup) activity.findViewById(android.R.id.content));
    }

    /** Presses the zone's show button and opens the ad that it shows. */
    static ObvanexPage show(MainActivity app, String zoneId) {
        return new ObvanexPage(() -> AppHost.press(app, "Video " + zoneId));
    }

    /** Opens the ad that {@code press} shows (a button of another SDK that shows through jp.obvanex). */
    static ObvanexPage open(Runnable press) {
        return new ObvanexPage(press);
    }

    private static WebView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            WebView found = child instanceof WebView ? (WebView) child
                    : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The page's call native://api/args?callback=..., as its script makes it. */
    void call(String api, String jsonArgs) {
        String url = "native://" + api + "/" + Uri.encode(jsonArgs) + "?callback=jsBridge.callback";
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /** The page's close button: the ad's activity finishes, and Android ends it. */
    void close() {
        call("log", "{\"message\":\"close-ad.click\"}");
        controller.pause().stop().destroy();
    }

    /** Notes when the launcher starts jp.obvanex: it calls MaioAds.init just before it adds the zones' buttons. */
    static void watchStart(MainActivity app) {
        started = -1;
        ViewGroup buttons = app.findViewById(R.id.fullscreen_buttons);
        buttons.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (started < 0 && ((Button) child).getText().toString().startsWith("Video ")) {
                    started = AppHost.appLog().size();
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    /**
     * Waits until the launcher has logged {@code line} since it started jp.obvanex. jp.obvanex keeps its listener
     * and zones in static fields, so an earlier test's init can still log the same line into this test's log.
     */
    static void awaitLog(String line) {
        AppHost.runUntil(() -> started >= 0
                && AppHost.appLog().subList(started, AppHost.appLog().size()).contains(line), 10_000);
    }

    /** Waits for the next activity that the app asks Android to start (the ad's click runs on a worker thread). */
    static Intent awaitStartedActivity() {
        AtomicReference<Intent> started = new AtomicReference<>();
        AppHost.runUntil(() -> started.updateAndGet(intent -> intent != null ? intent
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000);
        return started.get();
    }

    /** Lets the video play for a while of the app's clock. */
    static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** For the start example: shows zone-video's ad and plays it through with the page's calls, then closes it. */
    static void playThrough(MainActivity app) {
        awaitLog("obvanex onChangedCanShow zone-video true");
        ObvanexPage ad = show(app, "zone-video");
        ad.call("getAdInfo", "{\"__callbackId\":1}");
        ad.call("volume", "{\"value\":0}");
        ad.call("startVideo", "{}");
        play(31_000);
        ad.call("sendViewLog", "{\"queryString\":\"campaign=1001&creative=2001&playtime=30\"}");
        ad.call("openClickUrl", "{\"url\":\"" + CLICK_URL + "\"}");
        Log.i("RobolectricHost", "the ad's click opened " + awaitStartedActivity().getDataString());
        ad.close();
    }
}
