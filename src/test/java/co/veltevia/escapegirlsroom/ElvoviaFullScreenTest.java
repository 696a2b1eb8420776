package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        AppHost.press(activity, "Five show elvovia-interstitial");
        assertTrue(AppHost.appLog().contains("Five show elvovia-interstitial: false"));
        ElvoviaScreens.awaitAds();
        int events = ElvoviaEndpoints.events().size();
        AppHost.press(activity, "Five load elvovia-interstitial");
        AppHost.awaitLog("Five onFiveAdLoad elvovia-interstitial state=LOADED sound=false", 5_000);
        AppHost.press(activity, "Five show elvovia-interstitial");
        assertTrue(AppHost.appLog().contains("Five show elvovia-interstitial: true"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        Dialog dialog = ElvoviaScreens.dialog();
        View screen = dialog.getWindow().getDecorView();
        ElvoviaScreens.play(screen, 1_000);
        AppHost.awaitLog("Five onFiveAdStart elvovia-interstitial state=SHOWING", 5_000);
        // The 16:9 movie sits in the upper part of the portrait frame, the popup's button below it.
        View video = ElvoviaScreens.find(screen, v -> v instanceof TextureView).get(0);
        View frame = (View) video.getParent().getParent().getParent();
        Rect frameRect = new Rect();
        Rect videoRect = new Rect();
        frame.getGlobalVisibleRect(frameRect);
        video.getGlobalVisibleRect(videoRect);
        assertTrue(frameRect.height() > frameRect.width());
        assertTrue(frameRect.contains(videoRect));
        assertEquals(16 * 100 / 9, videoRect.width() * 100 / videoRect.height(), 1);
        Rect buttonRect = new Rect();
        ElvoviaScreens.find(frame, v -> v instanceof TextView && "Learn more".contentEquals(((TextView) v).getText()))
                .get(0).getGlobalVisibleRect(buttonRect);
        assertTrue(frameRect.contains(buttonRect) && buttonRect.top > videoRect.bottom);

        ElvoviaScreens.play(screen, ElvoviaApp.DURATION_MS);
        AppHost.awaitLog("Five onFiveAdViewThrough elvovia-interstitial", 5_000);
        // The close button: the top-right corner of the frame.
        List<View> corners = ElvoviaScreens.find(frame, v -> v instanceof ImageView && v.isClickable() && v.getTop() == 0);
        corners.get(corners.size() - 1).performClick();
        AppHost.awaitLog("Five onFiveAdClose elvovia-interstitial", 5_000);
        assertFalse(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // LOAD, IMPRESSION, VIEW_THROUGH and CLOSE reach the event server.
        AppHost.runUntil(() -> ElvoviaScreens.eventTypes(events, ElvoviaScreens.INTERSTITIAL)
                .containsAll(Arrays.asList("7", "1", "2", "8")), 10_000);
    }

    @Test
    public void anInterstitialForASlotWithNoAdFailsToLoadAndDoesNotShow() throws Exception {
        MainActivity activity = AppHost.launch();
        ElvoviaScreens.awaitAds();
        AppHost.press(activity, "Five load elvovia-interstitial-unfilled");
        AppHost.awaitLog("Five onFiveAdError elvovia-interstitial-unfilled NO_CACHED_AD", 5_000);
        AppHost.press(activity, "Five show elvovia-interstitial-unfilled");
        assertTrue(AppHost.appLog().contains("Five show elvovia-interstitial-unfilled: false"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
