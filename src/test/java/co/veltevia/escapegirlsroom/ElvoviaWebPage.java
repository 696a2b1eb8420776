package co.veltevia.escapegirlsroom;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.AdServer;

/**
 * Plays the part of the com.elvovia.ad ad page's script in the launcher's WebView for the tests and the start
 * example: under Robolectric no page script runs, so this requests the URLs that the stand-in's page and script
 * would, through the WebView's client as the WebView does, and gives their answers.
 */
final class ElvoviaWebPage {
    static final String SCRIPT = "https://cdn.adnetwork.example/adsbyvendor.js";
    static final String VIEWABLE = "javascript:window.five__document_viewable = true;";

    private ElvoviaWebPage() {
    }

    /**
     * Once the ads are stored, presses "Five ad page", scrolls to it and gives the page's WebView, laid out in its
     * measured frame: a WebView leaves its frame to its provider, which Robolectric's doesn't set.
     */
    static WebView open(MainActivity activity) {
        AppHost.runUntil(ElvoviaApp::adsStored, 10_000);
        AppHost.press(activity, "Five ad page");
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = (WebView) ElvoviaScreens.find(activity.findViewById(R.id.inline_ads), v -> v instanceof WebView
                && (AdServer.BASE + "/elvovia/page.html").equals(shadowOf((WebView) v).getLastLoadedUrl())).get(0);
        page.new PrivateAccess().super_setFrame(0, 0, page.getMeasuredWidth(), page.getMeasuredHeight());
        ElvoviaApp.scrollTo(activity, (View) page.getParent());
        return page;
    }

    /** The body of the answer that the page gets for this URL, or null when the WebView loads it itself. */
    static byte[] request(WebView page, String url) throws IOException {
        WebResourceResponse response = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, url);
        if (response == null) {
            return null;
        }
        try (InputStream in = response.getData()) {
            return in.readAllBytes();
        }
    }

    /** The URL of a message of the page to the SDK, relative to the page's origin. */
    static String message(String json) throws UnsupportedEncodingException {
        return "/_/_fivewv_/_" + URLEncoder.encode(json, "UTF-8");
    }

    /** Sends the page's message and gives the answer's body as text. */
    static String send(WebView page, String json) throws IOException {
        return new String(request(page, AdServer.BASE + message(json)), StandardCharsets.UTF_8);
    }

    /** Lets the viewability poll run (each 200 ms). */
    static void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** The source URL that an ad request's answer gives for the resource of this key. */
    static String source(JSONObject ad, String key) throws JSONException {
        JSONArray resources = ad.getJSONArray("rs");
        for (int i = 0; i < resources.length(); i++) {
            if (resources.getJSONObject(i).getString("key").equals(key)) {
                return resources.getJSONObject(i).getJSONObject("s").getString("src");
            }
        }
        throw new AssertionError("no resource " + key + " in " + ad);
    }

    /**
     * What the page's script does, in its order: loads the network's script, asks for the environment and an ad for
     * its slot, gets the ad's video and preview, pings, reports the impression once the poll says it is in view, sends
     * the user's click on the ad, logs, reports an error, and releases the ad when the page goes. The host prints the
     * browser intent that the click starts and where the click report redirects it.
     */
    static void playThrough(MainActivity activity) throws IOException, JSONException {
        WebView page = open(activity);
        request(page, SCRIPT);
        send(page, "{\"_\":1}");
        JSONObject ad = new JSONObject(send(page, "{\"_\":3,\"af\":1,\"sl\":\"" + ElvoviaApp.BANNER + "\"}"));
        String iid = ad.getString("iid");
        String movie = AdServer.BASE + source(ad, ad.getJSONObject("ad").getString("m"));
        request(page, movie);
        request(page, AdServer.BASE + source(ad, ad.getJSONObject("ad").getString("pi")));
        send(page, "{\"_\":6}");
        poll();
        System.out.println("[host] the page's script sees: " + shadowOf(page).getLastLoadedUrl());
        send(page, "{\"_\":4,\"t\":1,\"sl\":\"" + ElvoviaApp.BANNER + "\",\"af\":1,\"iid\":\"" + iid
                + "\",\"v\":1,\"its\":" + System.currentTimeMillis() + ",\"pt\":0}");
        System.out.println("[host] the user clicks the ad in the page");
        send(page, "{\"_\":4,\"t\":3,\"sl\":\"" + ElvoviaApp.BANNER + "\",\"af\":1,\"iid\":\"" + iid
                + "\",\"v\":1,\"its\":" + System.currentTimeMillis() + ",\"pt\":0}");
        Intent browser = ObvanexPage.awaitStartedActivity();
        System.out.println("[host] the click started " + browser.toUri(0));
        System.out.println("[stand-in] the click report redirects the browser to " + AppHost.redirect(browser.getData()));
        send(page, "{\"_\":2,\"m\":\"impression sent\"}");
        send(page, "{\"_\":5,\"m\":\"video element failed\"}");
        send(page, "{\"_\":8,\"iid\":\"" + iid + "\"}");
        request(page, movie);
    }
}
