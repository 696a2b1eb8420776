/*
 * Checks that ADG requests carry the device location while location use is on, and drop it once
 * the launcher's on/off button is pressed. The permission and the location are set through
 * Robolectric shadows before launch, so the first request can already include them.
 */
package co.veltevia.escapegirlsroom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import com.socdm.d.adgeneration.ADG;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SocdmEndpoints;

/** The ad requests' use of the device's location, which the launcher's button turns off. */
@RunWith(RobolectricTestRunner.class)
public class AdgLocationTest {

    @Test
    public void locationGoesWithTheRequestsUntilTurnedOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(35.6586);
        location.setLongitude(139.7454);
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).simulateLocation(location);

        MainActivity app = AppHost.launch();
        ADG banner = AdgApp.banner(app, "10101");
        WebView page = AdgApp.awaitPage(banner, null);
        String request = AdgApp.lastRequest("10101");
        // The request is the query string recorded by the server, holding the latitude and
        // longitude set above.
        assertTrue(request, request.contains("&lat=35.6586&lon=139.7454&t=json3"));

        AppHost.press(app, "ADG location on/off");
        AppHost.awaitLog("ADG location off", 1000);
        AdgApp.navigate(page, "adg://noAd");
        // Counting the requests before the refresh lets the assertion prove that a new request
        // reached the server after the toggle, rather than rereading the old one.
        int sent = SocdmEndpoints.requests.size();
        AdgApp.refresh();
        AdgApp.awaitPage(banner, page);
        assertTrue(SocdmEndpoints.requests.size() > sent);
        request = AdgApp.lastRequest("10101");
        assertFalse(request, request.contains("lat=") || request.contains("lon="));
    }
}
