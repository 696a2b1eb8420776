/*
 * Tests the ad SDK's background jobs as the launcher starts them: preloading reward_zone and
 * caching its video and thumbnails, refusing retired_zone, pausing and resuming loads with the
 * app's lifecycle and with an on/off button, and sending the user id in load requests. The
 * assertions read three sources: the app's own log through AppHost, the SDK's Android log through
 * ShadowLog, and the request bodies that VeltanexEndpoints recorded. Most tests first wait up to
 * 10 s for reward_zone's available line. The last test parses AdResponse directly, without
 * launching anything. An @After step waits out the video download so that it doesn't leak into the
 * next test.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.veltanex.AssetDownloader;
import com.veltanex.Model.AdCacheFiles;
import com.veltanex.Model.AdResponse;
import com.veltanex.Zone;
import com.veltanex.ZoneManager;
import com.veltanex.exception.ResponseParseException;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.VeltanexEndpoints;

/** The VeltaNex SDK's jobs, as the launcher starts them against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class VeltanexTest {
    private static final String AVAILABLE = "VeltaNex availability reward_zone: true";
    private static final String UNAVAILABLE = "VeltaNex availability reward_zone: false";

    /**
     * Robolectric drops the main looper's tasks after each test while the SDK's static state stays, so a download
     * that a test left running would stay marked as running in the next one.
     */
    @After
    public void letTheDownloadFinish() throws Exception {
        URL video = new URL(VeltanexMedia.VIDEO_URL);
        // Waits at most 10,000 ms for the download to stop.
        AppHost.runUntil(() -> !AssetDownloader.isDownloading(video), 10_000);
    }

    @Test
    public void preloadsTheZoneAndDownloadsItsVideoOnceWithThumbnails() throws Exception {
        AppHost.launch();
        AppHost.awaitLog(AVAILABLE, 10_000);

        AdCacheFiles files = VeltanexMedia.cacheFiles();
        // The movie file only has to exist, while both thumbnails must be non-empty files.
        assertTrue(new File(files.getMoviePath()).isFile());
        assertTrue(new File(files.getThumbnailWPath()).length() > 0);
        assertTrue(new File(files.getThumbnailHPath()).length() > 0);
        // The zone's reward and interstitial ads share one video.
        assertEquals(List.of("assetDownloaded: " + VeltanexMedia.VIDEO_URL + ", reward_zone"), sdkLog("asset"));
    }

    @Test
    public void answersFalseBeforeTheDownloadAndTrueAfter() throws Exception {
        AppHost.launch();
        // Just after launch, before anything is cached, the app logs all four checks as false; the
        // test then waits up to 10 s for all four to turn true.
        assertTrue(AppHost.appLog().contains("VeltaNex reward_zone: ready=false cached=false showable=false worker=false"));
        AppHost.awaitLog("VeltaNex reward_zone: ready=true cached=true showable=true worker=true", 10_000);
    }

    @Test
    public void aRefusedZoneStaysUnavailableAndItsFailureIsLogged() throws Exception {
        AppHost.launch();
        AppHost.awaitLog(AVAILABLE, 10_000);
        // retired_zone's failure can be logged after reward_zone becomes available, so this polls
        // the SDK log for it.
        AppHost.runUntil(() -> !sdkLog("loadAdFailed").isEmpty(), 10_000);

        assertEquals(List.of("loadAdFailed: retired_zone, unknown zone: retired_zone"), sdkLog("loadAdFailed"));
        // A refused zone must fail every one of the four checks, and the app must never log it as
        // available.
        assertFalse(ZoneManager.isZoneReady("retired_zone") || ZoneManager.isZoneCached("retired_zone")
                || ZoneManager.isZoneShowable("retired_zone") || ZoneManager.isWorkerZone("retired_zone"));
        assertFalse(AppHost.appLog().contains("VeltaNex availability retired_zone: true"));
    }

    @Test
    public void backgroundPausesLoadingAndForegroundResumesIt() throws Exception {
        ActivityController<MainActivity> app = AppHost.launchController();
        AppHost.awaitLog(AVAILABLE, 10_000);
        Zone zone = ZoneManager.getZone("reward_zone");

        int mark = AppHost.appLog().size();
        // Stopping the app pauses the zone and logs exactly one unavailable line.
        app.pause().stop();
        assertEquals(Zone.ZoneState.PAUSED, zone.getState());
        assertEquals(List.of(UNAVAILABLE), availabilitySince(mark));

        mark = AppHost.appLog().size();
        app.restart().resume();
        assertEquals(List.of(AVAILABLE), availabilitySince(mark));
        // Back in front, the zone loads again on the next round, keeping the ads whose details the server leaves out.
        int requests = loadAdRequests("reward_zone").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Waits for a new request and for the zone to be back at IDLE; the zone must still be a
        // worker zone, because the ads from before are kept.
        AppHost.runUntil(() -> loadAdRequests("reward_zone").size() > requests && zone.getState() == Zone.ZoneState.IDLE, 10_000);
        assertTrue(ZoneManager.isWorkerZone("reward_zone"));
    }

    @Test
    public void theButtonTurnsAdsOffAndOn() throws Exception {
        MainActivity activity = AppHost.launch();
        AppHost.awaitLog(AVAILABLE, 10_000);
        int mark = AppHost.appLog().size();
        // One press pauses the zone and logs unavailable; the second press sets it back to IDLE
        // and logs available.
        AppHost.press(activity, "VeltaNex ads on/off");
        assertEquals(Zone.ZoneState.PAUSED, ZoneManager.getZone("reward_zone").getState());
        assertEquals(List.of(UNAVAILABLE), availabilitySince(mark));

        mark = AppHost.appLog().size();
        AppHost.press(activity, "VeltaNex ads on/off");
        assertEquals(Zone.ZoneState.IDLE, ZoneManager.getZone("reward_zone").getState());
        assertEquals(List.of(AVAILABLE), availabilitySince(mark));
    }

    @Test
    public void theButtonStillTurnsAdsOffAfterTheAppCameBack() throws Exception {
        ActivityController<MainActivity> app = AppHost.launchController();
        AppHost.awaitLog(AVAILABLE, 10_000);
        app.pause().stop();
        app.restart().resume();
        // Runs the main looper's pending tasks left by the resume, so that the button press acts
        // on the state the comeback set up.
        shadowOf(Looper.getMainLooper()).idle();

        int mark = AppHost.appLog().size();
        AppHost.press(app.get(), "VeltaNex ads on/off");
        assertEquals(List.of(UNAVAILABLE), availabilitySince(mark));
    }

    @Test
    public void theUsersAttributesTravelInTheLoadAdRequest() throws Exception {
        MainActivity activity = AppHost.launch();
        AppHost.runUntil(() -> !loadAdRequests("reward_zone").isEmpty(), 10_000);

        // The first recorded body for reward_zone is parsed as JSON; its user.id must equal the
        // app's veltanex_user_id string.
        JSONObject request = new JSONObject(loadAdRequests("reward_zone").get(0));
        assertEquals(activity.getString(R.string.veltanex_user_id), request.getJSONObject("user").getString("id"));
    }

    @Test
    public void aReplyWithoutIdsKeepsThePoolAndAnAdWithoutAUrlFailsTheLoad() throws Exception {
        // A reply that has a message but no ids gives back the message and a null ad map, rather
        // than throwing.
        AdResponse error = new AdResponse("{\"message\":\"unknown zone: z\"}");
        assertEquals("unknown zone: z", error.getMessage());
        assertNull(error.getAdMap());
        // A reply with ids and an ad whose url is movie.mp4 must make the constructor throw
        // ResponseParseException.
        assertThrows(ResponseParseException.class, () -> new AdResponse("{\"ids\":[\"a\"],\"ads\":[{\"id\":\"a\",\"url\":\"movie.mp4\"}]}"));
    }

    /**
     * Messages under the SDK's log tag that start with the given word, in log order; "asset"
     * therefore matches the assetDownloaded lines.
     */
    private static List<String> sdkLog(String event) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VeltaNex")) {
            if (item.msg.startsWith(event)) lines.add(item.msg);
        }
        return lines;
    }

    /**
     * Keeps the recorded load-ad bodies whose raw text holds the zone_id pair for zoneId. This is
     * a plain text match, so it only finds bodies written with no space around the colon.
     */
    private static List<String> loadAdRequests(String zoneId) {
        List<String> requests = new ArrayList<>();
        for (String body : VeltanexEndpoints.loadAdRequests()) {
            if (body.contains("\"zone_id\":\"" + zoneId + "\"")) requests.add(body);
        }
        return requests;
    }

    /**
     * Unlike VeltanexShowTest's version, this keeps availability lines for any zone.
     */
    private static List<String> availabilitySince(int mark) {
        List<String> lines = new ArrayList<>();
        for (String line : AppHost.appLog().subList(mark, AppHost.appLog().size())) {
            if (line.startsWith("VeltaNex availability")) lines.add(line);
        }
        return lines;
    }
}
