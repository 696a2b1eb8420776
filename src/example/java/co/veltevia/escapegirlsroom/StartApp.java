/*
 * Runs the whole launcher under Robolectric as one scripted session. It starts MainActivity
 * through AppHost's controller and lets it settle, then steps through each ad network's helper in
 * a fixed order that plays ads, shows full-screen spots and presses buttons. Helpers that drive
 * the lifecycle get the controller, the others the bare activity. At the end the session cycles
 * the activity through pause, stop, restart and resume, then toggles the VeltaNex switch twice, so
 * VeltaNex ads end up on.
 */
package co.veltevia.escapegirlsroom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app the way its host does: the stand-in ad server runs, Robolectric plays Android and launches
 * {@link MainActivity}, and the app runs for a while, shows its ads, goes to the background and back, and has its
 * buttons pressed; its log goes to standard output. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> app = AppHost.launchController();
        // The condition never holds, so only the 5,000 ms limit bounds this run; it gives the SDKs
        // started in onCreate time to initialise and load.
        AppHost.runFor(() -> false, 5_000);
        System.out.println("[host] the user watches VeltaNex's reward ad, then its interstitial, to their ends");
        VeltanexAd.playThrough(app, "VeltaNex REWARD reward_zone");
        VeltanexAd.playThrough(app, "VeltaNex INTERSTITIAL reward_zone");
        ObvanexPage.playThrough(app.get());
        // jalreza's interstitials and rewarded video must have loaded before the show buttons
        // below are pressed.
        JalrezaApp.awaitLoads(app.get());
        for (int spot : JalrezaApp.INTERSTITIAL_SPOTS) {
            JalrezaApp.show(app.get(), "Interstitial", spot);
        }
        JalrezaApp.showMaio(app.get());
        JalrezaApp.show(app.get(), "Rewarded video", JalrezaApp.REWARD_SPOT);
        System.out.println("[host] the user watches jalreza's own video ad and taps it, watches its rewarded video,"
                + " and clicks the link in its HTML ad");
        JalrezaFullscreenPage.playVideo(app, "Interstitial " + JalrezaFullscreenPage.VIDEO_SPOT, true);
        JalrezaFullscreenPage.playVideo(app, "Rewarded video " + JalrezaFullscreenPage.REWARD_SPOT, false);
        JalrezaFullscreenPage.playHtml(app, "Interstitial " + JalrezaFullscreenPage.HTML_SPOT);
        System.out.println("[host] the jp.co.imobile ad pages deliver; the user taps a native ad, scrolls the feed, taps an ad row");
        ImobilePage.playThrough(app.get());
        System.out.println("[host] the user opens Five's ad page; the host plays the page's script, whose requests"
                + " the launcher logs with the SDK's answers");
        ElvoviaWebPage.playThrough(app.get());
        ElvoviaApp.playThrough(app.get());
        ElvoviaScreens.playThrough(app.get());
        AdgApp.playThrough(app.get());
        AdgNetworksApp.playThrough(app.get());
        AppHost.showWindow(app.get());
        AppHost.runFor(() -> false, 2_000);
        JalrezaInlinePage.playThrough(app.get());
        System.out.println("[host] the app goes to the background and comes back");
        // Pausing calls onPause, which stops every ADG view; resuming calls onResume, which starts
        // them again.
        app.pause().stop();
        app.restart().resume();
        AppHost.runFor(() -> false, 1_000);
        System.out.println("[host] the user turns VeltaNex ads off and on");
        // Two presses flip veltanexOn off and back on, and each press pushes the new value to
        // ZoneManager.
        AppHost.press(app.get(), "VeltaNex ads on/off");
        AppHost.press(app.get(), "VeltaNex ads on/off");
        AppHost.runFor(() -> false, 5_000);
    }
}
