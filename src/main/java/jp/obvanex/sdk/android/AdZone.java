package jp.obvanex.sdk.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A zone (an ad slot of the media) and the ad selected for it: the first in stock. It can show once the
 * creative is cached.
 */
final class AdZone {
    final String zoneEid;
    /** The selected ad's creative; null when the zone has no stock. */
    final AdController creative;
    final AdConfig config;
    volatile boolean ready;

    AdZone(JSONObject zone) throws JSONException {
        zoneEid = zone.getString("zoneEid");
        JSONArray ads = zone.getJSONArray("ads");
        JSONObject ad = ads.length() > 0 ? ads.getJSONObject(0) : null;
        creative = ad == null ? null : new AdController(ad);
        config = ad == null ? null : new AdConfig(ad);
    }
}
