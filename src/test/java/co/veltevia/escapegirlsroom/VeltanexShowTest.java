/*
 * Tests showing the ad SDK's full-screen ads from the launcher under Robolectric. Each test
 * launches MainActivity, waits until the app log says reward_zone is available, then builds a
 * VeltanexAd: it presses a launcher button, starts the ad activity and keeps the player, the
 * thumbnail and the close button. ObvanexPage.play is given a span in milliseconds so that
 * playback can go on, and the test then reads the player's state, the views and the app log.
 * Events are only counted from a log mark taken before the action, so lines written at launch
 * don't count. The @After step waits for the video download, because the SDK's static state
 * outlives each test.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.veltanex.AppForegroundMonitor;
import com.veltanex.AssetDownloader;
import com.veltanex.ZoneManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Showing VeltaNex ads from the launcher: the full-screen video, its events, the reward, the zone's availability. */
@RunWith(RobolectricTestRunner.class)
public class VeltanexShowTest {
    /**
     * Button labels for VeltanexAd, which presses the launcher button with that exact text; both
     * ads come from the one zone, reward_zone.
     */
    private static final String REWARD = "VeltaNex REWARD reward_zone";
    private static final String INTERSTITIAL = "VeltaNex INTERSTITIAL reward_zone";
    /**
     * The app's availability lines for reward_zone; availabilitySince picks them out by their
     * shared prefix, so both values show up in its result.
     */
    private static final String AVAILABLE = "VeltaNex availability reward_zone: true";
    private static final String UNAVAILABLE = "VeltaNex availability reward_zone: false";
    /**
     * 100 ms of preparation plus 15,000 ms of video, 15,100 ms in all, which is enough for
     * playback to reach the video's end.
     */
    private static final int WHOLE_VIDEO = VeltanexMedia.PREPARATION_MS + VeltanexMedia.DURATION_MS;

    /** As in VeltanexTest: the next test must not find this one's download still marked as running. */
    @After
    public void letTheDownloadFinish() throws Exception {
        URL video = new URL(VeltanexMedia.VIDEO_URL);
        // Polls for at most 10,000 ms and gives up after that, rather than blocking the run
        // forever.
        AppHost.runUntil(() -> !AssetDownloader.isDownloading(video), 10_000);
    }

    /**
     * Every showing test needs the zone available before it presses a button, or no ad activity is
     * started; this waits at most 10 s for the log line.
     */
    private static ActivityController<MainActivity> launchAvailable() throws Exception {
        ActivityController<MainActivity> app = AppHost.launchController();
        AppHost.awaitLog(AVAILABLE, 10_000);
        return app;
    }

    @Test
    public void showPlaysTheCachedVideoFullScreenWithItsThumbnailAndCloseButton() throws Exception {
        // At this point the player exists, but its 100 ms preparation hasn't run yet, so the
        // thumbnail still covers the view.
        VeltanexAd ad = new VeltanexAd(launchAvailable(), REWARD);
        assertTrue(AppForegroundMonitor.isFullScreenAdShowing());
        // The player's source is the SDK's cached file for the video URL, not the URL itself.
        assertEquals(DataSource.toDataSource(VeltanexMedia.cacheFiles().getMoviePath()), ad.video.getDataSource());
        assertEquals(View.VISIBLE, ad.thumbnail.getVisibility());
        assertNotNull(((ImageView) ad.thumbnail).getDrawable());

        // Once the 100 ms of preparation have passed, the player is STARTED and the thumbnail is
        // gone.
        ObvanexPage.play(VeltanexMedia.PREPARATION_MS);
        assertEquals(ShadowMediaPlayer.State.STARTED, ad.video.getState());
        assertEquals(View.GONE, ad.thumbnail.getVisibility());
        // rw-101's button: white cross, top right, with the image that the ad names.
        assertEquals("\u00d7", ad.closeButton.getText().toString());
        assertEquals(Color.WHITE, ad.closeButton.getCurrentTextColor());
        assertEquals(Gravity.RIGHT | Gravity.TOP, ((FrameLayout.LayoutParams) ad.closeButton.getLayoutParams()).gravity);
        // The close button's image arrives later than the view, so this polls for up to 5 s until
        // its background becomes a BitmapDrawable.
        AppHost.runUntil(() -> ad.closeButton.getBackground() instanceof BitmapDrawable, 5000);

        // With 100 + 5000 ms played, the close button's delay has passed; pressClose would throw
        // an AssertionError on a hidden button.
        ObvanexPage.play(5000);
        ad.pressClose();
        assertFalse(AppForegroundMonitor.isFullScreenAdShowing());
    }

