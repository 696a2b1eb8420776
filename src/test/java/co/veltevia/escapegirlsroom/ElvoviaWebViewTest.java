/*
 * Tests of the bridge that serves cached ads to the ad page in the launcher's WebView. They drive
 * the page through ElvoviaWebPage: open it, fetch the script, run the viewability poll and send
 * messages encoded as URLs through the WebView's client. The first test follows one ad from
 * request to release and checks its reports on the server and the click's redirect. The second
 * test checks the error answers, including those of a WebView given the SDK's own client by
 * setUpWebView.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.elvovia.ad.FiveAd;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AdServer;
import standin.ElvoviaEndpoints;
import standin.ElvoviaPageEndpoints;

/** com.elvovia.ad's bridge that serves the cached ads to the ad page in the launcher's WebView. */
@RunWith(RobolectricTestRunner.class)
public class ElvoviaWebViewTest {

    @Before
    public void newProcess() throws Exception {
        ElvoviaApp.newProcess();
    }

    @Test
    public void thePageGetsTheScriptACachedAdItsFilesAndItsReportsReachTheServer() throws Exception {
        // Mark the events so that impression() looks only at reports made during this test.
        int events = ElvoviaEndpoints.events().size();
        MainActivity activity = AppHost.launch();
        WebView page = ElvoviaWebPage.open(activity);
        assertEquals(AdServer.BASE + "/elvovia/page.html", shadowOf(page).getLastLoadedUrl());
        // The script URL is answered with the served file's bytes, byte for byte.
        assertArrayEquals(Files.readAllBytes(ElvoviaPageEndpoints.SCRIPT.toPath()), ElvoviaWebPage.request(page, ElvoviaWebPage.SCRIPT));
        ElvoviaWebPage.poll();
        // After the poll the viewability script is the last URL the WebView loaded, so the SDK
        // pushed it into the page.
        assertEquals(ElvoviaWebPage.VIEWABLE, shadowOf(page).getLastLoadedUrl());

        JSONObject env = new JSONObject(ElvoviaWebPage.send(page, "{\"_\":1}"));
        assertTrue(env.getString("adRequest").startsWith(AdServer.BASE + "/elvovia/ad?"));
        assertEquals(0, env.getJSONArray("webViewMediaIds").length());
        JSONObject ad = new JSONObject(ElvoviaWebPage.send(page, "{\"_\":3,\"af\":1,\"sl\":\"elvovia-banner\"}"));
        assertEquals("elvovia-ad-1", ad.getJSONObject("ad").getString("ots"));
        String iid = ad.getString("iid");
        // The log shows the message, the content type and the answer's first 200 characters
        // followed by "...", so the answer here is longer than 200 characters.
        assertTrue(AppHost.appLog().contains("Five page asks _{\"_\":3,\"af\":1,\"sl\":\"elvovia-banner\"}: application/json "
                + ad.toString().substring(0, 200) + "..."));
        // source finds the resource keyed by the media path in the ad's rs array, and its relative
        // src is prefixed with BASE.
        String movie = AdServer.BASE + ElvoviaWebPage.source(ad, ElvoviaApp.MEDIA + "movie.mp4");
        byte[] movieBytes = Files.readAllBytes(new java.io.File("stubs/standin/elvovia/movie.mp4").toPath());
        assertArrayEquals(movieBytes, ElvoviaWebPage.request(page, movie));
        // The last log line ends with the type and byte count, so the movie request was logged
        // after it was served.
        assertTrue(AppHost.appLog().get(AppHost.appLog().size() - 1).endsWith(": video/mp4 " + movieBytes.length + " bytes"));
        // Message 6 answers with bytes rather than JSON, and only the first byte is compared.
        assertEquals(0x89, ElvoviaWebPage.request(page, AdServer.BASE + ElvoviaWebPage.message("{\"_\":6}"))[0] & 0xff);

        // Reports are acknowledged with an empty body, and its is a fixed value.
        assertEquals("", ElvoviaWebPage.send(page, "{\"_\":4,\"t\":1,\"sl\":\"elvovia-banner\",\"af\":1,\"iid\":\"" + iid
                + "\",\"v\":1,\"its\":1700000000000,\"pt\":0}"));
        // The launcher's other Five ads report too (the ADG location's LOAD of the same slot), so the impression is
        // looked for among the new reports.
        AppHost.runUntil(() -> impression(events) != null, 5_000);
        Map<String, String> impression = impression(events);
        // The server's impression carries the slot, the ad format and the a and c values that come
        // from the cached ad.
        assertEquals(Arrays.asList("1", "elvovia-banner", "1", "101", "301"), Arrays.asList(impression.get("tp"),
                impression.get("sl"), impression.get("af"), impression.get("a"), impression.get("c")));
        // A click in the page: the browser opens the click report, which the server redirects to the ad's landing page.
        assertEquals("", ElvoviaWebPage.send(page, "{\"_\":4,\"t\":3,\"sl\":\"elvovia-banner\",\"af\":1,\"iid\":\"" + iid
                + "\",\"v\":1,\"its\":1700000000000,\"pt\":0}"));
        Uri click = ObvanexPage.awaitStartedActivity().getData();
        // The click opens the click report at /elvovia/bc with tp 3 and no to parameter.
        assertEquals(Arrays.asList("/elvovia/bc", "3", null), Arrays.asList(click.getPath(), click.getQueryParameter("tp"),
                click.getQueryParameter("to")));
        assertEquals(AdServer.BASE + "/elvovia/landing", AppHost.redirect(click));
        assertEquals("", ElvoviaWebPage.send(page, "{\"_\":2,\"m\":\"impression sent\"}"));
        assertEquals("", ElvoviaWebPage.send(page, "{\"_\":5,\"m\":\"video element failed\"}"));

        // Released, the ad's files are no longer served.
        assertEquals("", ElvoviaWebPage.send(page, "{\"_\":8,\"iid\":\"" + iid + "\"}"));
        // After release, the movie URL that was served before now gets errorCode 6 JSON instead of
        // bytes.
        assertEquals("{\"errorCode\":6}", new String(ElvoviaWebPage.request(page, movie), "UTF-8"));
    }

