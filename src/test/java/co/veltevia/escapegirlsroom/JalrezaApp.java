package co.veltevia.escapegirlsroom;

import java.util.List;

/**
 * Plays the user's part with the launcher's com.jalreza ads for the tests and the start example: waits for every
 * spot's load to end, presses show buttons, and plays the Maio spot's ad page (it shows through jp.obvanex).
 */
final class JalrezaApp {
    /** The spot that the stand-in's media fills through Maio, and the spots of the other networks. */
    static final int MAIO_SPOT = 2;
    static final int[] INTERSTITIAL_SPOTS = {1, 3, 4, 5};
    static final int REWARD_SPOT = 6;

    private JalrezaApp() {
    }

    /** Waits until each of the app's jalreza spots has logged onLoad or onFailed. */
    static void awaitLoads(MainActivity app) {
        for (int[] spots : new int[][] {app.getResources().getIntArray(R.array.jalreza_interstitial_spots),
                app.getResources().getIntArray(R.array.jalreza_reward_spots)}) {
            for (int spot : spots) {
                AppHost.runUntil(() -> {
                    List<String> log = AppHost.appLog();
                    return log.contains("jalreza onLoad " + spot) || log.contains("jalreza onFailed " + spot);
                }, 30_000);
            }
        }
    }

    /** Presses the spot's show button and waits until its ad has closed. */
    static void show(MainActivity app, String label, int spot) {
        AppHost.press(app, label + " " + spot);
        AppHost.awaitLog("jalreza onClose " + spot, 5000);
    }

    /** Shows the Maio spot's ad and plays its page through to the close. */
    static void showMaio(MainActivity app) {
        ObvanexPage.awaitLog("obvanex onChangedCanShow zone-video true");
        ObvanexPage ad = ObvanexPage.open(() -> AppHost.press(app, "Interstitial " + MAIO_SPOT));
        ad.call("startVideo", "{}");
        ObvanexPage.play(31_000);
        ad.close();
        AppHost.awaitLog("jalreza onClose " + MAIO_SPOT, 5000);
    }
}
