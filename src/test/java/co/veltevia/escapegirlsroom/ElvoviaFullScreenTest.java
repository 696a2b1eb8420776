/*
 * Robolectric tests of the full-screen surfaces: the interstitial dialog, the full-screen player
 * opened by tapping an inline player, its end page, and custom layouts. Each test starts from
 * ElvoviaScreens.newProcess and then launches the app. It either loads the interstitial or calls
 * showPlayers, and it moves time forward with ElvoviaScreens.play on a root view. Views are found
 * by walking the tree with ElvoviaScreens.find and a predicate on the view type, its simple class
 * name or its shown text. Results are read from the app log and from eventTypes, which counts
 * events after a mark taken earlier in the test. Private helpers send synthetic taps, compute
 * bounds relative to an ancestor and find shown text views.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.view.TextureView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.RuntimeEnvironment;

import standin.AdServer;
import standin.ElvoviaEndpoints;

/** com.elvovia.ad's interstitial and full-screen player, as the launcher shows them. */
@RunWith(RobolectricTestRunner.class)
public class ElvoviaFullScreenTest {

    @Before
    public void newProcess() throws Exception {
        ElvoviaScreens.newProcess();
    }

    @Test
    public void theInterstitialPlaysItsLandscapeMovieInAPortraitFrameAndItsCloseButtonRestoresTheOrientation() throws Exception {
        MainActivity activity = AppHost.launch();
        // Pressing show before any load returns false. After loadInterstitial it returns true and
        // locks the activity to portrait.
        AppHost.press(activity, "Five show elvovia-interstitial");
        assertTrue(AppHost.appLog().contains("Five show elvovia-interstitial: false"));
        // The mark is taken before the load, so the LOAD event counts toward the final check.
        int events = ElvoviaEndpoints.events().size();
        ElvoviaScreens.loadInterstitial(activity);
        assertTrue(AppHost.appLog().contains("Five onFiveAdLoad elvovia-interstitial state=LOADED sound=false"));
        AppHost.press(activity, "Five show elvovia-interstitial");
        assertTrue(AppHost.appLog().contains("Five show elvovia-interstitial: true"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        Dialog dialog = ElvoviaScreens.dialog();
        View screen = dialog.getWindow().getDecorView();
        ElvoviaScreens.play(screen, 1_000);
        AppHost.awaitLog("Five onFiveAdStart elvovia-interstitial state=SHOWING", 5_000);
        // The 16:9 movie sits in the upper part of the portrait frame, the popup's button below it.
        View video = ElvoviaScreens.find(screen, v -> v instanceof TextureView).get(0);
        // The frame is the TextureView's third ancestor, and the frame checks below depend on that
        // nesting.
        View frame = (View) video.getParent().getParent().getParent();
        Rect frameRect = new Rect();
        Rect videoRect = new Rect();
        frame.getGlobalVisibleRect(frameRect);
        video.getGlobalVisibleRect(videoRect);
        assertTrue(frameRect.height() > frameRect.width());
        assertTrue(frameRect.contains(videoRect));
        // Compares the ratio in hundredths, with a tolerance of 1. 16*100/9 is 177, and a 320x180
        // video gives 32000/180 = 177, so any result from 176 to 178 passes.
        assertEquals(16 * 100 / 9, videoRect.width() * 100 / videoRect.height(), 1);
        Rect buttonRect = new Rect();
        ElvoviaScreens.find(frame, v -> v instanceof TextView && "Learn more".contentEquals(((TextView) v).getText()))
                .get(0).getGlobalVisibleRect(buttonRect);
        assertTrue(frameRect.contains(buttonRect) && buttonRect.top > videoRect.bottom);

        ElvoviaScreens.play(screen, ElvoviaApp.DURATION_MS);
        AppHost.awaitLog("Five onFiveAdViewThrough elvovia-interstitial", 5_000);
        // Only log lines after this mark are searched, so the close button must not also log a
        // click.
        int mark = AppHost.appLog().size();
        ElvoviaScreens.closeButton(frame).performClick();
        AppHost.awaitLog("Five onFiveAdClose elvovia-interstitial", 5_000);
        assertFalse(AppHost.appLog().subList(mark, AppHost.appLog().size()).contains("Five onFiveAdClick elvovia-interstitial"));
        assertFalse(dialog.isShowing());
        // Closing gives the orientation back to the activity, with nothing requested.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // LOAD, IMPRESSION, VIEW_THROUGH and CLOSE reach the event server.
        AppHost.runUntil(() -> ElvoviaScreens.eventTypes(events, ElvoviaScreens.INTERSTITIAL)
                .containsAll(Arrays.asList("7", "1", "2", "8")), 10_000);
    }

    @Test
    public void anInterstitialForASlotWithNoAdFailsToLoadAndDoesNotShow() throws Exception {
        MainActivity activity = AppHost.launch();
        // Waits for ElvoviaScreens.awaitAds before pressing load. The unfilled slot then reports
        // NO_CACHED_AD, show returns false, and the orientation stays unchanged.
        ElvoviaScreens.awaitAds();
        AppHost.press(activity, "Five load elvovia-interstitial-unfilled");
        AppHost.awaitLog("Five onFiveAdError elvovia-interstitial-unfilled NO_CACHED_AD", 5_000);
        AppHost.press(activity, "Five show elvovia-interstitial-unfilled");
        assertTrue(AppHost.appLog().contains("Five show elvovia-interstitial-unfilled: false"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void aTapOnTheBannerPlaysItInFullScreenWithASeekBarThenItsEndCardAndCloseReturnsToTheBanner() throws Exception {
        MainActivity activity = AppHost.launch();
        ElvoviaScreens.showPlayers(activity);
        View inline = activity.findViewById(R.id.inline_ads);
        View banner = ElvoviaScreens.inline(activity, "elvovia-fullscreen");
        ElvoviaApp.scrollTo(activity, banner);
        ElvoviaScreens.play(inline, 500);
        AppHost.awaitLog("Five onFiveAdStart elvovia-fullscreen state=SHOWING", 5_000);
        // The mark follows the inline start, so only events from entering full screen onward are
        // checked.
        int events = ElvoviaEndpoints.events().size();
        // Tapping the inline video's TextureView opens the full-screen dialog. It is looked up
        // after 300 ms of play.
        ElvoviaScreens.find(banner, v -> v instanceof TextureView).get(0).performClick();
        ElvoviaScreens.play(inline, 300);
        Dialog dialog = ElvoviaScreens.dialog();
        assertTrue(dialog.isShowing());
        View screen = dialog.getWindow().getDecorView();
        ElvoviaScreens.play(screen, 1_000);
        // The mid page: the video across the screen, its seek bar, close and redirect buttons.
        View page = ElvoviaScreens.find(screen, v -> v.getClass().getSimpleName().equals("MinimalVideoAdLayout")).get(0);
        View video = ElvoviaScreens.find(page, v -> v instanceof TextureView).get(0);
        assertEquals(screen.getWidth(), video.getWidth());
        SeekBar seekBar = (SeekBar) ElvoviaScreens.find(page, v -> v instanceof SeekBar).get(0);
        assertEquals(2, texts(page, "Close", "Learn more").size());
        // The user drags the seek bar to 60 %, 9 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        // The listener is driven by hand, the way a drag calls it: start tracking, then a progress
        // of 6/10 of max with fromUser set to true, then stop tracking. The resulting SEEK event
        // is checked at the end for st=9000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, seekBar.getMax() * 6 / 10, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // 9 s is 60 % of a 15 s video, so from 9 s, 6500 ms of play reaches its end.
        ElvoviaScreens.play(screen, 6_500);
        AppHost.awaitLog("Five onFiveAdViewThrough elvovia-fullscreen", 5_000);

        // The end page: the ad's image with its call to action.
        ElvoviaScreens.play(screen, 300);
        View end = ElvoviaScreens.find(screen, v -> v.getClass().getSimpleName().equals("ImageAdLayout")).get(0);
        // Exactly one image may have a loaded drawable and span the full screen width.
        assertEquals(1, ElvoviaScreens.find(end, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && ((ImageView) v).getDrawable().getIntrinsicWidth() > 0 && v.getWidth() == screen.getWidth()).size());
        List<View> close = texts(end, "Close");
        assertEquals(1, close.size());
        assertEquals(2, texts(end, "Install", "Replay").size());
        close.get(0).performClick();
        ElvoviaScreens.play(inline, 300);
        assertFalse(dialog.isShowing());
        // The banner goes on with its player.
        assertTrue(ElvoviaScreens.find(banner, v -> v.getClass().getSimpleName().equals("AdPlayer")).size() == 1);
        // ENTER_FULL_SCREEN, SEEK to 9 s, EXIT_FULL_SCREEN.
        AppHost.runUntil(() -> ElvoviaScreens.eventTypes(events, "elvovia-fullscreen").containsAll(Arrays.asList("15", "17", "16")), 5_000);
        // The SEEK event must carry the seek position in milliseconds, which is 9000 for 9 s.
        assertTrue(ElvoviaEndpoints.events().subList(events, ElvoviaEndpoints.events().size()).stream()
                .anyMatch(event -> "17".equals(event.get("tp")) && "9000".equals(event.get("st"))));
    }

    @Test
    public void aDoubleTapOnTheEndCardsReplayButtonShowsThePlayerPageOnce() throws Exception {
        MainActivity activity = AppHost.launch();
        ElvoviaScreens.showPlayers(activity);
        View screen = ElvoviaScreens.tapIntoFullScreen(activity, "elvovia-fullscreen").getWindow().getDecorView();
        ElvoviaScreens.play(screen, ElvoviaApp.DURATION_MS + 300);
        AppHost.awaitLog("Five onFiveAdViewThrough elvovia-fullscreen", 5_000);
        ElvoviaScreens.play(screen, 300);
        // Both clicks land before any time passes. The single MinimalVideoAdLayout found
        // afterwards shows that the second tap did not add another player page.
        View replay = texts(screen, "Replay").get(0);
        replay.performClick();
        replay.performClick();
        ElvoviaScreens.play(screen, 500);
        assertEquals(1, ElvoviaScreens.find(screen, v -> v.getClass().getSimpleName().equals("MinimalVideoAdLayout")).size());
    }

    @Test
    public void aCustomLayoutPlacesItsComponentsAndItsClickAreasRunTheirActionsUntilASwipeDismissesIt() throws Exception {
        MainActivity activity = AppHost.launch();
        ElvoviaScreens.showPlayers(activity);
        View inline = activity.findViewById(R.id.inline_ads);
        View banner = ElvoviaScreens.inline(activity, "elvovia-layout");
        Dialog dialog = ElvoviaScreens.tapIntoFullScreen(activity, "elvovia-layout");
        View screen = dialog.getWindow().getDecorView();
        ElvoviaScreens.play(screen, 1_000);
        // The mid page's layout (320x480 units on a 320 px wide screen): the video, a text, an image and an HTML part.
        View layout = ElvoviaScreens.find(screen, v -> v.getClass().getSimpleName().equals("CustomLayoutView")).get(0);
        // The layout's 320 units map onto 320 px, so units equal pixels, and bounds are measured
        // relative to the layout view.
        assertEquals(new Rect(0, 0, 320, 180), bounds(ElvoviaScreens.find(layout, v -> v instanceof TextureView).get(0), layout));
        assertEquals(new Rect(0, 190, 320, 230), bounds(texts(layout, "Escape the room").get(0), layout));
        View image = ElvoviaScreens.find(layout, v -> v instanceof ImageView).get(0);
        assertEquals(new Rect(80, 240, 240, 330), bounds(image, layout));
        assertTrue(((ImageView) image).getDrawable().getIntrinsicWidth() > 0);
        WebView html = (WebView) ElvoviaScreens.find(layout, v -> v instanceof WebView).get(0);
        assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("<p>Free to play, 40 rooms</p>"));

        // The click area at the bottom left redirects; the page stays.
        tap(layout, 80, 445);
        AppHost.awaitLog("Five onFiveAdClick elvovia-layout", 5_000);
        // The redirect goes through the browser, with the landing URL for ad 3 in the to
        // parameter.
        assertEquals(AdServer.BASE + "/elvovia/landing?ad=3", shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getData().getQueryParameter("to"));
        assertTrue(dialog.isShowing());
        ElvoviaScreens.play(screen, ElvoviaApp.DURATION_MS);
        AppHost.awaitLog("Five onFiveAdViewThrough elvovia-layout", 5_000);
        // The end page's layout, whose click area at the bottom left replays the video in the mid page.
        View end = ElvoviaScreens.find(screen, v -> v.getClass().getSimpleName().equals("CustomLayoutView")).get(0);
        assertEquals(1, texts(end, "Thanks for watching").size());
        // The same bottom-left point on the end page runs the replay, which brings back the mid
        // page with its title text.
        tap(end, 80, 445);
        AppHost.awaitLog("Five onFiveAdReplay elvovia-layout", 5_000);
        ElvoviaScreens.play(screen, 500);
        View again = ElvoviaScreens.find(screen, v -> v.getClass().getSimpleName().equals("CustomLayoutView")).get(0);
        assertEquals(1, texts(again, "Escape the room").size());
        // A swipe across half the screen dismisses the full-screen player.
        long time = android.os.SystemClock.uptimeMillis();
        again.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 240, 0));
        again.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 200, 240, 0));
        again.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_MOVE, 300, 240, 0));
        again.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, 300, 240, 0));
        ElvoviaScreens.play(inline, 1_000);
        assertFalse(dialog.isShowing());
        assertEquals(1, ElvoviaScreens.find(banner, v -> v.getClass().getSimpleName().equals("AdPlayer")).size());
    }

    /**
     * Sends DOWN and then UP at the same point 50 ms apart, directly to the view, so x and y are
     * in that view's coordinates.
     */
    private static void tap(View view, float x, float y) {
        long time = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The view's bounds in the coordinates of its ancestor. */
    private static Rect bounds(View view, View ancestor) {
        // Subtracts the ancestor's window position from the view's. For example, a view at (10,
        // 200) under an ancestor at (10, 10) starts at (0, 190), and its width and height are
        // added for the other corner.
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(at);
        ancestor.getLocationInWindow(origin);
        return new Rect(at[0] - origin[0], at[1] - origin[1], at[0] - origin[0] + view.getWidth(),
                at[1] - origin[1] + view.getHeight());
    }

    /**
     * Matches only shown TextViews whose whole text equals one of the given strings.
     */
    private static List<View> texts(View root, String... texts) {
        List<String> wanted = Arrays.asList(texts);
        return ElvoviaScreens.find(root, v -> v instanceof TextView && v.isShown()
                && wanted.contains(((TextView) v).getText().toString()));
    }
}