    @Test
    public void theListenerHearsEachEventInOrder() throws Exception {
        ActivityController<MainActivity> app = launchAvailable();
        // Index into the app log before the ad opens; eventsSince reads only the lines added after
        // it.
        int mark = AppHost.appLog().size();
        VeltanexAd ad = new VeltanexAd(app, REWARD);
        ObvanexPage.play(1000);
        // Pausing the ad's activity must pause the player and log pause; resuming logs resume.
        ad.controller.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, ad.video.getState());
        ad.controller.resume();
        ObvanexPage.play(5000);
        ad.pressClose();
        // The ad is closed about 6 s in, well before the 15 s end, so it counts as a skip: finish
        // has skipped=true and the reward has success=false.
        assertEquals(List.of("VeltaNex start reward_zone", "VeltaNex pause reward_zone", "VeltaNex resume reward_zone",
                "VeltaNex skip reward_zone", "VeltaNex finish reward_zone skipped=true",
                "VeltaNex reward reward_zone success=false", "VeltaNex close reward_zone"), eventsSince(mark));
    }

    @Test
    public void anAdLeftBeforeItsVideoIsReadyPlaysOnlyOnceBackInFront() throws Exception {
        VeltanexAd ad = new VeltanexAd(launchAvailable(), REWARD);
        // The activity is paused before the 100 ms preparation ends, so the player stays PREPARED
        // and starts only once the activity is resumed.
        ad.controller.pause();
        ObvanexPage.play(VeltanexMedia.PREPARATION_MS);
        assertEquals(ShadowMediaPlayer.State.PREPARED, ad.video.getState());
        ad.controller.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, ad.video.getState());
        ObvanexPage.play(5000);
        ad.pressClose();
    }

    @Test
    public void aRewardAdPlayedToItsEndRewardsTheUser() throws Exception {
        ActivityController<MainActivity> app = launchAvailable();
        int mark = AppHost.appLog().size();
        VeltanexAd ad = new VeltanexAd(app, REWARD);
        // Playing 15,100 ms lets the video end, so finish has skipped=false and the reward has
        // success=true.
        ObvanexPage.play(WHOLE_VIDEO);
        ad.pressClose();
        assertEquals(List.of("VeltaNex start reward_zone", "VeltaNex finish reward_zone skipped=false",
                "VeltaNex reward reward_zone success=true", "VeltaNex close reward_zone"), eventsSince(mark));
    }

    @Test
    public void theZoneIsUnavailableAfterItsLastAdUntilItHasLoadedAgain() throws Exception {
        ActivityController<MainActivity> app = launchAvailable();
        int mark = AppHost.appLog().size();
        VeltanexAd reward = new VeltanexAd(app, REWARD);
        ObvanexPage.play(5000);
        reward.pressClose();
        // The zone still holds its interstitial.
        assertTrue(ZoneManager.isWorkerZone("reward_zone"));
        // The zone still has an ad left, so closing the first one logs no availability change.
        assertEquals(List.of(), availabilitySince(mark));

        VeltanexAd last = new VeltanexAd(app, INTERSTITIAL);
        // Opening the zone's last ad logs reward_zone as unavailable at once, before any playback.
        assertEquals(List.of(UNAVAILABLE), availabilitySince(mark));
        // The next round loads the zone again while the ad plays; it can be shown once the ad is gone.
        ObvanexPage.play(5000);
        // Waits up to 10 s for the zone to be ready again; while the ad is still showing, no
        // available line may be logged yet.
        AppHost.runUntil(() -> ZoneManager.isZoneReady("reward_zone"), 10_000);
        assertEquals(List.of(UNAVAILABLE), availabilitySince(mark));
        ObvanexPage.play(WHOLE_VIDEO);
        last.pressClose();
        // Only once the last ad is closed does the available line follow the unavailable one.
        assertEquals(List.of(UNAVAILABLE, AVAILABLE), availabilitySince(mark));
    }

    @Test
    public void theCloseButtonShowsAfterItsDelayAndClosesOnlyWhenTheAdAllows() throws Exception {
        ActivityController<MainActivity> app = launchAvailable();
        VeltanexAd reward = new VeltanexAd(app, REWARD);
        // rw-101's button shows 5 s after the ad opened, which drawing its first frames took a little of.
        ObvanexPage.play(4900);
        assertEquals(View.GONE, reward.closeButton.getVisibility());
        ObvanexPage.play(100);
        assertEquals(View.VISIBLE, reward.closeButton.getVisibility());
        reward.pressClose();
        // Closing the reward ad finished its activity, and pressClose then took it through stop
        // and destroy.
        assertTrue(reward.controller.get().isDestroyed());

        // in-201 shows its button at once, but can't be closed before the video's end.
        int mark = AppHost.appLog().size();
        VeltanexAd interstitial = new VeltanexAd(app, INTERSTITIAL);
        assertEquals(View.VISIBLE, interstitial.closeButton.getVisibility());
        assertEquals("Close", interstitial.closeButton.getText().toString());
        // Neither a press at 1000 ms nor the back key finishes this ad; since the activity isn't
        // finishing, pressClose leaves the lifecycle alone.
        ObvanexPage.play(1000);
        interstitial.pressClose();
        interstitial.controller.get().onBackPressed();
        assertFalse(interstitial.controller.get().isFinishing());
        // After the whole video the press closes it; the expected events have no reward line for
        // this ad.
        ObvanexPage.play(WHOLE_VIDEO);
        interstitial.pressClose();
        assertEquals(List.of("VeltaNex start reward_zone", "VeltaNex finish reward_zone skipped=false",
                "VeltaNex close reward_zone"), eventsSince(mark));
        // Lets the load that the zone's last ad started finish.
        AppHost.runUntil(() -> ZoneManager.isZoneReady("reward_zone"), 10_000);
    }

    /**
     * Keeps the lines added since mark whose event word is start, pause, resume, skip, finish,
     * reward or close, in log order. matches needs the whole line to fit, hence the trailing .*,
     * and status and availability lines fall out.
     */
    private static List<String> eventsSince(int mark) {
        List<String> lines = new ArrayList<>();
        for (String line : AppHost.appLog().subList(mark, AppHost.appLog().size())) {
            if (line.matches("VeltaNex (start|pause|resume|skip|finish|reward|close) .*")) lines.add(line);
        }
        return lines;
    }

    /**
     * Same walk over the log since mark, keeping only reward_zone's availability lines, whether
     * true or false.
     */
    private static List<String> availabilitySince(int mark) {
        List<String> lines = new ArrayList<>();
        for (String line : AppHost.appLog().subList(mark, AppHost.appLog().size())) {
            if (line.startsWith("VeltaNex availability reward_zone")) lines.add(line);
        }
        return lines;
    }
}
