/*
 * Tests of the Five SDK's start under Robolectric: each test begins from a new process, launches
 * the app and then waits on what the server endpoints have recorded and what the app has logged.
 * One test checks the first ad request's parameters and the files stored afterwards, and another
 * checks that a second process lists the ads it read back. Two tests remove the app id from
 * ElvoviaEndpoints.APPS, a static set, so it must be restored afterwards. The other two tests
 * check the errors raised for a slot with no ad and for an unknown app id.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AdServer;
import standin.ElvoviaEndpoints;

/** com.elvovia.ad's start, its ad cache and its failures, as the launcher sets the SDK going. */
@RunWith(RobolectricTestRunner.class)
public class ElvoviaTest {
    private static final String MEDIA = AdServer.BASE + "/elvovia/media/";

    @Before
    public void newProcess() throws Exception {
        ElvoviaApp.newProcess();
    }

    @Test
    public void initialisesThenRequestsDownloadsAndStoresTheAds() throws Exception {
        // The size taken before launch makes get(requests) below read the first request of this
        // launch, whatever the list already held.
        int requests = ElvoviaEndpoints.adRequests().size();
        AppHost.launch();
        // Ad 2 is waited on only for its movie and preview, while ad 1 also needs its postview and
        // the three resource images.
        AppHost.runUntil(() -> ElvoviaApp.stored("elvovia-ad-1.response.json") && ElvoviaApp.stored("elvovia-ad-2.response.json")
                && ElvoviaApp.stored(ElvoviaApp.mediaFile("elvovia-ad-1", MEDIA + "movie.mp4"))
                && ElvoviaApp.stored(ElvoviaApp.mediaFile("elvovia-ad-1", MEDIA + "preview.png"))
                && ElvoviaApp.stored(ElvoviaApp.mediaFile("elvovia-ad-1", MEDIA + "postview.png"))
                && ElvoviaApp.stored("resource.pop-bg1.png") && ElvoviaApp.stored("resource.pop-nbt-1.png")
                && ElvoviaApp.stored("resource.pop-cbt1.png")
                && ElvoviaApp.stored(ElvoviaApp.mediaFile("elvovia-ad-2", MEDIA + "movie.mp4"))
                && ElvoviaApp.stored(ElvoviaApp.mediaFile("elvovia-ad-2", MEDIA + "preview.png")), 10_000);

        Map<String, String> request = ElvoviaEndpoints.adRequests().get(requests);
        assertEquals("egr-elvovia", request.get("i"));
        assertEquals("1,2,3,4,5", request.get("af"));
        // On this first launch the cc list is empty, whereas the second-start test finds the
        // read-back ads in it.
        assertEquals("", request.get("cc"));
        assertTrue(ElvoviaApp.stored("media_config.json"));
    }

    @Test
    public void aSecondStartReadsTheStoredAdsBack() throws Exception {
        AppHost.launch();
        AppHost.runUntil(ElvoviaApp::adsStored, 10_000);
        // The files from the first launch stay stored across this call, so the next launch reads
        // them back instead of starting empty.
        ElvoviaApp.newProcess();
        int requests = ElvoviaEndpoints.adRequests().size();
        MainActivity activity = AppHost.launch();
        AppHost.runUntil(() -> ElvoviaEndpoints.adRequests().size() > requests, 10_000);

        // The new process asks for ads beside the ones it has read back.
        List<String> cached = Arrays.asList(ElvoviaEndpoints.adRequests().get(requests).get("cc").split(","));
        // containsAll ignores the order of the entries and any extra ones in the list.
        assertTrue(cached.containsAll(Arrays.asList("101-2-301", "102-1-302")));
        ElvoviaApp.showBanners(activity);
    }

    @Test
    public void aSlotThatNoAdServesEndsInAnErrorThatIsReported() throws Exception {
        MainActivity activity = AppHost.launch();
        ElvoviaApp.showBanners(activity);
        // The log is checked with no wait, so the error must already be logged when showBanners
        // returns; the server's error report comes later and is waited for.
        assertTrue(AppHost.appLog().contains("Five onFiveAdError elvovia-unfilled NO_CACHED_AD"));
        AppHost.runUntil(() -> ElvoviaEndpoints.errors().contains("c=2 sl=elvovia-unfilled null"), 5_000);
    }

    @Test
    public void anErrorOfTheAdServerWhileABannerPlaysIsReportedOnceAndTheBannerPlaysOn() throws Exception {
        MainActivity activity = AppHost.launch();
        ElvoviaApp.showBanners(activity);
        // The id is removed only after the banners play, so the failure hits a running banner;
        // finally puts it back for later tests.
        ElvoviaEndpoints.APPS.remove("egr-elvovia");
        try {
            int mark = AppHost.appLog().size();
            String error = "Five onFiveAdError elvovia-banner BAD_APP_ID";
            // Each pass plays 200 ms and then checks only the log lines after the mark.
            AppHost.runUntil(() -> {
                ElvoviaApp.play(200);
                return ElvoviaApp.since(AppHost.appLog(), mark).contains(error);
            }, 10_000);
            // Two more seconds give a repeated error or a pause the chance to show before the
            // counts are checked.
            ElvoviaApp.play(2_000);
            List<String> log = ElvoviaApp.since(AppHost.appLog(), mark);
            assertEquals(1, Collections.frequency(log, error));
            assertFalse(log.contains("Five onFiveAdPause elvovia-banner"));
        } finally {
            ElvoviaEndpoints.APPS.add("egr-elvovia");
        }
    }

    @Test
    public void anAppIdThatTheServerDoesNotKnowEndsInBadAppId() throws Exception {
        ElvoviaEndpoints.APPS.remove("egr-elvovia");
        try {
            int errors = ElvoviaEndpoints.errors().size();
            MainActivity activity = AppHost.launch();
            // Each press gets 300 for its callback, and pressing repeats until BAD_APP_ID is
            // logged.
            AppHost.runUntil(() -> {
                AppHost.press(activity, "Five banners");
                return AppHost.runFor(() -> AppHost.appLog().contains("Five onFiveAdError elvovia-banner BAD_APP_ID"), 300);
            }, 10_000);
            AppHost.runUntil(() -> ElvoviaApp.since(ElvoviaEndpoints.errors(), errors)
                    .contains("c=4 sl=elvovia-banner null"), 5_000);
        } finally {
            ElvoviaEndpoints.APPS.add("egr-elvovia");
        }
    }
}
