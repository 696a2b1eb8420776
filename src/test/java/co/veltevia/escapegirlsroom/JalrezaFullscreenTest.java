/*
 * Robolectric tests of com.jalreza's full-screen ads as the launcher shows them. Each test
 * launches the app through an ActivityController and waits until every jalreza spot has loaded or
 * failed. It then uses JalrezaFullscreenPage to open the ad activity, advance the video and press
 * views. Results are checked in the app log's callback order, in the Intents started for clicks,
 * and in the request lines JalrezaEndpoints records, which are cleared before each launch.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.AdServer;
import standin.JalrezaEndpoints;

/** com.jalreza's own full-screen ads (video, rewarded video, HTML), their click-through and the SDK's log level. */
@RunWith(RobolectricTestRunner.class)
public class JalrezaFullscreenTest {
    /**
     * A controller rather than the activity, because JalrezaFullscreenPage pauses, stops and
     * restarts the launcher around the ad activity.
     */
    private ActivityController<MainActivity> app;

    @Before
    public void launch() throws Exception {
        JalrezaEndpoints.requests.clear();
        app = AppHost.launchController();
        JalrezaApp.awaitLoads(app.get());
    }

    /** Waits until the stand-in has answered a request whose path and query start with {@code start}. */
    private static void awaitRequest(String start) {
        // Recorded lines read "<status> <path>?<query>". Tracking requests go out after the event,
        // so this polls.
        AppHost.runUntil(() -> JalrezaEndpoints.requests.stream().anyMatch(r -> r.startsWith(start)), 5000);
    }

    /** The stand-in's dist answers for the spot, as "<status> <excl_ids>", in order. */
    private static List<String> dists(int spot) {
        List<String> found = new ArrayList<>();
        for (String request : JalrezaEndpoints.requests) {
            // Cuts off the status and prefixes a dummy scheme and host, so Uri can parse the path
            // and query.
            Uri uri = Uri.parse("http://stand-in" + request.substring(request.indexOf(' ') + 1));
            if (uri.getPath().endsWith("/dist") && uri.getQueryParameter("spot_no").equals(String.valueOf(spot))) {
                // A first request without excl_ids records "null". For example, a 204 answer
                // excluding one ad gives "204 <ids>".
                found.add(request.substring(0, request.indexOf(' ')) + " " + uri.getQueryParameter("excl_ids"));
            }
        }
        return found;
    }

    private static void assertInOrder(String... lines) {
        List<String> log = AppHost.appLog();
        for (int i = 0; i < lines.length; i++) {
            // indexOf finds the first occurrence, so a line logged twice is ordered by its first
            // appearance.
            assertTrue(lines[i] + " in " + log, log.contains(lines[i]));
            if (i > 0) {
                assertTrue(lines[i - 1] + " before " + lines[i], log.indexOf(lines[i - 1]) < log.indexOf(lines[i]));
            }
        }
    }

    @Test
    public void videoInterstitialPlaysItsTrackingAndCardAndOpensItsClick() {
        int spot = JalrezaFullscreenPage.VIDEO_SPOT;
        JalrezaFullscreenPage ad = JalrezaFullscreenPage.video(app, "Interstitial " + spot);
        // 8000 / 2 = 4000 ms in, halfway through, where a tap on the plain video interstitial
        // counts as a click.
        ObvanexPage.play(JalrezaFullscreenPage.DURATION_MS / 2);
        ad.content().performClick();
        // The click opens the redirect, whose r parameter carries the advertiser's click URL.
        Uri opened = ObvanexPage.awaitStartedActivity().getData();
        assertEquals(JalrezaFullscreenPage.VIDEO_CLICK, opened.getQueryParameter("r"));
        // Playing a further full duration passes the end, after which the content view is the end
        // card's WebView.
        ObvanexPage.play(JalrezaFullscreenPage.DURATION_MS);
        assertEquals(AdServer.BASE + "/jalreza/media/card.html", shadowOf((WebView) ad.content()).getLastLoadedUrl());
        ad.close();
        assertInOrder("jalreza onStart " + spot, "jalreza onClick " + spot, "jalreza onFinished " + spot,
                "jalreza onClose " + spot);
        // Each of these tracking events for ad 1001 must have reached the server, from the
        // impression to the card's creativeView.
        for (String event : new String[] {"impression", "start", "firstQuartile", "midpoint", "progress5",
                "thirdQuartile", "complete", "creativeView"}) {
            awaitRequest("200 /track?e=" + event + "&ad=1001");
        }
        awaitRequest("200 /video/reward/play?gid=1001");
        awaitRequest("200 /video/reward/clk?gid=1001");
    }

