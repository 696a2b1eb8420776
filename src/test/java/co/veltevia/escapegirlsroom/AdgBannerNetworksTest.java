/*
 * Checks the launcher's ADG banner locations under Robolectric. Each network location must show
 * its own view and log a click when tapped. A location whose first network fails must still get an
 * ad from the next network. Every check waits on the launcher's log through AppHost rather than on
 * fixed delays.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.elvovia.ad.FiveAdW320H180;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** com.socdm.d.adgeneration's banner adapters, a location each of the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AdgBannerNetworksTest {

    @Test
    public void networkBannersShowInTheirLocationsAndReportClicks() throws Exception {
        MainActivity app = AppHost.launch();
        AdgNetworksApp.awaitBanners(app);
        // The first tappable view under each location is a TextView whose text names the network
        // and its placement id.
        assertEquals("Amazon ad amazon-app-key", text(AdgNetworksApp.shown(app, "10201")));
        assertEquals("AppVador video appvador-banner", text(AdgNetworksApp.shown(app, "10202")));
        assertEquals("Audience Network ad fan-banner",
                text(AdgNetworksApp.shown(app, "10203")));
        ViewParent five = AdgNetworksApp.shown(app, "10204").getParent();
        // Climbs from the tapped view toward the location's ADG view and stops there, so the
        // assertion fails if no FiveAdW320H180 wraps the tapped view.
        while (!(five instanceof FiveAdW320H180) && five != AdgNetworksApp.ad(app, "10204")) {
            five = five.getParent();
        }
        assertTrue(five instanceof FiveAdW320H180);
        for (String locationId : AdgNetworksApp.BANNERS) {
            AdgNetworksApp.shown(app, locationId).performClick();
            AppHost.awaitLog("ADG " + locationId + " onClickAd", 5000);
        }
    }

    @Test
    public void anAdapterWhoseNetworkFailsToLoadHandsOnToTheNext() throws Exception {
        MainActivity app = AppHost.launch();
        AppHost.awaitLog("ADG 10205 onReceiveAd", 10_000);
        assertEquals("AppVador video appvador-banner-2", text(AdgNetworksApp.shown(app, "10205")));
        // The failure appears only in the SDK's log; the app log must hold no onFailed line for
        // this location.
        assertTrue(AdgApp.sdkLog().contains("INVALID_PLACEMENT_ID"));
        assertFalse(AppHost.appLog().toString(),
                AppHost.appLog().stream().anyMatch(line -> line.startsWith("ADG 10205 onFailed")));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
