/*
 * Loads each ADG interstitial location, checks that its adapter shows only after the launcher's
 * button is pressed, and waits for its close callback. The last location's network offers an ad
 * only once its SDK has stored its files. So after ElvoviaScreens.awaitAds the test restarts that
 * location's ad view until a receive is logged. It then presses the location's button and closes
 * the ad through the close button found near the video.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.TextureView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** com.socdm.d.adgeneration's interstitial adapters, a location and a button each of the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AdgInterstitialNetworksTest {

    @Test
    public void interstitialsLoadThenShowFromTheirButtonsUntilClosed() throws Exception {
        ElvoviaScreens.newProcess();
        MainActivity app = AppHost.launch();
        String[] adapters = {"AppVadorInterstitialMediation", "AudienceNetworkInterstitialMediation"};
        // adapters[i] pairs with INTERSTITIALS[i], so the two arrays must stay in the same order.
        for (int i = 0; i < adapters.length; i++) {
            String locationId = AdgNetworksApp.INTERSTITIALS[i];
            AppHost.awaitLog("ADG " + locationId + " onReceiveAd", 10_000);
            assertFalse(AdgApp.sdkLog().contains(adapters[i] + ": onShowInterstitial"));
            AppHost.press(app, "ADG interstitial " + locationId);
            assertTrue(AdgApp.sdkLog().contains(adapters[i] + ": onShowInterstitial"));
            AppHost.awaitLog("ADG " + locationId + " onCloseInterstitial", 5000);
        }

        // Five offers its interstitial once the SDK has stored all its files: the location is requested again until then.
        ElvoviaScreens.awaitAds();
        AppHost.runUntil(() -> {
            // Each round marks the log size before restarting the ad view, so only an onReceiveAd
            // logged after that restart ends the wait.
            int mark = AppHost.appLog().size();
            AdgNetworksApp.ad(app, "10213").start();
            return AppHost.runFor(() -> AppHost.appLog().subList(mark, AppHost.appLog().size())
                    .contains("ADG 10213 onReceiveAd"), 500);
        }, 10_000);
        AppHost.press(app, "ADG interstitial 10213");
        assertTrue(AdgApp.sdkLog().contains("FiveInterstitialMediation: onShowInterstitial"));
        View screen = ElvoviaScreens.dialog().getWindow().getDecorView();
        ElvoviaScreens.play(screen, ElvoviaApp.DURATION_MS + 1_000);
        View video = ElvoviaScreens.find(screen, v -> v instanceof TextureView).get(0);
        // The close button is looked up from the video's third ancestor, so this depends on how
        // the SDK nests its player views.
        ElvoviaScreens.closeButton((View) video.getParent().getParent().getParent()).performClick();
        AppHost.awaitLog("ADG 10213 onCloseInterstitial", 5000);
    }
}
