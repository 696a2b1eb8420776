/*
 * Robolectric tests of the launcher's jp.co.imobile native ads and in-feed list adapter. Each test
 * launches MainActivity afresh. An ImobilePage then delivers or hands the ad page's answer for one
 * spot. The test waits on the app log and checks views, the adapter's rows and view types, the
 * SDK's own log lines and the clicks that ImobileEndpoints records. The rows helper renders
 * adapter rows without a layout pass, so feed contents are read straight from the adapter.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.imobile.sdkads.android.ImobileSdkAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.ImobileEndpoints;

/** jp.co.imobile native ads and in-feed lists, started by the launcher against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class ImobileTest {
    /**
     * A fresh activity for each test, set by launch(). The tests find their ad views in its
     * inline_ads container.
     */
    private MainActivity app;

    @Before
    public void launch() throws Exception {
        // Cleared first because the list is static and outlives each test, and the click
        // assertions below compare it exactly.
        ImobileEndpoints.clicks.clear();
        app = AppHost.launch();
    }

    /** The texts of the rows that the list shows for the adapter's rows 0 to n - 1 (an ad row: its title). */
    private List<String> rows(ListView list, int n) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < n; i++) {
            // A null convertView hands the adapter no view to recycle, so each call binds a new
            // row from the adapter's current data.
            View row = adapter.getView(i, null, list);
            // App rows come back as a bare TextView, and ad rows as layouts whose title sits in
            // imobile_title. An ad row with no ad bound reads as an empty string, which the tests
            // below rely on.
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.imobile_title);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    @Test
    public void nativeAdDataArrivesWithImagesAndATapSendsTheClick() throws Exception {
        // Plays the page's answer for spot-native. The log lines awaited next are the app's
        // reaction to the ads it holds.
        ImobilePage.of(app, "spot-native").deliver();
        AppHost.awaitLog("imobile spot-native: 3 ads", 5000);
        assertTrue(AppHost.appLog().contains("imobile ad Lighthouse Escape | Solve the keeper's riddles | Harbor Apps"));
        // Awaited separately because the ad lines above don't mean the image is in place, and the
        // drawable check below needs it.
        AppHost.awaitLog("imobile image Clockwork Vault 96x64", 5000);

        ViewGroup inlineAds = app.findViewById(R.id.inline_ads);
        TextView ad = null;
        // Keeps the last child whose text starts with the title. If none matches, ad stays null
        // and the test errors on the next line.
        for (int i = 0; i < inlineAds.getChildCount(); i++) {
            View child = inlineAds.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().startsWith("Clockwork Vault")) {
                ad = (TextView) child;
            }
        }
        // Index 0 of getCompoundDrawables is the left drawable, where the ad's image must have
        // been set.
        assertNotNull(ad.getCompoundDrawables()[0]);
        ad.performClick();
        AppHost.awaitLog("imobile spot-native onAdCliclkCompleted", 5000);
        // The click is recorded as the spot followed by the ad's id.
        assertEquals("[spot-native n-103]", ImobileEndpoints.clicks.toString());
        // Robolectric records the started Intent instead of opening anything. The ad's store page
        // must come as ACTION_VIEW.
        Intent page = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.clockvault", page.getDataString());
    }

    @Test
    public void inFeedListShowsAdsAtTheSpotsRowsRefillsAndRunsTheirClicks() throws Exception {
        // Twelve app rows plus three ad positions give the 15 rows.
        AppHost.awaitLog("imobile feed spot-feed: 15 rows, ads at 2 5 11", 5000);
        ImobilePage page = ImobilePage.of(app, "spot-feed");
        page.deliver();
        ListView list = app.findViewById(R.id.inline_ads).findViewWithTag("spot-feed");
        // Row 2 stays empty until the delivered ads are bound, so the check polls until the first
        // ad row shows its title.
        AppHost.runUntil(() -> rows(list, 6).get(2).equals("Puzzle Train"), 5000);
        // Positions 2 and 5 take the page's two ads in order. This pushes Room 3 to row 3 and Room
        // 5 past row 5.
        assertEquals(List.of("Room 1", "Room 2", "Puzzle Train", "Room 3", "Room 4", "Museum Night"), rows(list, 6));

        // The stand-in's spot holds two ads: the third ad row asks the page for one more.
        assertEquals("", rows(list, 12).get(11));
        // Rendering row 11 with no ad in stock made the SDK load a refill call into the ad page's
        // WebView.
        assertEquals("javascript:NATVU.getAdInfoRefill('1');", shadowOf(page.page).getLastLoadedUrl());
        // The SDK's own log records the shortfall: 3 ads needed, 2 in stock, the first request,
        // for position 11.
        assertTrue(ShadowLog.getLogsForTag("imobileSdk").stream()
                .anyMatch(item -> "AdRequestCount:1 NeedAdCount:3 AdStockCount:2 position:11".equals(item.msg)));
        // Answering the refill with the same two ads fills row 11 with the first of them, Puzzle
        // Train.
        page.deliver();
        AppHost.runUntil(() -> rows(list, 12).get(11).equals("Puzzle Train"), 5000);
        // Ads stand at rows 2, 5 and 11, with Room 1 to Room 12 in order around them.
        assertEquals(List.of("Room 1", "Room 2", "Puzzle Train", "Room 3", "Room 4", "Museum Night", "Room 5", "Room 6",
                "Room 7", "Room 8", "Room 9", "Puzzle Train", "Room 10", "Room 11", "Room 12"), rows(list, 15));

        // Row 5 is the Museum Night ad. A newly rendered row must still carry the SDK's click
        // handling.
        list.getAdapter().getView(5, null, list).performClick();
        // The click report arrives after the click itself, so the list is polled before the exact
        // comparison.
        AppHost.runUntil(() -> !ImobileEndpoints.clicks.isEmpty(), 5000);
        assertEquals("[spot-feed f-302]", ImobileEndpoints.clicks.toString());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.museumnight",
                ObvanexPage.awaitStartedActivity().getDataString());
    }

    @Test
    public void anInFeedSpotWhosePageDeliversNoAdKeepsItsAdRowsEmpty() throws Exception {
        // Same feed setup as the test above: 15 rows with ads at 2, 5 and 11.
        AppHost.awaitLog("imobile feed spot-feed: 15 rows, ads at 2 5 11", 5000);
        ImobilePage page = ImobilePage.of(app, "spot-feed");
        // The page answers with an empty JSON array in place of an ad list.
        page.hand("[]");
        ListView list = app.findViewById(R.id.inline_ads).findViewWithTag("spot-feed");
        List<String> rows = rows(list, 15);
        // With no ads, the ad rows keep their places but stay empty, so the app rows keep their
        // shifted positions.
        assertEquals(List.of("Room 1", "Room 2", "", "Room 3"), rows.subList(0, 4));
        assertEquals("", rows.get(11));
        // The WebView's last load is still a page URL, not the refill call seen in the feed test,
        // even after row 11 was rendered.
        assertTrue(shadowOf(page.page).getLastLoadedUrl().contains("/page?"));
    }

    /** The app's rows keep their own view types, shifted past the ads' type 0, whatever ads stand above them. */
    @Test
    public void inFeedRowsKeepTheAppAdaptersViewTypes() {
        // An app adapter with 12 rows whose two view types alternate by position.
        BaseAdapter twoTypes = new BaseAdapter() {
            @Override
            public int getCount() {
                return 12;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                // Fails if the wrapper ever maps a feed position to an app position past the 12
                // rows.
                assertTrue("position " + position, position < getCount());
                return position % 2;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return new TextView(parent.getContext());
            }
        };
        // Wraps the app adapter directly, without a ListView, and gives it the layout for ad rows.
        ListAdapter feed = ImobileSdkAd.getNativeInfeedAdapter(app, "spot-feed", twoTypes, R.layout.imobile_ad_row);
        // The count becomes 15 only once the spot's three ad positions are known.
        AppHost.runUntil(() -> feed.getCount() == 15, 5000);
        int[] types = new int[15];
        for (int i = 0; i < types.length; i++) {
            types[i] = feed.getItemViewType(i);
        }
        // Ad rows report 0 and app row p reports p % 2 + 1. For example, feed row 3 is app row 2
        // and gives 1, and feed row 12 is app row 9 and gives 2.
        assertEquals("[1, 2, 0, 1, 2, 0, 1, 2, 1, 2, 1, 0, 2, 1, 2]", Arrays.toString(types));
    }

    @Test
    public void anAdWithoutOneOfItsKeysIsRejectedAndTheOthersArrive() throws Exception {
        // This spot's answer includes an ad lacking one key. Only the two complete ads reach the
        // app.
        ImobilePage.of(app, "spot-native-mixed").deliver();
        AppHost.awaitLog("imobile spot-native-mixed: 2 ads", 5000);
        List<String> log = AppHost.appLog();
        assertTrue(log.contains("imobile ad Garden Maze | Walk out before dusk | Green Play"));
        assertTrue(log.contains("imobile ad Submarine Hatch | Open it before the air runs out | Deep Games"));
        // The SDK logs the rejection under its own tag, naming the spot and the missing sponsored
        // key.
        assertTrue(ShadowLog.getLogsForTag("imobileSdk").stream()
                .anyMatch(item -> item.msg.contains("spot-native-mixed") && item.msg.contains("sponsored")));
    }

    @Test
    public void aSpotWithoutInsertPositionsOrIntervalShowsOnlyTheAppsRows() throws Exception {
        // For this spot no positions follow "ads at" in the log line.
        AppHost.awaitLog("imobile feed spot-feed-plain: 12 rows, ads at", 5000);
        ListView list = app.findViewById(R.id.inline_ads).findViewWithTag("spot-feed-plain");
        List<String> rooms = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            rooms.add("Room " + i);
        }
        // Reading every row the adapter reports checks both that the count is 12 and that no ad
        // row is mixed in.
        assertEquals(rooms, rows(list, list.getAdapter().getCount()));
    }
}
