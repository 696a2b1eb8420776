package co.veltevia.escapegirlsroom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app the way its host does: the stand-in ad server runs, Robolectric plays Android and launches
 * {@link MainActivity}, and the app runs for a while; its log goes to standard output. Run it with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        com.jalreza.common.Log.setLogLevel(android.util.Log.DEBUG);
        MainActivity app = AppHost.launch();
        ObvanexPage.playThrough(app);
        JalrezaApp.awaitLoads(app);
        for (int spot : JalrezaApp.INTERSTITIAL_SPOTS) {
            JalrezaApp.show(app, "Interstitial", spot);
        }
        JalrezaApp.showMaio(app);
        JalrezaApp.show(app, "Rewarded video", JalrezaApp.REWARD_SPOT);
        AppHost.runFor(() -> false, 10_000);
    }
}
