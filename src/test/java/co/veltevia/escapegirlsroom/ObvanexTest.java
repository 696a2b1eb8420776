package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.ConsoleMessage;

import java.io.File;
import java.util.Arrays;

import jp.obvanex.sdk.android.AppContextHolder;
import jp.obvanex.sdk.android.MaioAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.ObvanexEndpoints;

/** jp.obvanex video ads, started by the launcher against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class ObvanexTest {
    private static final String ZONE = "zone-video";

    /**
     * Waits until zone-video can show, so that the tests' presses start its ad.
     */
    private static MainActivity launchReady() throws Exception {
        MainActivity app = AppHost.launch();
        ObvanexPage.awaitLog("obvanex onChangedCanShow " + ZONE + " true");
        return app;
    }

    @Test
    public void initFetchesZonesAndCachesTheirCreatives() throws Exception {
        launchReady();
        assertTrue(AppHost.appLog().contains("obvanex onInitialized"));
        assertTrue(MaioAds.canShow(ZONE));
        // The cache folder must hold creative 2001's video and its page template.
        String[] cached = new File(AppContextHolder.getFilesDirPath(), "obvanex").list();
        assertTrue(Arrays.asList(cached).containsAll(Arrays.asList("2001-video-2001.mp4", "2001-template-2001.html")));
    }

    @Test
    public void showPlaysTheVideoThatThePageDrives() throws Exception {
        ObvanexPage ad = ObvanexPage.show(launchReady(), ZONE);
        String template = new File(AppContextHolder.getFilesDirPath(), "obvanex/2001-template-2001.html").getPath();
        // The ad's page is the cached template, loaded from its file URL.
        assertEquals("file://" + template, shadowOf(ad.page).getLastLoadedUrl());
        AppHost.awaitLog("obvanex onOpenAd " + ZONE, 1000);

        ad.call("getAdInfo", "{\"__callbackId\":7}");
        // The SDK answers by evaluating native_callback with the same callback id, 7, and the ad's
        // info as JSON.
        String info = shadowOf(ad.page).getLastEvaluatedJavascript();
        assertTrue(info, info.startsWith("javascript:native_callback( 7, {")
                && info.contains("\"creativeId\":\"2001\""));
        ad.call("volume", "{\"value\":0}");
        // Volume 0 must reach the media player, checked on its left channel.
        assertEquals(0f, ad.video.getLeftVolume(), 0f);
        ad.call("startVideo", "{}");
        AppHost.awaitLog("obvanex onStartedAd " + ZONE, 1000);
        // After 10 s of play, the pause must leave the player PAUSED; another 21 s then passes the
        // 30 s duration, so the ad finishes with playtime 30.
        ObvanexPage.play(10_000);
        ad.call("pauseVideo", "{}");
        assertEquals(ShadowMediaPlayer.State.PAUSED, ad.video.getState());
        ad.call("startVideo", "{}");
        ObvanexPage.play(21_000);
        AppHost.awaitLog("obvanex onFinishedAd playtime=30 skipped=false duration=30 " + ZONE, 1000);
        // The close button's log call, not a separate close API, closes the ad and finishes its
        // activity.
        ad.call("log", "{\"message\":\"close-ad.click\"}");
        AppHost.awaitLog("obvanex onClosedAd " + ZONE, 1000);
        assertTrue(ad.activity.isFinishing());
    }

    @Test
    public void skipVideoEndsTheAdAsSkipped() throws Exception {
        ObvanexPage ad = ObvanexPage.show(launchReady(), ZONE);
        ad.call("startVideo", "{}");
        // Skipping after 5 s of play gives playtime=5 and skipped=true against the 30 s duration.
        ObvanexPage.play(5_000);
        ad.call("skipVideo", "{}");
        AppHost.awaitLog("obvanex onFinishedAd playtime=5 skipped=true duration=30 " + ZONE, 1000);
        AppHost.awaitLog("obvanex onClosedAd " + ZONE, 1000);
    }

    @Test
    public void viewLogReachesTheServerAndClickFollowsTheStoreRedirect() throws Exception {
        ObvanexPage ad = ObvanexPage.show(launchReady(), ZONE);
        ad.call("startVideo", "{}");
        ObvanexPage.play(31_000);
        ad.call("sendViewLog", "{\"queryString\":\"campaign=1001&creative=2001&playtime=30\"}");
        // The view log is polled for, since it need not have reached the server by the time the
        // call returns.
        AppHost.runUntil(() -> !ObvanexEndpoints.viewLogs.isEmpty(), 5000);
        // The SDK appends vt (36 hex digits or hyphens, the length of a UUID string),
        // ad_deliver_test and cd (32 hex digits) to the page's query string.
        assertTrue(ObvanexEndpoints.viewLogs.get(0).matches(
                "campaign=1001&creative=2001&playtime=30&vt=[-0-9a-f]{36}&ad_deliver_test=false&cd=[0-9a-f]{32}"));

        ad.call("openClickUrl", "{\"url\":\"" + ObvanexPage.CLICK_URL + "\"}");
        AppHost.awaitLog("obvanex onClickedAd " + ZONE, 1000);
        // The started intent views the store page rather than the click URL, so the redirect was
        // followed before opening.
        Intent store = ObvanexPage.awaitStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.puzzlequest", store.getDataString());
    }

    @Test
    public void zonesWithoutStockOrCreativeFailAndCannotShow() throws Exception {
        MainActivity app = AppHost.launch();
        // zone-empty fails for lack of stock and zone-broken for its video, and neither may show.
        ObvanexPage.awaitLog("obvanex onFailed AD_STOCK_OUT zone-empty");
        ObvanexPage.awaitLog("obvanex onFailed VIDEO zone-broken");
        assertFalse(MaioAds.canShow("zone-empty"));
        assertFalse(MaioAds.canShow("zone-broken"));
        // Pressing a zone that can't show must start no activity.
        AppHost.press(app, "Video zone-broken");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void brokenTemplateFailsTheZoneAndClosesTheAd() throws Exception {
        ObvanexPage ad = ObvanexPage.show(launchReady(), ZONE);
        // A console error from the page, like one from a template missing a script function, is
        // enough for the SDK to fail the zone.
        shadowOf(ad.page).getWebChromeClient().onConsoleMessage(new ConsoleMessage("Uncaught ReferenceError: "
                + "native_onPreparedVideo is not defined", "file://", 1, ConsoleMessage.MessageLevel.ERROR));
        AppHost.awaitLog("obvanex onFailed VIDEO " + ZONE, 1000);
        // The failure turns canShow false for the zone and also closes the ad that was open.
        assertTrue(AppHost.appLog().contains("obvanex onChangedCanShow " + ZONE + " false"));
        assertFalse(MaioAds.canShow(ZONE));
        assertTrue(AppHost.appLog().contains("obvanex onClosedAd " + ZONE));
    }
}
