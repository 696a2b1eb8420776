/*
 * Presses each ADG reward location's button and waits for its reward and close callbacks, then
 * plays the remaining location through AdgNetworksApp.showMaio.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** com.socdm.d.adgeneration's rewarded videos (ADGReward and its networks), a location and a button each. */
@RunWith(RobolectricTestRunner.class)
public class AdgRewardTest {

    @Test
    public void rewardedVideosShowFromTheirButtonsAndReward() throws Exception {
        MainActivity app = AppHost.launch();
        for (String locationId : AdgNetworksApp.REWARDS) {
            // No reward location may have logged a receive before its button is pressed.
            assertFalse(AppHost.appLog().contains("ADG " + locationId + " onReceiveAd"));
            AppHost.press(app, "ADG reward " + locationId);
            AppHost.awaitLog("ADG " + locationId + " onCompleteRewardAd", 5000);
            AppHost.awaitLog("ADG " + locationId + " onCloseInterstitial", 5000);
        }
        AdgNetworksApp.showMaio(app);
        // showMaio already waited for the close, so the reward line must already be logged or must
        // arrive within a second.
        AppHost.awaitLog("ADG " + AdgNetworksApp.MAIO_REWARD + " onCompleteRewardAd", 1000);
    }
}
