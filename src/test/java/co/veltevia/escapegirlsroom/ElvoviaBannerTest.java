/*
 * Robolectric tests that launch the app, show its inline video banners and move playback forward
 * with ElvoviaApp.play. They then check the app log, the on-screen geometry, the stored user
 * config and the requests recorded by ElvoviaEndpoints. Each test calls AppHost.launch and then
 * showBanners before it looks up banners, textures or scroll targets. Lines already written are
 * checked with appLog().contains, while lines that arrive later are polled with awaitLog or
 * runUntil within a timeout in milliseconds. Endpoint lists are measured before the launch, and
 * ElvoviaApp.since reads only the entries added after that point.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.AdServer;
import standin.ElvoviaEndpoints;

/** com.elvovia.ad's two inline video banners, as the launcher shows them. */
@RunWith(RobolectricTestRunner.class)
public class ElvoviaBannerTest {

    /**
     * Runs before every test, so each test launches against the state that ElvoviaApp.newProcess
     * sets up.
     */
    @Before
    public void newProcess() throws Exception {
        ElvoviaApp.newProcess();
    }

    @Test
    public void theBannerPlaysInItsFramePausesWhenItLeavesAndPlaysThrough() throws Exception {
        MainActivity activity = AppHost.launch();
        ElvoviaApp.showBanners(activity);
        // Advances playback by 1000 ms so the first banner can load and start. The load line must
        // already be in the log, while the start line may come later and is awaited for up to 5000
        // ms.
        ElvoviaApp.play(1_000);
        View banner = ElvoviaApp.banner(activity, 0);
        // The match is on the whole log line, so the field order and the values must be exact.
        assertTrue(AppHost.appLog().contains("Five onFiveAdLoad elvovia-banner state=LOADED advertiser=Elvovia Sample Advertiser sound=false"));
        AppHost.awaitLog("Five onFiveAdStart elvovia-banner state=SHOWING", 5_000);
        // The video fills the banner's 16:9 frame.
        assertEquals(visible(banner), visible(ElvoviaApp.texture(banner)));

        // Scrolling to banner index 2 takes banner 0 off the visible area. The 400 ms of play lets
        // the app react before the pause line is awaited, and the same holds when scrolling back
        // for the resume line.
        ElvoviaApp.scrollTo(activity, ElvoviaApp.banner(activity, 2));
        ElvoviaApp.play(400);
        AppHost.awaitLog("Five onFiveAdPause elvovia-banner", 5_000);
        ElvoviaApp.scrollTo(activity, banner);
        ElvoviaApp.play(400);
        AppHost.awaitLog("Five onFiveAdResume elvovia-banner", 5_000);
        // A full DURATION_MS of play from the resume point runs the video past its end.
        ElvoviaApp.play(ElvoviaApp.DURATION_MS);
        AppHost.awaitLog("Five onFiveAdViewThrough elvovia-banner", 5_000);
    }

    @Test
    public void aStoredVideoThatThePlayerCannotOpenEndsInAnError() throws Exception {
        // Builds the path of the stored movie for ad elvovia-ad-1. Registering an IOException for
        // that data source makes Robolectric's ShadowMediaPlayer throw when the player opens it.
        // This is done before the launch so the first playback already fails.
        String video = ElvoviaApp.file(ElvoviaApp.mediaFile("elvovia-ad-1", ElvoviaApp.MEDIA + "movie.mp4")).getPath();
        ShadowMediaPlayer.addException(DataSource.toDataSource(video), new IOException("unreadable video"));
        MainActivity activity = AppHost.launch();
        ElvoviaApp.showBanners(activity);
        AppHost.awaitLog("Five onFiveAdError elvovia-banner INTERNAL_ERROR", 5_000);
    }

    @Test
    public void theRectanglePlaysItsOwnAdInTheAdsAspectRatio() throws Exception {
        MainActivity activity = AppHost.launch();
        ElvoviaApp.showBanners(activity);
        View rectangle = ElvoviaApp.banner(activity, 2);
        ElvoviaApp.scrollTo(activity, rectangle);
        ElvoviaApp.play(1_000);
        AppHost.awaitLog("Five onFiveAdStart elvovia-rectangle state=SHOWING", 5_000);
        assertTrue(AppHost.appLog().contains("Five onFiveAdLoad elvovia-rectangle state=LOADED sound=false"));
        Rect video = visible(ElvoviaApp.texture(rectangle));
        // The stand-in's ad for this slot is 300x250.
        assertTrue(visible(rectangle).contains(video));
        // Cross-multiplying checks the 300:250 ratio without integer division. A 300x250 video
        // gives 75000 on both sides, while a 320x180 one gives 45000 against 54000 and fails.
        assertEquals(video.width() * 250, video.height() * 300);
    }

    @Test
    public void theSoundButtonTurnsSoundOnStoresItAndTheNextAdStartsWithIt() throws Exception {
        MainActivity activity = AppHost.launch();
        ElvoviaApp.showBanners(activity);
        // Sound starts off: the ad server's media config says so.
        assertTrue(AppHost.appLog().contains("Five onFiveAdLoad elvovia-banner state=LOADED advertiser=Elvovia Sample Advertiser sound=false"));
        ElvoviaApp.play(1_000);
        AppHost.press(activity, "Five sound on/off");
        assertTrue(AppHost.appLog().contains("Five sound elvovia-banner: on"));
        // Polls for up to 5000 ms until user_config.txt exists, because the file can appear after
        // the sound log line.
        AppHost.runUntil(() -> ElvoviaApp.stored("user_config.txt"), 5_000);
        assertEquals("soundEnabled:ENABLED\n", ElvoviaApp.read("user_config.txt"));

        // Lines from the first load stay before this mark, so the sound=true line must come from
        // the second showBanners.
        int mark = AppHost.appLog().size();
        ElvoviaApp.showBanners(activity);
        assertTrue(AppHost.appLog().subList(mark, AppHost.appLog().size())
                .contains("Five onFiveAdLoad elvovia-banner state=LOADED advertiser=Elvovia Sample Advertiser sound=true"));
    }

