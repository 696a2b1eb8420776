package com.veltanex.Model;

import com.veltanex.exception.ResponseParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A parsed load_ad reply: {"message": text, "ids": [the zone's ad ids, in order], "ads": [Ad, ...]}.
 * "ads" may leave out ads that the request said the zone holds. A reply without "ids" (such as an
 * error reply, {"message": "..."}) has no ad map, which leaves the zone's ads as they are.
 */
public class AdResponse {

    private final String message;
    private ArrayList<String> adIds;
    private HashMap<String, Ad> adMap;

    public AdResponse(String body) throws ResponseParseException, JSONException {
        JSONObject object = new JSONObject(body);
        message = object.optString("message", "");
        JSONArray ids = object.optJSONArray("ids");
        if (ids == null) return;

        adIds = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            adIds.add(ids.getString(i));
        }
        adMap = new HashMap<>();
        JSONArray ads = object.optJSONArray("ads");
        for (int i = 0; ads != null && i < ads.length(); i++) {
            Ad ad = new Ad(ads.getJSONObject(i));
            adMap.put(ad.getId(), ad);
        }
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<String> getAdIds() {
        return adIds;
    }

    public HashMap<String, Ad> getAdMap() {
        return adMap;
    }
}
