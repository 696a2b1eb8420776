package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** com.elvovia.ad's two inline video banners, as the launcher shows them. */
@RunWith(RobolectricTestRunner.class)
public class ElvoviaBannerTest {

    @Before
    public void newProcess() throws Exception {
        ElvoviaApp.newProcess();
    }

    @Test
    public void theBannerPlaysInItsFramePausesWhenItLeavesAndPlaysThrough() throws Exception {
        MainActivity activity = AppHost.launch();
        ElvoviaApp.showBanners(activity);
        ElvoviaApp.play(1_000);
        View banner = ElvoviaApp.banner(activity, 0);
        assertTrue(AppHost.appLog().contains("Five onFiveAdLoad elvovia-banner state=LOADED advertiser=Elvovia Sample Advertiser sound=false"));
        AppHost.awaitLog("Five onFiveAdStart elvovia-banner state=SHOWING", 5_000);
        // The video fills the banner's 16:9 frame.
        Rect frame = new Rect();
        Rect video = new Rect();
        banner.getGlobalVisibleRect(frame);
        assertTrue(texture(banner).getGlobalVisibleRect(video));
        assertEquals(frame, video);

        ElvoviaApp.scrollTo(activity, ElvoviaApp.banner(activity, 2));
        ElvoviaApp.play(400);
        AppHost.awaitLog("Five onFiveAdPause elvovia-banner", 5_000);
        ElvoviaApp.scrollTo(activity, banner);
        ElvoviaApp.play(400);
        AppHost.awaitLog("Five onFiveAdResume elvovia-banner", 5_000);
        ElvoviaApp.play(ElvoviaApp.DURATION_MS);
        AppHost.awaitLog("Five onFiveAdViewThrough elvovia-banner", 5_000);
    }

    private static TextureView texture(View view) {
        List<TextureView> found = new ArrayList<>();
        find(view, found);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static void find(View view, List<TextureView> found) {
        if (view instanceof TextureView) {
            found.add((TextureView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), found);
        }
    }
}
