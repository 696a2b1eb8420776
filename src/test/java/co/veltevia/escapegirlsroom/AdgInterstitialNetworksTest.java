package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** com.socdm.d.adgeneration's interstitial adapters, a location and a button each of the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AdgInterstitialNetworksTest {

    @Test
    public void interstitialsLoadThenShowFromTheirButtonsUntilClosed() throws Exception {
        MainActivity app = AppHost.launch();
        String[] adapters = {"AppVadorInterstitialMediation", "AudienceNetworkInterstitialMediation"};
        for (int i = 0; i < adapters.length; i++) {
            String locationId = AdgNetworksApp.INTERSTITIALS[i];
            AppHost.awaitLog("ADG " + locationId + " onReceiveAd", 10_000);
            assertFalse(AdgApp.sdkLog().contains(adapters[i] + ": onShowInterstitial"));
            AppHost.press(app, "ADG interstitial " + locationId);
            assertTrue(AdgApp.sdkLog().contains(adapters[i] + ": onShowInterstitial"));
            AppHost.awaitLog("ADG " + locationId + " onCloseInterstitial", 5000);
        }
    }
}
