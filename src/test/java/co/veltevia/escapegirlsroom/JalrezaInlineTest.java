/*
 * Drives the inline ad area of a launched MainActivity and checks the MRAID banner, the HTML icon
 * ad, the native ad and their reloads. The checks read the request log that JalrezaInlineEndpoints
 * keeps and the app's log lines that AppHost collects. Each test starts from an emptied request
 * log and a freshly launched, shown activity, which is torn down afterwards. JalrezaInlinePage
 * finds the ad views and makes their page calls, and AppHost waits for conditions within timeouts.
 * Each request entry is a string made of a status, a space, then the path with its query, and the
 * requests helper matches these by prefix.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;

import com.jalreza.interstitial.EndPointBase;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.AdServer;
import standin.JalrezaInlineEndpoints;

/** com.jalreza's inline ads, started by the launcher against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class JalrezaInlineTest {
    /**
     * Held as a controller rather than a bare activity so that end() can drive pause, stop and
     * destroy in order.
     */
    private ActivityController<MainActivity> app;
    private ViewGroup inline;

    @Before
    public void launch() throws Exception {
        // The request log is static and shared across tests, so it is cleared before launch;
        // counts such as the single /adi2/ request then see only this test's traffic.
        JalrezaInlineEndpoints.requests.clear();
        app = AppHost.launchController();
        AppHost.showWindow(app.get());
        // The container that the inline ad views are added to; directImage() and the
        // JalrezaInlinePage lookups search it.
        inline = app.get().findViewById(R.id.inline_ads);
    }

    /** Ends the launcher, whose inline ads then stop reloading. */
    @After
    public void end() {
        app.pause().stop().destroy();
    }

    /**
     * Counts logged requests whose text begins with start; for example "200
     * /adi2/?symbol=MEDIA-escapegirls&space_no=31&slot=1&" matches only answered icon requests for
     * space 31, slot 1, whatever parameters follow.
     */
    private static long requests(String start) {
        return JalrezaInlineEndpoints.requests.stream().filter(request -> request.startsWith(start)).count();
    }

    @Test
    public void mraidBannerLoadsItsPageAndAnswersItsBridgeCalls() throws Exception {
        JalrezaInlinePage banner = JalrezaInlinePage.mraid(inline);
        assertEquals(JalrezaInlinePage.BASE, banner.web.getLastLoadDataWithBaseURL().baseUrl);
        String html = banner.html();
        // Settings are matched as JSON fragments, so the order of keys and any other fields in the
        // page don't matter.
        assertTrue(html, html.contains("\"app_id\":\"MEDIA-escapegirls\"") && html.contains("\"ad_spot\":21")
                && html.contains("\"interval\":30") && html.contains("\"mraid_type\":\"inline\""));
        assertTrue(html, html.contains("src=\"" + JalrezaInlinePage.BASE + "js/mraid_android.js\"")
                && html.contains("src=\"" + JalrezaInlinePage.BASE + "js/adstir.js?20120726\""));
        assertTrue(banner.mraidJs().contains("window.adstir_mraid_connector = {"));

        banner.finish();
        // The bridge's answers are script calls into the page, which answers() collects; the
        // awaited log line shows the app's listener also heard init.
        banner.call("init");
        AppHost.awaitLog("jalreza mraid init", 5000);
        String answers = banner.answers().toString();
        assertTrue(answers, answers.contains("ready({sdk:\"21104\",type:\"inline1\",customCloseButton:false,"
                + "defaultWidth:320,defaultHeight:50,") && answers.contains("setViewable(true);"));
        // The in-view ratio is polled for up to five seconds rather than asserted at once, since
        // it need not arrive with ready.
        AppHost.runUntil(() -> banner.answers().contains("setInViewRatio(1.0);"), 5000);

        // openBrowser must both open the landing page and report leaving the application to the
        // app's listener.
        banner.call("openBrowser", JalrezaInlinePage.LANDING_PAGE);
        assertEquals(JalrezaInlinePage.LANDING_PAGE, JalrezaInlinePage.opened());
        AppHost.awaitLog("jalreza mraid onLeaveApplication", 5000);
        banner.call("closeWebView");
        AppHost.awaitLog("jalreza mraid onDismissAdScreen", 5000);
        // Once closeWebView has been handled, the banner's WebView is left on about:blank.
        assertEquals("about:blank", banner.web.getLastLoadedUrl());
    }

    @Test
    public void mraidJsThatTheServerLacksIsLeftToTheWebView() throws Exception {
        JalrezaInlinePage banner = JalrezaInlinePage.mraid(inline);
        // Points the SDK's endpoints at a path under the server that holds no mraid.js, so the
        // interception below has nothing to return.
        EndPointBase.setBaseUrl(AdServer.BASE + "/absent");
        // The WebView asks on its own thread; a request that can't be answered must not hold that thread.
        FutureTask<WebResourceResponse> script = new FutureTask<>(() -> shadowOf(banner.page).getWebViewClient()
                .shouldInterceptRequest(banner.page, JalrezaInlinePage.BASE + "mraid.js"));
        // A daemon thread, so that a call that never returns can't keep the JVM alive after the
        // timed get gives up.
        Thread io = new Thread(script);
        io.setDaemon(true);
        io.start();
        // A null response leaves the URL to the WebView; the five-second bound turns a blocked
        // call into a TimeoutException.
        assertNull(script.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void iconAdLoadsTheHtmlReplyAndOpensItsLink() {
        WebView icon = JalrezaInlinePage.icon(inline);
        // Exactly one answered request shows that the icon ad was fetched once at launch and has
        // not yet reloaded.
        assertEquals(1, requests("200 /adi2/?symbol=MEDIA-escapegirls&space_no=31&slot=1&"));
        assertTrue(shadowOf(icon).getLastLoadDataWithBaseURL().data.contains(
                "<a href=\"" + JalrezaInlinePage.LANDING_PAGE + "\"><img src=\"" + JalrezaInlinePage.BASE + "media/icon.png\""));
        // tapIcon must report the tap as handled, and the link's URL must be the one opened.
        assertTrue(JalrezaInlinePage.tapIcon(icon));
        assertEquals(JalrezaInlinePage.LANDING_PAGE, JalrezaInlinePage.opened());
    }

    @Test
    public void nativeAdShowsItsDataIconCountsItsImpressionAndOpensItsLandingPage() {
        // The native ad for spot 41 is fetched at launch; the log line joins the ad's text fields
        // with slashes.
        AppHost.awaitLog("jalreza native onReceive 41: Puzzle Quest / Match gems and open every door of the castle."
                + " / Install", 10_000);
        // The native ad's icon is an image of the inline area itself (other SDKs' ads there hold images too).
        AppHost.runUntil(() -> directImage() != null, 5000);
        ImageView image = directImage();
        AppHost.runUntil(() -> image.getDrawable() instanceof BitmapDrawable, 5000);
        assertEquals(57, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The impression is polled for, but it must be counted exactly once.
        AppHost.runUntil(() -> requests("200 /nad/imp?app_id=MEDIA-escapegirls&ad_spot_no=41") == 1, 5000);
        // Clicking the native ad's Install button opens the same landing page as the other ads.
        JalrezaInlinePage.nativeButton(inline, "Install").performClick();
        assertEquals(JalrezaInlinePage.LANDING_PAGE, JalrezaInlinePage.opened());
    }

    /**
     * Returns the first ImageView directly under the inline area, or null; images nested inside
     * other ads' views are not searched.
     */
    private ImageView directImage() {
        for (int i = 0; i < inline.getChildCount(); i++) {
            if (inline.getChildAt(i) instanceof ImageView) {
                return (ImageView) inline.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void nativeReplyWithoutAnAdFails() {
        AppHost.awaitLog("jalreza native onFailed 42", 10_000);
        // The query is parsed through Uri so that ad_spot_no must equal 42 exactly; substring(4)
        // drops the "200 " status, and the added scheme and host let Uri read the path and query.
        assertEquals(1, JalrezaInlineEndpoints.requests.stream().filter(request -> request.startsWith("200 /nad?")
                && "42".equals(Uri.parse("http://stand-in" + request.substring(4)).getQueryParameter("ad_spot_no"))).count());
    }

    @Test
    public void inlineAdsReloadOnTheirInterval() {
        JalrezaInlinePage banner = JalrezaInlinePage.mraid(inline);
        WebView icon = JalrezaInlinePage.icon(inline);
        // Both ads must load a second page; the banner's settings carry interval 30, so the wait
        // is bounded at 45 seconds.
        AppHost.runUntil(() -> JalrezaInlinePage.pages(banner.page) >= 2 && JalrezaInlinePage.pages(icon) >= 2, 45_000);
        // The icon's reloads also show as at least two answered /adi2/ requests.
        assertTrue(requests("200 /adi2/") >= 2);
    }
}
