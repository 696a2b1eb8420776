package co.veltevia.escapegirlsroom;

import static org.robolectric.Shadows.shadowOf;

import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.socdm.d.adgeneration.ADG;

import org.robolectric.RuntimeEnvironment;

import standin.SocdmEndpoints;

/**
 * Plays the user's part with the launcher's com.socdm.d.adgeneration network locations for the tests and the start
 * example: waits for their ads, taps them, presses their interstitial and reward buttons and plays the Maio ad's
 * page (it shows through jp.obvanex).
 */
final class AdgNetworksApp {
    static final String[] BANNERS = {"10201", "10202", "10203", "10204"};
    static final String[] INTERSTITIALS = {"10211", "10212"};
    static final String[] REWARDS = {"10231", "10232", "10234"};
    static final String MAIO_REWARD = "10233";

    private AdgNetworksApp() {
    }

    /** The location's ad view. */
    static ADG ad(MainActivity app, String locationId) {
        return app.socdmNetworkAds.get(locationId);
    }

    /** The first view in the group, depth first, that reacts to a tap. */
    static View tappable(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = tappable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view.hasOnClickListeners() ? view : null;
    }

    /** Waits until the location's ad view shows something that a tap clicks, and gives it. */
    static View shown(MainActivity app, String locationId) {
        AppHost.runUntil(() -> tappable(ad(app, locationId)) != null, 5000);
        return tappable(ad(app, locationId));
    }

    /** Waits for the banners' ads: Five's once its ads are stored and the banner has refreshed. */
    static void awaitBanners(MainActivity app) {
        for (String locationId : BANNERS) {
            if (!locationId.equals("10204")) {
                AppHost.awaitLog("ADG " + locationId + " onReceiveAd", 10_000);
            }
        }
        AppHost.runUntil(ElvoviaApp::adsStored, 10_000);
        AppHost.runUntil(() -> {
            AdgApp.refresh();
            return AppHost.runFor(() -> AppHost.appLog().contains("ADG 10204 onReceiveAd"), 2000);
        }, 20_000);
    }

    /** Shows the Maio reward's ad and plays its page through to the close. */
    static void showMaio(MainActivity app) {
        ObvanexPage.awaitLog("obvanex onChangedCanShow zone-video true");
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // The activities that earlier taps started are not the ad's.
        }
        ObvanexPage ad = ObvanexPage.open(() -> {
            AppHost.press(app, "ADG reward " + MAIO_REWARD);
            AppHost.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null,
                    5000);
        });
        ad.call("startVideo", "{}");
        ObvanexPage.play(31_000);
        ad.close();
        AppHost.awaitLog("ADG " + MAIO_REWARD + " onCloseInterstitial", 5000);
    }

    /**
     * For the start example: taps the network banners and the native ads, shows the interstitials, and plays the
     * rewarded videos, Maio's page too.
     */
    static void playThrough(MainActivity app) {
        System.out.println("[host] the user taps the ADG network banners that show an ad (Five's may be used up)");
        for (String locationId : BANNERS) {
            if (AppHost.runFor(() -> tappable(ad(app, locationId)) != null, 5000)) {
                tappable(ad(app, locationId)).performClick();
            }
        }
        System.out.println("[host] the user taps the AJA and Gunosy native ads");
        for (String locationId : new String[] {"10221", "10222"}) {
            shown(app, locationId).performClick();
            System.out.println("[host] the tap opened "
                    + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        }
        System.out.println("[host] the user shows the ADG network interstitials and rewarded videos");
        for (String locationId : INTERSTITIALS) {
            AppHost.press(app, "ADG interstitial " + locationId);
            AppHost.awaitLog("ADG " + locationId + " onCloseInterstitial", 5000);
        }
        if (AppHost.appLog().contains("ADG 10213 onReceiveAd")) {
            System.out.println("[host] the user shows the ADG Five interstitial, watches it to its end and closes it");
            AppHost.press(app, "ADG interstitial 10213");
            View screen = ElvoviaScreens.dialog().getWindow().getDecorView();
            ElvoviaScreens.play(screen, ElvoviaApp.DURATION_MS + 1_000);
            View video = ElvoviaScreens.find(screen, v -> v instanceof TextureView).get(0);
            ElvoviaScreens.closeButton((View) video.getParent().getParent().getParent()).performClick();
            AppHost.awaitLog("ADG 10213 onCloseInterstitial", 5000);
        }
        for (String locationId : REWARDS) {
            AppHost.press(app, "ADG reward " + locationId);
            AppHost.awaitLog("ADG " + locationId + " onCloseInterstitial", 5000);
        }
        showMaio(app);
        AppHost.runFor(() -> false, 500);
        System.out.println("[stand-in] AJA and Gunosy trackers: " + SocdmEndpoints.trackers);
    }
}
