package com.veltanex.Model;

import com.veltanex.AdManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The load_ad request for one zone, sent as a JSON body: "app_id", "zone_id", "ad_ids" (the ads the
 * zone already holds, whose details the server may leave out) and "user" (the SugarUserAttribute).
 */
public class AdRequest {

    private final String zoneId;
    private final JSONObject params = new JSONObject();

    public AdRequest(String zoneId, List<String> adIds) {
        this.zoneId = zoneId;
        try {
            params.put("app_id", AdManager.getInstance().getAppId());
            params.put("zone_id", zoneId);
            params.put("ad_ids", new JSONArray(adIds));
            params.put("user", AdManager.getInstance().getUserAttribute().getJsonObject());
        } catch (JSONException e) {
            // put only fails for a null name or a non-finite number, and none is given here
        }
    }

    public String getZoneId() {
        return zoneId;
    }

    public JSONObject getParams() {
        return params;
    }
}