    @Test
    public void rewardedVideoCanNeitherBeClosedNorClickedBeforeItsEndAndRewards() {
        int spot = JalrezaFullscreenPage.REWARD_SPOT;
        JalrezaFullscreenPage ad = JalrezaFullscreenPage.video(app, "Rewarded video " + spot);
        ObvanexPage.play(JalrezaFullscreenPage.DURATION_MS / 2);
        // Halfway through, the rewarded video's close button is GONE, not merely invisible.
        assertEquals(View.GONE, ad.closeButton().getVisibility());
        ad.content().performClick();
        // runFor reports whether the condition came true within 500 ms. False means the tap
        // started no activity.
        assertFalse(AppHost.runFor(
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 500));
        ObvanexPage.play(JalrezaFullscreenPage.DURATION_MS);
        // close() throws while the button is hidden, so passing it shows the button appeared at
        // the video's end.
        ad.close();
        assertInOrder("jalreza onStart " + spot, "jalreza onFinished " + spot, "jalreza onReward " + spot,
                "jalreza onClose " + spot);
        awaitRequest("200 /track?e=complete&ad=1201");
        awaitRequest("200 /video/reward/fin?gid=1201");
    }

    @Test
    public void htmlInterstitialShowsItsPageAndOpensItsLink() {
        int spot = JalrezaFullscreenPage.HTML_SPOT;
        JalrezaFullscreenPage ad = JalrezaFullscreenPage.html(app, "Interstitial " + spot);
        WebView page = (WebView) ad.content();
        // The HTML ad is loaded as data with a base URL, and its markup must hold the link that is
        // clicked next.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(JalrezaFullscreenPage.HTML_LINK));
        awaitRequest("200 /track?e=impression&ad=1101");
        ad.clickLink(JalrezaFullscreenPage.HTML_LINK);
        assertEquals(JalrezaFullscreenPage.HTML_LINK,
                ObvanexPage.awaitStartedActivity().getData().getQueryParameter("r"));
        ad.close();
        assertInOrder("jalreza onStart " + spot, "jalreza onClick " + spot, "jalreza onClose " + spot);
    }

    @Test
    public void clickGoesThroughTheRedirectAtMostOnceInSevenDays() throws Exception {
        JalrezaFullscreenPage ad = JalrezaFullscreenPage.html(app, "Interstitial " + JalrezaFullscreenPage.HTML_SPOT);
        ad.clickLink(JalrezaFullscreenPage.HTML_LINK);
        Uri redirect = ObvanexPage.awaitStartedActivity().getData();
        // Clearing the query leaves scheme, host and path, which must name the redirect endpoint.
        assertEquals(AdServer.BASE + "/jalreza/rd", redirect.buildUpon().clearQuery().build().toString());
        assertEquals("MEDIA-escapegirls", redirect.getQueryParameter("app_id"));
        assertEquals("11", redirect.getQueryParameter("spot_no"));
        // Following the redirect must land on the advertiser's link.
        assertEquals(JalrezaFullscreenPage.HTML_LINK, AppHost.redirect(redirect));

        ad.clickLink(JalrezaFullscreenPage.HTML_LINK);
        // A second click within seven days opens the link directly, skipping the redirect.
        assertEquals(JalrezaFullscreenPage.HTML_LINK, ObvanexPage.awaitStartedActivity().getDataString());

        // Moves the stored timestamp 8 days back, 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms, past
        // the seven-day window. commit() writes it before the next click reads it.
        app.get().getSharedPreferences("adstir_timestamp_last_track", Context.MODE_PRIVATE).edit()
                .putLong("timestamp", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();
        ad.clickLink(JalrezaFullscreenPage.HTML_LINK);
        assertEquals(JalrezaFullscreenPage.HTML_LINK,
                ObvanexPage.awaitStartedActivity().getData().getQueryParameter("r"));
        ad.close();
    }

    @Test
    public void launcherSetsTheSdkLogLevel() {
        // The launcher set the SDK's level to DEBUG, so debug lines such as the init request URL
        // appear under the Adstir tag.
        assertEquals(android.util.Log.DEBUG, com.jalreza.common.Log.getLogLevel());
        assertTrue(ShadowLog.getLogsForTag("Adstir").stream()
                .anyMatch(item -> item.type == android.util.Log.DEBUG && item.msg.contains("initRequest URL")));
    }

    @Test
    public void brokenVideosFailTheirSpotAloneAfterTheRetries() {
        // The broken spot had already failed during launch(), while awaitLoads ran.
        assertTrue(AppHost.appLog().contains("jalreza onFailed " + JalrezaFullscreenPage.BROKEN_SPOT));
        List<String> dists = dists(JalrezaFullscreenPage.BROKEN_SPOT);
        // Three dist answers: first with no exclusions, then excluding 24|1301, then excluding
        // both 24|1301 and 24|1302 and answered 204, which fails the spot.
        assertEquals("[200 null, 200 24|1301, 204 24|1301,24|1302]", dists.toString());
        // The missing video file answered 404.
        awaitRequest("404 /media/missing.mp4");
        // The other three spots still loaded, so the broken spot's failure stayed its own.
        for (int spot : new int[] {JalrezaFullscreenPage.VIDEO_SPOT, JalrezaFullscreenPage.HTML_SPOT,
                JalrezaFullscreenPage.REWARD_SPOT}) {
            assertTrue(AppHost.appLog().contains("jalreza onLoad " + spot));
        }
    }
}
