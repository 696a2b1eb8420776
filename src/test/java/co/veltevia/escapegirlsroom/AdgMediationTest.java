/*
 * Drives two ADG flows in the launcher. A banner location runs its child adapters in turn until
 * one loads; the test reads that order back from the server's request list and the SDK's log. The
 * activity controller then pauses and resumes the launcher to check the adapter's stop and finish
 * steps. An interstitial location shows only after its page is answered as an ad, and it closes
 * through its frame's second child.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.socdm.d.adgeneration.ADG;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.SocdmEndpoints;

/** com.socdm.d.adgeneration's child adapters and interstitial front, started by the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AdgMediationTest {

    @Test
    public void childAdaptersRunInTurnUntilOneLoadsThroughItsLifecycle() throws Exception {
        ActivityController<MainActivity> app = AppHost.launchController();
        ADG banner = AdgApp.banner(app.get(), "10102");
        WebView page = AdgApp.awaitPage(banner, null);
        AppHost.awaitLog("ADG 10102 onReceiveAd", 5000);
        // indexOf gives -1 when a request is absent. The first bound therefore rules out a missing
        // failing request, and the second bound requires that request to come before the one that
        // succeeds.
        int failed = SocdmEndpoints.requests.indexOf("posall=sidemenu&t=json2&id=sm-retired");
        assertTrue(SocdmEndpoints.requests.toString(),
                -1 < failed && failed < SocdmEndpoints.requests.indexOf("posall=sidemenu&t=json2&id=sm-20001"));
        assertTrue(AdgApp.html(page).contains("<body><a href=\"https://www.example.com/mystery-manor\">"));
        List<String> appLog = AppHost.appLog();
        assertFalse(appLog.toString(), appLog.stream().anyMatch(line -> line.contains("10102 onFailed")));
        List<String> log = AdgApp.sdkLog();
        // The reward adapter must load and decline before the side-menu adapter starts loading,
        // which fixes the order in which the SDK tries them.
        int declined = log.indexOf("ADGReward: declined");
        assertTrue(log.toString(), log.indexOf("ADGReward: checkOSVersion, loadProcess") < declined);
        assertTrue(log.toString(), declined < log.indexOf("SideMenuMediation: checkOSVersion, loadProcess"));
        assertEquals(log.toString(), 2, Collections.frequency(log, "SideMenuMediation: startProcess"));

        AdgApp.navigate(page, "https://www.example.com/mystery-manor");
        AppHost.awaitLog("ADG 10102 onClickAd", 1000);
        app.pause();
        assertTrue(AdgApp.sdkLog().contains("SideMenuMediation: stopProcess"));
        app.resume();
        assertTrue(AdgApp.sdkLog().contains("SideMenuMediation: finishProcess"));
        // After the resume, the finished adapter has left the banner empty until the ad view loads
        // its page again.
        assertEquals(0, banner.getChildCount());
        AdgApp.awaitPage(banner, page);
    }

    @Test
    public void interstitialShowsItsLoadedAdUntilClosed() throws Exception {
        MainActivity app = AppHost.launch();
        AppHost.press(app, "ADG interstitial 10103");
        // No dialog has been shown in this test yet, so a press before the ad has loaded must
        // leave getLatestDialog null.
        assertNull("shown before its ad has loaded", ShadowDialog.getLatestDialog());
        WebView page = AdgApp.awaitPage(app.socdmInterstitial, null);
        assertTrue(AdgApp.html(page).contains("Castle Escape"));
        AdgApp.navigate(page, "adg://isAd");
        AppHost.awaitLog("ADG 10103 onReceiveAd", 1000);

        AppHost.press(app, "ADG interstitial 10103");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup frame = (ViewGroup) app.socdmInterstitial.getParent();
        assertSame(page, app.socdmInterstitial.getChildAt(0));
        frame.getChildAt(1).performClick();
        AppHost.awaitLog("ADG 10103 onCloseInterstitial", 1000);
        assertFalse(dialog.isShowing());
    }
}
