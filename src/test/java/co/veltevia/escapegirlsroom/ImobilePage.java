package co.veltevia.escapegirlsroom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Plays a jp.co.imobile ad page's script (stubs/standin/imobile/page.html) for the start example and the tests:
 * under Robolectric no page script runs, so this does what its NATVU object does. For the page's load, or the
 * NATVU.getAdInfoRefill(n) that the SDK ran last, it fetches the spot's ads from the stand-in in turn and hands
 * them to the page's imobileSdk interface, as the script does.
 */
final class ImobilePage {
    private static final Pattern REFILL = Pattern.compile("javascript:NATVU\\.getAdInfoRefill\\('(\\d+)'\\);");

    final WebView page;
    private final Uri pageUrl;
    private int offset;

    private ImobilePage(WebView page) {
        this.page = page;
        pageUrl = Uri.parse(shadowOf(page).getLastLoadedUrl());
    }

    /** The ad page that the SDK opened in the activity for the spot. */
    static ImobilePage of(Activity activity, String spotId) {
        WebView page = find((ViewGroup) activity.findViewById(android.R.id.content), spotId);
        if (page == null) {
            throw new AssertionError("no ad page for " + spotId);
        }
        return new ImobilePage(page);
    }

    private static WebView find(ViewGroup group, String spotId) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebView && child.getClass().getName().startsWith("jp.co.imobile.")
                    && shadowOf((WebView) child).getLastLoadedUrl().contains("/page?spot_id=" + Uri.encode(spotId) + "&")) {
                return (WebView) child;
            }
            WebView found = child instanceof ViewGroup ? find((ViewGroup) child, spotId) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Answers the page's load or the SDK's last refill call: the ads it asks for go to the SDK. */
    void deliver() throws Exception {
        String last = shadowOf(page).getLastLoadedUrl();
        Matcher refill = REFILL.matcher(last);
        String count = refill.matches() ? refill.group(1) : Uri.parse(last).getQueryParameter("count");
        String ads;
        try (InputStream in = new URL(pageUrl.buildUpon().path(pageUrl.getPath().replace("/page", "/ads"))
                .clearQuery().appendQueryParameter("spot_id", pageUrl.getQueryParameter("spot_id"))
                .appendQueryParameter("count", count).appendQueryParameter("offset", String.valueOf(offset))
                .build().toString()).openStream()) {
            ads = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        offset += new JSONArray(ads).length();
        hand(ads);
    }

    /** Hands the page's ads (a JSON array) to the SDK through the page's imobileSdk interface. */
    void hand(String ads) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("imobileSdk");
        Method onAdInfo = bridge.getClass().getMethod("onAdInfo", String.class);
        onAdInfo.setAccessible(true);
        onAdInfo.invoke(bridge, ads);
    }

    /**
     * For the start example: plays each native spot's page, taps the first spot's last ad, plays each in-feed spot's
     * page, scrolls spot-feed's list down to its third ad row, plays the page's refill and taps that row.
     */
    static void playThrough(MainActivity app) throws Exception {
        for (String spotId : app.getResources().getStringArray(R.array.imobile_native_spot_ids)) {
            of(app, spotId).deliver();
        }
        AppHost.awaitLog("imobile image Clockwork Vault 96x64", 5000);
        ViewGroup inlineAds = app.findViewById(R.id.inline_ads);
        for (int i = 0; i < inlineAds.getChildCount(); i++) {
            if (inlineAds.getChildAt(i) instanceof TextView
                    && ((TextView) inlineAds.getChildAt(i)).getText().toString().startsWith("Clockwork Vault")) {
                inlineAds.getChildAt(i).performClick();
            }
        }
        Log.i("RobolectricHost", "the ad's click opened " + ObvanexPage.awaitStartedActivity().getDataString());
        AppHost.awaitLog("imobile feed spot-feed-plain: 12 rows, ads at", 5000);
        ImobilePage feed = of(app, "spot-feed");
        feed.deliver();
        of(app, "spot-feed-plain").deliver();
        ListView list = inlineAds.findViewWithTag("spot-feed");
        AppHost.runFor(() -> false, 500);
        list.setSelection(11);
        AppHost.runUntil(() -> REFILL.matcher(shadowOf(feed.page).getLastLoadedUrl()).matches(), 5000);
        feed.deliver();
        AppHost.runFor(() -> false, 500);
        Log.i("RobolectricHost", "the user taps the ad row at 11");
        list.getChildAt(11 - list.getFirstVisiblePosition()).performClick();
        Log.i("RobolectricHost", "the ad's click opened " + ObvanexPage.awaitStartedActivity().getDataString());
    }
}
