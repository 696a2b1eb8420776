/*
 * Robolectric tests of what the player slots show when a video ends: an install dialog, an HTML
 * prompt, a last frame with a click area and a replay button, and a creative that replays by
 * itself. Each test calls showPlayers and then playThrough for a slot, which scrolls to the slot
 * and plays past its end. It then acts on the dialog, the page or the views found under the
 * banner. Results are read from the app log and from event types counted after a mark.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ElvoviaEndpoints;

/** com.elvovia.ad's prompts at the end of a video, and its replays, in the banners of the launcher's player slots. */
@RunWith(RobolectricTestRunner.class)
public class ElvoviaPromptTest {

    @Before
    public void newProcess() throws Exception {
        ElvoviaScreens.newProcess();
    }

    @Test
    public void theInstallDialogAndTheHtmlPromptFollowTheVideoAndRunTheirActions() throws Exception {
        MainActivity activity = AppHost.launch();
        ElvoviaScreens.showPlayers(activity);
        View install = playThrough(activity, "elvovia-install");
        // The install prompt is the latest AlertDialog, and its positive button logs a click.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Escape Girls Room 2", shadowOf(dialog).getTitle().toString());
        assertEquals("Back", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.awaitLog("Five onFiveAdClick elvovia-install", 5_000);

        View prompt = playThrough(activity, "elvovia-prompt");
        WebView page = (WebView) ElvoviaScreens.find(prompt, v -> v instanceof WebView).get(0);
        assertTrue(page.isShown());
        // The prompt's HTML carries an Install link that the ad catches as a click.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(
                "<p>Liked the trailer?</p><a href='https://macro.ads.example/click'>Install</a>"));
        // The page's part: its close link.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://macro.ads.example/close"));
        AppHost.awaitLog("Five onFiveAdClose elvovia-prompt", 5_000);
    }

    @Test
    public void theLastFrameHasItsClickAreaAndReplayButtonAndAReplayCreativeReplaysByItself() throws Exception {
        MainActivity activity = AppHost.launch();
        ElvoviaScreens.showPlayers(activity);
        View banner = playThrough(activity, "elvovia-lastframe");
        // The last frame: the ad's image over the video, a click area at (80, 130) 160x40, the replay button.
        List<View> images = ElvoviaScreens.find(banner, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && v.getWidth() == 320 && v.getHeight() == 180 && v.isShown());
        assertTrue(images.size() >= 1);
        // Exactly one clickable view may be 160x40, which is the click area.
        List<View> areas = ElvoviaScreens.find(banner, v -> v.isClickable() && v.getWidth() == 160 && v.getHeight() == 40);
        assertEquals(1, areas.size());
        areas.get(0).performClick();
        AppHost.awaitLog("Five onFiveAdClick elvovia-lastframe", 5_000);
        // The mark is taken before the replays, so the REPLAY event from elvovia-replay counts.
        int events = ElvoviaEndpoints.events().size();
        // The replay button is taken as a shown, clickable ImageView at the top-left corner that
        // is under 100 px wide.
        List<View> corners = ElvoviaScreens.find(banner, v -> v instanceof ImageView && v.isClickable() && v.isShown()
                && v.getLeft() == 0 && v.getTop() == 0 && v.getWidth() < 100);
        corners.get(0).performClick();
        AppHost.awaitLog("Five onFiveAdReplay elvovia-lastframe", 5_000);
        ElvoviaScreens.play(activity.findViewById(R.id.inline_ads), 1_000);
        // After the replay and 1000 ms of play, none of the earlier last-frame images is still
        // shown.
        assertTrue(ElvoviaScreens.find(banner, v -> v instanceof ImageView && v.getWidth() == 320 && v.isShown()
                && images.contains(v)).isEmpty());

        int mark = AppHost.appLog().size();
        // No button is pressed here. The replay line must come on its own after the view-through,
        // and the mark shows it is a new line.
        playThrough(activity, "elvovia-replay");
        AppHost.awaitLog("Five onFiveAdReplay elvovia-replay", 5_000);
        assertTrue(AppHost.appLog().lastIndexOf("Five onFiveAdReplay elvovia-replay") >= mark);
        // REPLAY reaches the event server.
        AppHost.runUntil(() -> ElvoviaScreens.eventTypes(events, "elvovia-replay").contains("11"), 5_000);
    }

    /** Scrolls the inline-ads area to the banner of this slot and lets its video play to its end. */
    private static View playThrough(MainActivity activity, String slotId) {
        // Runs for DURATION_MS plus 1000 ms so the video passes its end before the view-through
        // line is awaited.
        View banner = ElvoviaScreens.inline(activity, slotId);
        ElvoviaApp.scrollTo(activity, banner);
        ElvoviaScreens.play(activity.findViewById(R.id.inline_ads), ElvoviaApp.DURATION_MS + 1_000);
        AppHost.awaitLog("Five onFiveAdViewThrough " + slotId, 5_000);
        return banner;
    }
}
