/*
 * Drives the example's CustomEventHost inside a launched app to request com.jalreza's
 * interstitial, banner and native custom events. It then checks the banner view, the mapped native
 * ad and the interstitial's callbacks through the host's shared static log. A server parameter
 * with only the media id must fail all three requests.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalreza.webview.AdstirMraidView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** com.jalreza's custom events, loaded in the running app by the host's calls of the example's CustomEventHost. */
@RunWith(RobolectricTestRunner.class)
public class JalrezaCustomEventTest {

    @Test
    public void hostLoadsEachCustomEventAndShowsTheInterstitial() throws Exception {
        MainActivity app = AppHost.launch();
        CustomEventHost host = new CustomEventHost();
        host.request(app, CustomEventHost.INTERSTITIAL, CustomEventHost.BANNER, CustomEventHost.NATIVE);
        // Waits for both the interstitial's load and the native ad's mapping, since the assertions
        // below need each of them.
        AppHost.runUntil(() -> CustomEventHost.log().contains("interstitial onAdLoaded") && host.mapped != null, 30_000);
        assertTrue(host.bannerView instanceof AdstirMraidView);
        assertEquals("Puzzle Quest", host.mapped.getHeadline());
        assertEquals("Install", host.mapped.getCallToAction());
        // The icon's intrinsic width is read from the drawable the SDK decoded.
        assertEquals(57, host.mapped.getIcon().getDrawable().getIntrinsicWidth());
        assertEquals(JalrezaInlinePage.BASE + "media/image.png", host.mapped.getImages().get(0).getUri().toString());

        host.interstitial.showInterstitial();
        AppHost.runUntil(() -> CustomEventHost.log().contains("interstitial onAdClosed"), 10_000);
        assertTrue(CustomEventHost.log().indexOf("interstitial onAdOpened") < CustomEventHost.log().indexOf("interstitial onAdClosed"));
    }

    @Test
    public void serverParameterWithoutSpotFailsEachRequest() throws Exception {
        MainActivity app = AppHost.launch();
        // Passes only the media id, with no spot, as the server parameter for all three formats.
        new CustomEventHost().request(app, "MEDIA-escapegirls", "MEDIA-escapegirls", "MEDIA-escapegirls");
        // A condition that is never true makes runFor just run the looper for 200 ms, so the
        // failure callbacks have time to arrive.
        AppHost.runFor(() -> false, 200);
        List<String> failed = Arrays.asList("interstitial onAdFailedToLoad 1", "banner onAdFailedToLoad 1",
                "native onAdFailedToLoad 1");
        // The exact list also proves that no load or other callback was logged.
        assertEquals(failed, CustomEventHost.log());
    }
}
