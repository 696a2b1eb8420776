/*
 * Launches MainActivity, waits for its video ad loads, then checks the SDK's video traffic against
 * the JalrezaEndpoints request log and the app's log lines that AppHost collects. Each request is
 * logged as one string: a status code, a space, then the path with its query. The helpers parse
 * these strings into Uris so that tests can filter by status, path, spot number and network id.
 * Tests cover init, interstitial and rewarded shows, the reward callback and its retry store, the
 * media-id check, and how failed networks are excluded on retry.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.jalreza.interstitial.AdstirInterstitial;
import com.jalreza.interstitial.AdstirInterstitialException;
import com.jalreza.videoreward.AdstirVideoReward;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.JalrezaEndpoints;

/** com.jalreza video ads, started by the launcher against the stand-in ad server and the networks' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class JalrezaTest {
    private MainActivity app;

    @Before
    public void launch() throws Exception {
        // The request log is static, so it is cleared before launch; each test then sees only its
        // own launch's requests, such as its single init.
        JalrezaEndpoints.requests.clear();
        app = AppHost.launch();
        // Tests read onLoad and onFailed lines straight after setup, which relies on this wait for
        // the launch's loads.
        JalrezaApp.awaitLoads(app);
    }

    /** The stand-in's requests to the path that it answered with the status, in order. */
    private static List<Uri> requests(String status, String path) {
        // Status, space, path and "?" are matched together, so a longer path that merely begins
        // with the given one is not taken.
        List<Uri> found = new ArrayList<>();
        for (String request : JalrezaEndpoints.requests) {
            if (request.startsWith(status + " " + path + "?")) {
                // The text after the first space gets a scheme and host so that Uri can read its
                // path and query parameters.
                found.add(Uri.parse("http://stand-in" + request.substring(request.indexOf(' ') + 1)));
            }
        }
        return found;
    }

    /** The stand-in's dist requests for the spot with the given answers (200, 204), in order. */
    private static List<Uri> dists(int spot, String... statuses) {
        // Unlike requests(), accepts several statuses and any path ending in /dist, then keeps
        // only the given spot, whose number is compared as text.
        List<Uri> found = new ArrayList<>();
        for (String request : JalrezaEndpoints.requests) {
            Uri uri = Uri.parse("http://stand-in" + request.substring(request.indexOf(' ') + 1));
            // The status is the text before the first space, such as 204 in an entry that starts
            // "204 " and continues with the dist path.
            if (Arrays.asList(statuses).contains(request.substring(0, request.indexOf(' ')))
                    && uri.getPath().endsWith("/dist") && uri.getQueryParameter("spot_no").equals(String.valueOf(spot))) {
                found.add(uri);
            }
        }
        return found;
    }

    /** Whether the stand-in took a beacon (play, fin or clk) for the network's ad. */
    private static boolean beacon(String kind, int nid) {
        // Any answered beacon of that kind whose nid equals the network id counts; for example,
        // beacon("play", 16) looks for a play request carrying nid=16.
        for (Uri beacon : requests("200", "/video/reward/" + kind)) {
            if (beacon.getQueryParameter("nid").equals(String.valueOf(nid))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initSendsTheSpotsAndInitialisesEveryNetworkItNames() {
        // The first init request must name every spot, in the order that the app sends them.
        Uri init = requests("200", "/video/init").get(0);
        assertEquals("MEDIA-escapegirls", init.getQueryParameter("app_id"));
        assertEquals("1,2,3,4,5,8,9,10,11,13,6,12", init.getQueryParameter("spot_nos"));
        // A connected Tapjoy shows that init set up one of the networks named in the tps list
        // below.
        assertTrue(Tapjoy.isConnected());
        Uri dist = dists(1, "200").get(0);
        assertEquals("392", dist.getQueryParameter("locale_id"));
        // Compared as sets, so the order of the networks in tps doesn't matter.
        assertEquals(new HashSet<>(Arrays.asList("AppLovin", "Maio", "Mobvista", "TapJoy", "UnityAds", "Vungle")),
                new HashSet<>(Arrays.asList(dist.getQueryParameter("tps").split(","))));
    }

    @Test
    public void interstitialsShowThroughEachNetwork() {
        // The network ids whose play beacons are expected, paired by index with
        // JalrezaApp.INTERSTITIAL_SPOTS.
        int[] nids = {11, 13, 14, 15};
        for (int i = 0; i < nids.length; i++) {
            int spot = JalrezaApp.INTERSTITIAL_SPOTS[i];
            assertTrue(AppHost.appLog().contains("jalreza onLoad " + spot));
            JalrezaApp.show(app, "Interstitial", spot);
            List<String> log = AppHost.appLog();
            // The order is checked through the index of each line's first occurrence: start before
            // finished, and finished before close.
            int start = log.indexOf("jalreza onStart " + spot);
            assertTrue("spot " + spot + ": " + log, start >= 0 && start < log.indexOf("jalreza onFinished " + spot)
                    && log.indexOf("jalreza onFinished " + spot) < log.indexOf("jalreza onClose " + spot));
            // Copied into a final local because the lambda can't capture the loop's changing
            // index.
            final int nid = nids[i];
            AppHost.runUntil(() -> beacon("play", nid), 5000);
        }
    }

    @Test
    public void maioInterstitialShowsThroughObvanex() {
        assertTrue(AppHost.appLog().contains("jalreza onLoad " + JalrezaApp.MAIO_SPOT));
        JalrezaApp.showMaio(app);
        List<String> log = AppHost.appLog();
        assertTrue(log.toString(), log.indexOf("jalreza onStart 2") < log.indexOf("jalreza onFinished 2"));
        // The play beacon for network 12 is polled, since it need not be logged by the time
        // showMaio returns.
        AppHost.runUntil(() -> beacon("play", 12), 5000);
    }

    @Test
    public void rewardedVideoRewardsAndSendsTheSignedCallback() {
        int spot = JalrezaApp.REWARD_SPOT;
        JalrezaApp.show(app, "Rewarded video", spot);
        // The reward must already be reported by the time show returns.
        assertTrue(AppHost.appLog().contains("jalreza onReward " + spot));
        // Both the play and fin beacons for network 16 are required, each polled within five
        // seconds.
        AppHost.runUntil(() -> beacon("play", 16) && beacon("fin", 16), 5000);
        AppHost.runUntil(() -> !requests("200", "/video/reward/callback/unityads_sdk").isEmpty(), 5000);
        Uri callback = requests("200", "/video/reward/callback/unityads_sdk").get(0);
        // The user, currency and amount are the values that the callback's query must carry.
        assertEquals("player-0001", callback.getQueryParameter("user"));
        assertEquals("coin", callback.getQueryParameter("rwd_currency"));
        assertEquals("10", callback.getQueryParameter("rwd_amount"));
    }

    @Test
    public void rewardCallbackIsAcceptedInALocaleWithOtherDigits() {
        Locale locale = Locale.getDefault();
        // A default locale whose digits differ from ASCII ones; the test passes only if the
        // callback is still answered with 200.
        Locale.setDefault(new Locale("ar"));
        try {
            JalrezaApp.show(app, "Rewarded video", JalrezaApp.REWARD_SPOT);
            AppHost.runUntil(() -> !requests("200", "/video/reward/callback/unityads_sdk").isEmpty(), 5000);
        } finally {
            // Restored in finally so that later tests in the same JVM keep the original locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void refusedRewardCallbackIsStoredAndRetried() throws Exception {
        // Set to 1, the server refuses the next reward callback, as the 503 and then the 200
        // request below show.
        JalrezaEndpoints.refuseRewards.set(1);
        JalrezaApp.show(app, "Rewarded video", JalrezaApp.REWARD_SPOT);
        AppHost.runUntil(() -> !requests("503", "/video/reward/callback/unityads_sdk").isEmpty(), 5000);
        // A refused callback is written to this file in the app's files directory.
        File store = new File(app.getFilesDir(), "adstir_reward_store_url.dat");
        String stored = new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8);
        // The stored entry begins with 0, a tab, then the full callback URL.
        assertTrue(stored, stored.startsWith("0\thttp://127.0.0.1:18080/jalreza/video/reward/callback/unityads_sdk?"));
        // The callback thread sleeps a minute between tries; wake it for the next one.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // Threads are picked by a stack frame inside an inner class of
            // mediationadapter.AdapterBase; interrupting them cuts the sleep short.
            if (Arrays.toString(thread.getValue()).contains("mediationadapter.AdapterBase$")) {
                thread.getKey().interrupt();
            }
        }
        AppHost.runUntil(() -> !requests("200", "/video/reward/callback/unityads_sdk").isEmpty(), 5000);
        // A successful retry deletes the store file, so its absence is polled for.
        AppHost.runUntil(() -> !store.exists(), 5000);
    }

    @Test
    public void anotherMediaIdThanTheInitialisedOneThrows() {
        // Both constructors reject a media id other than the one the app initialised with.
        assertThrows(AdstirInterstitialException.class, () -> new AdstirInterstitial(app, "MEDIA-other", 1));
        assertThrows(AdstirInterstitialException.class, () -> new AdstirVideoReward(app, "MEDIA-other", 6));
    }

    @Test
    public void failedNetworksAreExcludedOnRetryUntilNoAdIsLeft() {
        assertTrue(AppHost.appLog().contains("jalreza onFailed 8"));
        // Spot 8 is asked three times in all, of which exactly one gets a no-ad answer.
        List<Uri> dists = dists(8, "200", "204");
        assertEquals(3, dists.size());
        assertNull(dists.get(0).getQueryParameter("excl_ids"));
        // excl_ids grows by one entry per failed answer: none at first, then 11|801, then
        // 11|801,15|802.
        assertEquals("11|801", dists.get(1).getQueryParameter("excl_ids"));
        assertEquals("11|801,15|802", dists.get(2).getQueryParameter("excl_ids"));
        // The single 204 answer ends the retries, and the app then logs onFailed 8.
        assertEquals(1, dists(8, "204").size());
    }

    @Test
    public void noAdAnswerFailsAtOnce() {
        assertTrue(AppHost.appLog().contains("jalreza onFailed 9"));
        // A 204 is spot 9's only dist request, so no retry follows a no-ad answer.
        assertEquals(1, dists(9, "200", "204").size());
        assertEquals(1, dists(9, "204").size());
    }
}