    @Test
    public void eachEventAndTrackerReachesTheServersAndARefusedReportIsSentAgain() throws Exception {
        int events = ElvoviaEndpoints.events().size();
        int others = ElvoviaEndpoints.others().size();
        // Sets the endpoint's refusal counter to 2 before launch. The check that it reaches 0,
        // together with all the expected types arriving, shows that the refused reports were sent
        // again.
        ElvoviaEndpoints.eventsToRefuse.set(2);
        MainActivity activity = AppHost.launch();
        ElvoviaApp.showBanners(activity);
        ElvoviaApp.play(1_000);
        View banner = ElvoviaApp.banner(activity, 0);
        ElvoviaApp.scrollTo(activity, ElvoviaApp.banner(activity, 2));
        ElvoviaApp.play(400);
        ElvoviaApp.scrollTo(activity, banner);
        AppHost.press(activity, "Five sound on/off");
        ElvoviaApp.play(ElvoviaApp.DURATION_MS);
        AppHost.awaitLog("Five onFiveAdViewThrough elvovia-banner", 5_000);

        // LOAD, IMPRESSION, PAUSE, RESUME, VIMP, PLAY_TIME and VIEW_THROUGH, the refused ones too.
        Set<String> expected = new HashSet<>(Arrays.asList("7", "1", "9", "10", "18", "4", "2"));
        AppHost.runUntil(() -> types(ElvoviaApp.since(ElvoviaEndpoints.events(), events))
                .containsAll(expected), 10_000);
        assertEquals(0, ElvoviaEndpoints.eventsToRefuse.get());
        String volumeBefore = null;
        String volumeAfter = null;
        // Every banner event must carry the same a, av, c and af values. The volume v is kept from
        // the last tp 9 event and from the last tp 2 event.
        for (Map<String, String> event : ElvoviaApp.since(ElvoviaEndpoints.events(), events)) {
            if (event.get("sl").equals(ElvoviaApp.BANNER)) {
                assertEquals(Arrays.asList("101", "2", "301", "1"), Arrays.asList(event.get("a"), event.get("av"), event.get("c"), event.get("af")));
                volumeBefore = event.get("tp").equals("9") ? event.get("v") : volumeBefore;
                volumeAfter = event.get("tp").equals("2") ? event.get("v") : volumeAfter;
            }
        }
        // Sound was off at the pause and on at the end.
        assertEquals("0.000", volumeBefore);
        assertEquals("0.600", volumeAfter);
        // Beacon requests land in the others() list as plain paths under this prefix.
        String beacons = "/elvovia/beacon/";
        AppHost.runUntil(() -> ElvoviaApp.since(ElvoviaEndpoints.others(), others).containsAll(Arrays.asList(
                beacons + "loaded", beacons + "impression", beacons + "pause", beacons + "resume", beacons + "3s",
                beacons + "complete")), 10_000);
    }

    @Test
    public void aTapOpensTheClickThroughUrlThroughTheClickReportInTheBrowser() throws Exception {
        int others = ElvoviaEndpoints.others().size();
        MainActivity activity = AppHost.launch();
        ElvoviaApp.showBanners(activity);
        ElvoviaApp.play(1_000);
        // The tap goes to the video texture, not to the banner frame.
        ElvoviaApp.texture(ElvoviaApp.banner(activity, 0)).performClick();
        AppHost.awaitLog("Five onFiveAdClick elvovia-banner", 5_000);

        // Takes the intent the app started, which should send the user to the browser.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri click = browser.getData();
        // The browser opens the click report path, with tp 3, the banner's slot id, and the
        // landing page in the to parameter.
        assertEquals("/elvovia/bc", click.getPath());
        assertEquals("3", click.getQueryParameter("tp"));
        assertEquals(ElvoviaApp.BANNER, click.getQueryParameter("sl"));
        String landing = AdServer.BASE + "/elvovia/landing";
        assertEquals(landing, click.getQueryParameter("to"));
        // The browser's part: the click report answers with the advertiser's page.
        assertEquals(landing, AppHost.redirect(click));
        // The click also triggers its own beacon.
        assertTrue(ElvoviaApp.since(ElvoviaEndpoints.others(), others).contains("/elvovia/beacon/click"));
    }

    /**
     * Collects the tp values of the events whose sl equals ElvoviaApp.BANNER. Calling equals on
     * BANNER means an event without an sl field is skipped.
     */
    private static Set<String> types(List<Map<String, String>> events) {
        Set<String> types = new HashSet<>();
        for (Map<String, String> event : events) {
            if (ElvoviaApp.BANNER.equals(event.get("sl"))) {
                types.add(event.get("tp"));
            }
        }
        return types;
    }

    /**
     * Fails the test if no part of the view is on screen, because getGlobalVisibleRect returns
     * false in that case. Otherwise it returns the view's visible area in screen coordinates.
     */
    private static Rect visible(View view) {
        Rect rect = new Rect();
        assertTrue(view.getGlobalVisibleRect(rect));
        return rect;
    }
}
