/*
 * Checks ADG banners against the test server. An unknown location fails with NO_AD until the SDK's
 * limit turns the failure into EXCEED_LIMIT. No request leaves without a network. A banner first
 * shows its filler page; on refresh it asks for an ad that excludes the filler's schedule, and it
 * opens a clicked link in the browser.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.utils.AdIDUtils;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SocdmEndpoints;

/** com.socdm.d.adgeneration banners, started by the launcher against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdgTest {

    @Test
    public void unknownLocationFailsUntilTheLimit() throws Exception {
        AppHost.launch();
        AppHost.awaitLog("ADG 10199 onFailedToReceiveAd NO_AD", 5000);
        // The first failure is logged at launch. Each refresh must then add one more NO_AD line,
        // bringing the count to 2, 3 and 4, before the fifth attempt is refused.
        for (int failures = 2; failures <= 4; failures++) {
            AdgApp.refresh();
            // The lambda needs an effectively final copy of the loop counter.
            int expected = failures;
            AppHost.runUntil(() -> Collections.frequency(AppHost.appLog(), "ADG 10199 onFailedToReceiveAd NO_AD")
                    == expected, 5000);
        }
        AdgApp.refresh();
        AppHost.awaitLog("ADG 10199 onFailedToReceiveAd EXCEED_LIMIT", 5000);
        assertTrue(AdgApp.lastRequest("10199").contains("posall=1SSPLOC&id=10199&"));
    }

    @Test
    public void withoutANetworkNoRequestIsSent() throws Exception {
        ConnectivityManager connectivity =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With a null active network the launcher must log NEED_CONNECTION, and no query
        // containing SSPLOC may reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppHost.launch();
        AppHost.awaitLog("ADG 10101 onFailedToReceiveAd NEED_CONNECTION", 1000);
        List<String> requests = SocdmEndpoints.requests;
        assertTrue(requests.toString(), requests.stream().noneMatch(query -> query.contains("SSPLOC")));
    }

    @Test
    public void bannerShowsItsAdRefreshesWithoutTheFillerAndOpensClicks() throws Exception {
        MainActivity app = AppHost.launch();
        ADG banner = AdgApp.banner(app, "10101");
        WebView filler = AdgApp.awaitPage(banner, null);
        String request = AdgApp.lastRequest("10101");
        // The first request has no schedule id yet and may lack the advertising id, so that part
        // of the pattern is optional.
        assertTrue(request, request.matches("posall=1SSPLOC&id=10101&sdktype=1&sdkver=2\\.7\\.1"
                + "&appname=Escape\\+Girls\\+Room"
                + "&appbundle=co\\.veltevia\\.escapegirlsroom&appver=&lang=\\w+&locale=\\w+&tz=[^&]+&networktype=\\w+"
                + "&imark=1(&advertising_id=[-0-9a-f]{36})?&wo-sch-count=1&t=json3"));
        assertTrue(AdgApp.html(filler).contains("new rooms every week"));
        AdgApp.navigate(filler, "adg://noAd");
        AppHost.awaitLog("ADG 10101 onReceiveFiller", 1000);

        AdgApp.refresh();
        WebView ad = AdgApp.awaitPage(banner, filler);
        // After the filler, the refresh carries the advertising id and the filler's schedule id
        // s-10101-house, which the server records once as excluded.
        assertTrue(AdgApp.lastRequest("10101").endsWith(
                "&imark=1&advertising_id=" + AdIDUtils.getAdID() + "&wo-sch-id=s-10101-house&wo-sch-count=1&t=json3"));
        assertFalse(AdIDUtils.getAdID().isEmpty());
        assertEquals(Integer.valueOf(1), SocdmEndpoints.excludedScheduleIds.get("s-10101-house"));
        assertTrue(AdgApp.html(ad).contains("Puzzle Quest"));
        AdgApp.navigate(ad, "adg://isAd");
        AppHost.awaitLog("ADG 10101 onReceiveAd", 1000);

        AdgApp.navigate(ad, "https://www.example.com/puzzle-quest");
        List<String> log = AppHost.appLog();
        // A click on the link logs onClickAd and then onOpenUrl as the launcher's last two lines.
        assertEquals("ADG 10101 onOpenUrl", log.get(log.size() - 1));
        assertEquals("ADG 10101 onClickAd", log.get(log.size() - 2));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/puzzle-quest", browser.getDataString());
    }
}
