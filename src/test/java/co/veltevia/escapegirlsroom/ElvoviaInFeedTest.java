/*
 * Robolectric tests of the in-feed slot shown among the launcher's player slots. The first test
 * scrolls to the ad and plays it to the end. It checks the template's height, the WebView page
 * content and the video. It then calls the page's WebViewClient directly to show which template
 * links the ad catches. The second test checks that a slot whose ad has no in-feed config reports
 * NO_CACHED_AD and stays empty.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import standin.AdServer;

/** com.elvovia.ad's in-feed ad, as the launcher shows it. */
@RunWith(RobolectricTestRunner.class)
public class ElvoviaInFeedTest {
    private static final String SLOT = "elvovia-infeed";

    @Before
    public void newProcess() throws Exception {
        ElvoviaScreens.newProcess();
    }

    @Test
    public void theInFeedAdShowsItsTemplateUnderThePlayerAndItsLinksClickReplayAndClose() throws Exception {
        MainActivity activity = AppHost.launch();
        ElvoviaScreens.showPlayers(activity);
        // The other SDKs' inline ads above it leave the in-feed ad below the screen: the user scrolls to it.
        ElvoviaApp.scrollTo(activity, ElvoviaScreens.inline(activity, SLOT));
        // Time is advanced on the inline-ads container so the in-feed player starts.
        ElvoviaScreens.play(activity.findViewById(R.id.inline_ads), 500);
        AppHost.awaitLog("Five onFiveAdStart " + SLOT + " state=SHOWING", 5_000);
        ViewGroup inFeed = (ViewGroup) ElvoviaScreens.inline(activity, SLOT);
        // The template is 320x280 at 320 px: the page fills the ad, the 320x180 movie sits at its top.
        assertEquals(280, inFeed.getHeight());
        // Child 0 is the template page and child 1 holds the player, so the page sits under the
        // video.
        WebView page = (WebView) inFeed.getChildAt(0);
        View video = ElvoviaScreens.find(inFeed.getChildAt(1), v -> v instanceof TextureView).get(0);
        assertEquals(180, video.getHeight());
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
        assertTrue(loaded.data.contains("<p>Two rooms, one key.</p><a href='https://macro.ads.example/click'>Play the sequel</a>"
                + " <a href='https://macro.ads.example/replay'>Replay</a> <a href='https://macro.ads.example/close'>Close</a>"));
        // The logo is loaded from the app's files directory, under
        // com.elvovia.ad/resource.logo.png.
        assertTrue(loaded.data.contains("src='file://" + RuntimeEnvironment.getApplication().getFilesDir() + "/com.elvovia.ad/resource.logo.png'"));

        ElvoviaScreens.play(inFeed, ElvoviaApp.DURATION_MS);
        AppHost.awaitLog("Five onFiveAdViewThrough " + SLOT, 5_000);
        // Each of replay, click and close is caught, which means the call returns true, and it
        // logs its matching callback.
        assertTrue(link(page, "replay"));
        AppHost.awaitLog("Five onFiveAdReplay " + SLOT, 5_000);
        assertTrue(link(page, "click"));
        AppHost.awaitLog("Five onFiveAdClick " + SLOT, 5_000);
        // The click opens the browser with the landing page for ad 3 in the to parameter.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdServer.BASE + "/elvovia/landing?ad=3", browser.getData().getQueryParameter("to"));
        assertTrue(link(page, "close"));
        AppHost.awaitLog("Five onFiveAdClose " + SLOT, 5_000);
        // Any other link is the page's own.
        assertFalse(link(page, "other"));
    }

    @Test
    public void anAdWithoutAnInFeedConfigIsNotShownInTheSlot() throws Exception {
        MainActivity activity = AppHost.launch();
        ElvoviaScreens.showPlayers(activity);
        assertTrue(AppHost.appLog().contains("Five onFiveAdError elvovia-infeed-noconfig NO_CACHED_AD"));
        ViewGroup inFeed = (ViewGroup) ElvoviaScreens.inline(activity, "elvovia-infeed-noconfig");
        // With no config, the slot view has no children and is laid out with a height of 0.
        assertEquals(0, inFeed.getChildCount());
        assertEquals(0, inFeed.getHeight());
    }

    /** The page's part: the template's link to https://macro.ads.example/{action}, caught by the view. */
    private static boolean link(WebView page, String action) {
        // Calls shouldOverrideUrlLoading on the client the way the WebView would when a link is
        // followed. True means the ad's view handled the URL, and false leaves it to the page.
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://macro.ads.example/" + action);
    }
}
