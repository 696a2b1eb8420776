/* Stand-in for the Google Mobile Ads SDK (not to be had here), the host that loads com.jalreza as a custom event: only what com.jalreza calls. */
package com.google.android.gms.ads.mediation;

import android.location.Location;

public interface MediationAdRequest {
    Location getLocation();
}
