/*
 * Drives com.jalreza's three Google Mobile Ads custom events (interstitial, banner and native)
 * under Robolectric, calling them the way the Mobile Ads SDK would. The test launches MainActivity
 * through AppHost and requests all three at once. Each request gets a listener that logs its
 * callbacks under TAG. The banner and native listeners also store their results in fields. The
 * test then polls the captured log and those fields until all three have loaded. Only then does it
 * show the interstitial and wait for its close, so the show call always follows a logged
 * interstitial load.
 */
package co.veltevia.escapegirlsroom;

import android.app.Activity;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.mediation.NativeAppInstallAdMapper;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventNative;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.jalreza.interstitial.AdstirInterstitialMediationAdapter;
import com.jalreza.nativead.AdstirNaitveMediationAdapter;
import com.jalreza.webview.AdstirWebViewMediationAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part for com.jalreza's custom events: the Google Mobile Ads SDK, which can't be had here (its types are
 * stand-ins in stubs/), loads them in the running app. It creates each custom event, requests an ad with the server
 * parameter "mediaId,spotNo" and a listener that logs under the tag CustomEventHost, and shows the interstitial.
 * Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomEventHost {
    static final String TAG = "CustomEventHost";
    /**
     * Each is passed to its adapter as the server parameter; the three share one media id and
     * differ only in spot number (1, 21, 41).
     */
    static final String INTERSTITIAL = "MEDIA-escapegirls,1";
    static final String BANNER = "MEDIA-escapegirls,21";
    static final String NATIVE = "MEDIA-escapegirls,41";

    /**
     * Created once per test instance, so showInterstitial in start acts on the same object that
     * requestInterstitialAd loaded.
     */
    final CustomEventInterstitial interstitial = new AdstirInterstitialMediationAdapter();
    final CustomEventBanner banner = new AdstirWebViewMediationAdapter();
    final CustomEventNative nativeAd = new AdstirNaitveMediationAdapter();
    /** What the listeners got: the banner's view and the mapped native ad. */
    View bannerView;
    /**
     * Both fields are written from listener callbacks and read by the wait condition in start;
     * they stay null until the matching onAdLoaded runs.
     */
    NativeAppInstallAdMapper mapped;

    /** Requests each custom event with its server parameter. */
    void request(Activity app, String interstitialParameter, String bannerParameter, String nativeParameter) {
        // The last two arguments are a request lambda that returns null and a null extras value,
        // so the server parameter is the only ad-specific input the host supplies.
        interstitial.requestInterstitialAd(app, new CustomEventInterstitialListener() {
            public void onAdLoaded() {
                Log.i(TAG, "interstitial onAdLoaded");
            }

            public void onAdFailedToLoad(int errorCode) {
                Log.i(TAG, "interstitial onAdFailedToLoad " + errorCode);
            }

            public void onAdOpened() {
                Log.i(TAG, "interstitial onAdOpened");
            }

            public void onAdClosed() {
                Log.i(TAG, "interstitial onAdClosed");
            }

            public void onAdClicked() {
                Log.i(TAG, "interstitial onAdClicked");
            }

            public void onAdLeftApplication() {
                Log.i(TAG, "interstitial onAdLeftApplication");
            }
        }, interstitialParameter, () -> null, null);
        banner.requestBannerAd(app, new CustomEventBannerListener() {
            public void onAdLoaded(View view) {
                Log.i(TAG, "banner onAdLoaded " + view.getClass().getSimpleName());
                // Stored before the view is attached, so the wait in start can see it;
                // addContentView then lays it over the activity's existing content at its wrapped
                // size.
                bannerView = view;
                app.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            public void onAdFailedToLoad(int errorCode) {
                Log.i(TAG, "banner onAdFailedToLoad " + errorCode);
            }
        }, bannerParameter, new AdSize(320, 50), () -> null, null);
        nativeAd.requestNativeAd(app, new CustomEventNativeListener() {
            public void onAdLoaded(NativeAppInstallAdMapper ad) {
                // Reads the icon's URI scheme and the image count, so one line shows what the
                // adapter mapped, for example "icon http images 1".
                Log.i(TAG, "native onAdLoaded " + ad.getHeadline() + " / " + ad.getBody() + " / " + ad.getCallToAction()
                        + " icon " + ad.getIcon().getUri().getScheme() + " images " + ad.getImages().size());
                mapped = ad;
            }

            public void onAdFailedToLoad(int errorCode) {
                Log.i(TAG, "native onAdFailedToLoad " + errorCode);
            }
        }, nativeParameter, new NativeMediationAdRequest() {
            public boolean isAppInstallAdRequested() {
                return true;
            }

            public NativeAdOptions getNativeAdOptions() {
                return new NativeAdOptions();
            }

            public Location getLocation() {
                return null;
            }
        }, null);
    }

    /** The host's log lines so far. */
    static List<String> log() {
        // Only messages under this class's TAG are collected, so MainActivity's lines, logged
        // under its own tag, never satisfy the wait conditions.
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void start() throws Exception {
        // Echoes Robolectric's captured log to standard output; the capture that log() reads is
        // kept either way.
        ShadowLog.stream = System.out;
        MainActivity app = AppHost.launch();
        AppHost.showWindow(app);
        request(app, INTERSTITIAL, BANNER, NATIVE);
        // Polls for up to 30,000 ms until all three results are in; a failed load is only logged,
        // so it never ends the wait early.
        AppHost.runUntil(() -> log().contains("interstitial onAdLoaded") && bannerView != null && mapped != null, 30_000);
        interstitial.showInterstitial();
        // After the show, waits up to 10,000 ms for the interstitial's close callback.
        AppHost.runUntil(() -> log().contains("interstitial onAdClosed"), 10_000);
    }
}
