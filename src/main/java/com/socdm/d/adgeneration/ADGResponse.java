package com.socdm.d.adgeneration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ad server's reply to an ad request: {"scheduleId", "invalid", "ad" (HTML), "beacon" (HTML), "mediation": [{
 * "className", "adId", "param"}]}, the child adapters to try in order. Missing keys read as empty. A reply that is
 * marked invalid, or holds neither an ad nor an adapter, is invalid.
 */
public class ADGResponse {
    private final String scheduleId;
    private final boolean invalid;
    private final String ad;
    private final String beacon;
    private final JSONArray mediations;

    public ADGResponse(JSONObject json) {
        scheduleId = json.optString("scheduleId");
        ad = json.optString("ad");
        beacon = json.optString("beacon");
        JSONArray list = json.optJSONArray("mediation");
        mediations = list == null ? new JSONArray() : list;
        invalid = json.optBoolean("invalid") || (ad.isEmpty() && mediations.length() == 0);
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public boolean isInvalidResponse() {
        return invalid;
    }

    public String getAd() {
        return ad;
    }

    public String getBeacon() {
        return beacon;
    }

    /** The child adapters that the reply names, in the order to try them. */
    public JSONArray getMediations() {
        return mediations;
    }
}
