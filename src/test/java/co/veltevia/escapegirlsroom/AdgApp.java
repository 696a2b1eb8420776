package co.veltevia.escapegirlsroom;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.socdm.d.adgeneration.ADG;

import com.socdm.d.adgeneration.utils.LogUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

import standin.SocdmEndpoints;

/**
 * Plays the user's and the ad pages' part with the launcher's com.socdm.d.adgeneration ads for the tests and the start
 * example. No page script runs under Robolectric, so it makes the navigations that the stand-in's ad pages make:
 * "adg://isAd" or "adg://noAd" when they load, the ad's link when clicked.
 */
final class AdgApp {
    private AdgApp() {
    }

    /** The launcher's banner of the location. */
    static ADG banner(MainActivity app, String locationId) {
        String[] locationIds = app.getResources().getStringArray(R.array.socdm_banner_location_ids);
        int index = Arrays.asList(locationIds).indexOf(locationId);
        ViewGroup inlineAds = app.findViewById(R.id.inline_ads);
        for (int i = 0; i < inlineAds.getChildCount(); i++) {
            if (inlineAds.getChildAt(i) instanceof ADG && index-- == 0) {
                return (ADG) inlineAds.getChildAt(i);
            }
        }
        throw new AssertionError("no banner " + locationId);
    }

    /** Waits for the view's next ad page (not {@code previous}) and gives it. */
    static WebView awaitPage(ViewGroup ad, WebView previous) {
        AppHost.runUntil(() -> ad.getChildCount() > 0 && ad.getChildAt(0) instanceof WebView
                && ad.getChildAt(0) != previous, 10_000);
        return (WebView) ad.getChildAt(0);
    }

    /** The HTML that the page was given. */
    static String html(WebView page) {
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    /** The page navigates to the URL, as its script or a tap on its link does. */
    static void navigate(WebView page, String url) {
        page.getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /** The last ad request of the location that the stand-in received. */
    static String lastRequest(String locationId) {
        List<String> requests = SocdmEndpoints.requests;
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).contains("&id=" + locationId + "&")) {
                return requests.get(i);
            }
        }
        throw new AssertionError("no request for " + locationId + " in " + requests);
    }

    /** The SDK's log lines so far. */
    static List<String> sdkLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LogUtils.TAG)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Lets the banners' refresh interval pass. */
    static void refresh() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ADG.REFRESH_INTERVAL_MS));
    }

    /**
     * The start example's part: the banner's page reports a filler, after the refresh the next page an ad, which the
     * user taps; the interstitial's page reports its ad, which the user opens and closes; the user turns the
     * location off and on; the banners refresh until the unknown location reports EXCEED_LIMIT.
     */
    static void playThrough(MainActivity app) {
        System.out.println("[host] the ADG banner's page is a filler, the next one an ad, which the user taps");
        ADG banner = banner(app, "10101");
        WebView filler = awaitPage(banner, null);
        navigate(filler, "adg://noAd");
        refresh();
        WebView ad = awaitPage(banner, filler);
        navigate(ad, "adg://isAd");
        navigate(ad, "https://www.example.com/puzzle-quest");
        System.out.println("[host] the ADG interstitial's page holds an ad; the user opens it and closes it");
        navigate(awaitPage(app.socdmInterstitial, null), "adg://isAd");
        AppHost.press(app, "ADG interstitial " + app.getString(R.string.socdm_interstitial_location_id));
        ((ViewGroup) app.socdmInterstitial.getParent()).getChildAt(1).performClick();
        AppHost.awaitLog("ADG 10103 onCloseInterstitial", 1000);
        System.out.println("[host] the user turns ADG's use of the location off and on");
        AppHost.press(app, "ADG location on/off");
        AppHost.press(app, "ADG location on/off");
        System.out.println("[host] the banners refresh until the unknown location's failures reach the limit");
        for (int i = 0; i < 5 && !AppHost.appLog().contains("ADG 10199 onFailedToReceiveAd EXCEED_LIMIT"); i++) {
            refresh();
            AppHost.runFor(() -> AppHost.appLog().contains("ADG 10199 onFailedToReceiveAd EXCEED_LIMIT"), 2000);
        }
    }
}
