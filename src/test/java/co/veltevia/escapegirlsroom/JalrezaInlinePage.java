package co.veltevia.escapegirlsroom;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;

import com.jalreza.icon.IconView;
import com.jalreza.webview.MraidWebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;

import standin.AdServer;

/**
 * Plays the parts that Robolectric can't for the launcher's com.jalreza inline ads, for the tests and the start
 * example: no page script runs, so it plays the WebView (it fetches the MRAID page's mraid.js and finishes the
 * page) and the MRAID page (its adstir:// calls), and the user's taps on the icon ad and the native ad.
 * Needs {@link PageWebView} as the WebView shadow.
 */
final class JalrezaInlinePage {
    static final String BASE = AdServer.BASE + "/jalreza/";
    /** The landing page of the stand-in's ads. */
    static final String LANDING_PAGE = "https://play.google.com/store/apps/details?id=com.example.puzzlequest";

    final MraidWebView page;
    final PageWebView web;

    private JalrezaInlinePage(MraidWebView page) {
        this.page = page;
        this.web = Shadow.extract(page);
    }

    /** The MRAID banner's WebView, once it has loaded its page. */
    static JalrezaInlinePage mraid(ViewGroup parent) {
        List<JalrezaInlinePage> found = new ArrayList<>();
        AppHost.runUntil(() -> {
            MraidWebView page = find(parent, MraidWebView.class);
            if (page != null && shadowOf(page).getLastLoadDataWithBaseURL() != null) {
                found.add(new JalrezaInlinePage(page));
            }
            return !found.isEmpty();
        }, 10_000);
        return found.get(0);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The page's HTML. */
    String html() {
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    /** What the WebView gets when the page asks for mraid.js, which the app's WebView client fetches for it. */
    String mraidJs() throws IOException {
        WebResourceResponse script = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, BASE + "mraid.js");
        return new String(script.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The WebView has loaded the page. */
    void finish() {
        shadowOf(page).getWebViewClient().onPageFinished(page, BASE);
    }

    /** The page's call alert("adstir://{function, parameters}"), as its script makes it. */
    void call(String function, String... parameters) {
        String call = "adstir://" + new JSONObject(Map.of("function", function, "parameters", new JSONArray(Arrays.asList(parameters))));
        shadowOf(page).getWebChromeClient().onJsAlert(page, BASE, call, new JsResult(result -> { }));
    }

    /** The app's answers on window.adstir_mraid_connector so far. */
    List<String> answers() {
        List<String> answers = new ArrayList<>();
        for (String url : web.loaded) {
            if (url.startsWith("javascript:window.adstir_mraid_connector.")) {
                answers.add(url.substring("javascript:window.adstir_mraid_connector.".length()));
            }
        }
        return answers;
    }

    /** How many pages the WebView has loaded. */
    static int pages(WebView view) {
        return (int) ((PageWebView) Shadow.extract(view)).loaded.stream().filter(url -> url.startsWith("page ")).count();
    }

    /** The icon ad's WebView, once it has loaded its ad. */
    static WebView icon(ViewGroup parent) {
        AppHost.awaitLog("jalreza icon onReceived", 15_000);
        List<WebView> found = new ArrayList<>();
        AppHost.runUntil(() -> {
            IconView icon = find(parent, IconView.class);
            WebView view = icon == null ? null : find(icon, WebView.class);
            if (view != null && shadowOf(view).getLastLoadDataWithBaseURL() != null) {
                found.add(view);
            }
            return !found.isEmpty();
        }, 5000);
        return found.get(0);
    }

    /** The user taps the icon ad's link: its WebView asks the app's client to open the link's URL. */
    static boolean tapIcon(WebView icon) {
        String html = shadowOf(icon).getLastLoadDataWithBaseURL().data;
        int href = html.indexOf("href=\"") + "href=\"".length();
        return shadowOf(icon).getWebViewClient().shouldOverrideUrlLoading(icon, html.substring(href, html.indexOf('"', href)));
    }

    /** The native ad's button with this call to action, once the ad is shown. */
    static Button nativeButton(ViewGroup parent, String cta) {
        List<Button> found = new ArrayList<>();
        AppHost.runUntil(() -> {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child instanceof Button && ((Button) child).getText().toString().equals(cta)) {
                    found.add((Button) child);
                }
            }
            return !found.isEmpty();
        }, 10_000);
        return found.get(0);
    }

    /** The page that the app asks Android to open next: a click redirect's target ("r"), or the URL itself. */
    static String opened() {
        Intent started = ObvanexPage.awaitStartedActivity();
        Uri uri = started.getData();
        return uri.getQueryParameter("r") != null ? uri.getQueryParameter("r") : uri.toString();
    }

    /**
     * For the start example: the MRAID page's calls, a tap on the icon ad and on the native ad's button, then the
     * wait for the banner's and the icon ad's reload.
     */
    static void playThrough(MainActivity app) throws IOException {
        ViewGroup inline = app.findViewById(R.id.inline_ads);
        JalrezaInlinePage banner = mraid(inline);
        Log.i("RobolectricHost", "the MRAID page's mraid.js: " + banner.mraidJs().split("\n")[0]);
        banner.finish();
        banner.call("useMraid");
        banner.call("init");
        AppHost.runFor(() -> false, 500);
        banner.call("openBrowser", LANDING_PAGE);
        Log.i("RobolectricHost", "the banner's click opened " + opened());
        Log.i("RobolectricHost", "the MRAID page got " + banner.answers());
        banner.call("closeWebView");
        WebView icon = icon(inline);
        tapIcon(icon);
        Log.i("RobolectricHost", "the icon ad's click opened " + opened());
        nativeButton(inline, "Install").performClick();
        Log.i("RobolectricHost", "the native ad's click opened " + opened());
        AppHost.runUntil(() -> pages(banner.page) >= 2 && pages(icon) >= 2, 45_000);
        Log.i("RobolectricHost", "the MRAID banner and the icon ad have reloaded on their interval");
    }
}
