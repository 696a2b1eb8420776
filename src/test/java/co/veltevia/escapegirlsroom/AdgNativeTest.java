/*
 * Checks the ADG native ad locations. Each location logs its ad's content, fires its impression
 * trackers at the server and opens its landing page when tapped. A location whose reply holds no
 * ads must fail with NO_AD.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SocdmEndpoints;

/** com.socdm.d.adgeneration's native ad adapters, a location each of the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AdgNativeTest {

    @Test
    public void nativeAdsReachTheAppWithTheirTrackersAndClicks() throws Exception {
        MainActivity app = AppHost.launch();
        AppHost.awaitLog("ADG 10221 onReceiveAd native: Hidden Gallery / Find the painting that doesn't belong.",
                10_000);
        AppHost.awaitLog("ADG 10222 onReceiveAd native: Locked Library / Every book hides a key.", 10_000);
        // Trackers arrive on their own schedule, so the looper runs until both impression URLs are
        // recorded. The second URL is matched by its start alone, because its imp_id is not
        // checked.
        AppHost.runUntil(() -> SocdmEndpoints.trackers.contains("/socdm/aja/imp?spot=aja-spot-1&ad=aja-ad-1")
                && tracked("/socdm/adn/impression?bid_id=gunosy-bid-1&imp_id=", ""), 5000);

        AdgNetworksApp.shown(app, "10221").performClick();
        assertEquals("https://www.example.com/hidden-gallery?from=aja",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        AdgNetworksApp.shown(app, "10222").performClick();
        String opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
        assertTrue(opened, opened.startsWith("https://www.example.com/locked-library?click="));
        // The offset of 6 skips the six characters of "click=", so a URL ending in "?click=abc"
        // gives "abc". The click tracker must then end with that same id.
        String clickId = opened.substring(opened.indexOf("click=") + 6);
        AppHost.runUntil(() -> tracked("/socdm/adn/click?bid_id=gunosy-bid-1&", "&click_id=" + clickId), 5000);

        AppHost.awaitLog("ADG 10223 onReceiveAd com.facebook.ads.NativeAd", 5000);
        AppHost.awaitLog("ADG 10224 onReceiveAd", 5000);
        HorizontalScrollView several = (HorizontalScrollView) AdgNetworksApp.ad(app, "10224").getChildAt(0);
        // The location's first child is a scroll view whose row must hold exactly three children.
        assertEquals(3, ((LinearLayout) several.getChildAt(0)).getChildCount());
    }

    @Test
    public void anAjaReplyWithoutAdsIsNoFill() throws Exception {
        AppHost.launch();
        AppHost.awaitLog("ADG 10225 onFailedToReceiveAd NO_AD", 10_000);
        assertTrue(AdgApp.sdkLog().contains("ad not found."));
    }

    private static boolean tracked(String start, String end) {
        // endsWith("") always holds, so passing an empty end checks the start alone.
        return SocdmEndpoints.trackers.stream().anyMatch(tracker -> tracker.startsWith(start) && tracker.endsWith(end));
    }
}
