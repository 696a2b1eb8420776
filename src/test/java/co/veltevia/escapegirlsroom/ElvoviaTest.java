package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        int requests = ElvoviaEndpoints.adRequests().size();
        AppHost.launch();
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
        assertEquals("1,2", request.get("af"));
        assertEquals("", request.get("cc"));
        assertTrue(ElvoviaApp.stored("media_config.json"));
    }
}