    @Test
    public void anAdRequestForASlotWithNoAdGetsNoCachedAdAndAnUnknownMessageAnInternalError() throws Exception {
        int errors = ElvoviaEndpoints.errors().size();
        MainActivity activity = AppHost.launch();
        WebView page = ElvoviaWebPage.open(activity);
        // A slot with no ad gets errorCode 2 right away, and the matching error report reaches the
        // server afterwards.
        assertEquals("{\"errorCode\":2}", ElvoviaWebPage.send(page, "{\"_\":3,\"af\":1,\"sl\":\"elvovia-unfilled\"}"));
        AppHost.runUntil(() -> ElvoviaApp.since(ElvoviaEndpoints.errors(), errors)
                .contains("c=2 sl=elvovia-unfilled null"), 5_000);
        // The unknown message type 99 gets errorCode 6.
        assertEquals("{\"errorCode\":6}", ElvoviaWebPage.send(page, "{\"_\":99}"));

        // A WebView that keeps the SDK's own client gets the same answers, and loads other URLs itself.
        WebView own = new WebView(activity);
        // setUpWebView installs the SDK's own client on this plain WebView.
        FiveAd.getSingleton().setUpWebView(own);
        assertEquals("{\"errorCode\":6}", new String(ElvoviaWebPage.request(own, AdServer.BASE + ElvoviaWebPage.message("{\"_\":99}")), "UTF-8"));
        // null means the client does not intercept the URL, so the WebView would load it itself.
        assertNull(ElvoviaWebPage.request(own, AdServer.BASE + "/elvovia/page.html"));
    }

    /** The first impression report (tp=1) that the stand-in has got since the mark, or null. */
    private static Map<String, String> impression(int mark) {
        // Returns the first tp=1 event after the mark, and null lets runUntil keep polling.
        for (Map<String, String> event : ElvoviaApp.since(ElvoviaEndpoints.events(), mark)) {
            if ("1".equals(event.get("tp"))) {
                return event;
            }
        }
        return null;
    }
}
