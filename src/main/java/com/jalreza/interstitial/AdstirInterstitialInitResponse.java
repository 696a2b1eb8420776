/*
 * Parses the init response JSON into a list of configs, each naming a class and holding spots with
 * a type and string parameters, and stores the top-level lid and init_interval in static fields
 * shared by the whole process. getInitResponse returns a fresh object, or null if any required key
 * is missing or malformed; getSpotNos then flattens the spot numbers across all configs.
 */
package com.jalreza.interstitial;

import com.jalreza.common.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdstirInterstitialInitResponse {
    /**
     * Static, so each parse overwrites the value for every reader; a parse that fails after "lid"
     * was read still leaves the new lid here.
     */
    private static int lid;
    /**
     * Only updated when the JSON has "init_interval"; otherwise the value from an earlier parse,
     * or 0, remains.
     */
    private static int init_interval;

    public static int getLid() {
        return lid;
    }

    public static void setLid(int lid) {
        AdstirInterstitialInitResponse.lid = lid;
    }

    public static int getInitInterval() {
        return init_interval;
    }

    public static void setInitInterval(int init_interval) {
        AdstirInterstitialInitResponse.init_interval = init_interval;
    }

    /**
     * The init response once its networks are initialised; null until then, and the dist waits for it.
     */
    public static AdstirInterstitialInitResponse initResponses;
    private ArrayList<AdstirInterstitialConfig> configs = new ArrayList<AdstirInterstitialConfig>();

    public ArrayList<AdstirInterstitialConfig> getConfigs() {
        return configs;
    }

    public void addConfig(AdstirInterstitialConfig conf) {
        this.configs.add(conf);
    }

    public ArrayList<Integer> getSpotNos() {
        // Keeps config order then spot order and keeps duplicates; configs with spots 1, 2 and 2
        // give [1, 2, 2].
        ArrayList<Integer> spots = new ArrayList<Integer>();
        for (AdstirInterstitialConfig config : configs) {
            for (AdstirInterstitialSpot spot : config.getSpots()) {
                spots.add(spot.getSpot());
            }
        }
        return spots;
    }

    public static AdstirInterstitialInitResponse getInitResponse(String jsonData) {
        Log.d(jsonData);
        AdstirInterstitialInitResponse initResponse = new AdstirInterstitialInitResponse();
        try {
            JSONObject json = new JSONObject(jsonData);
            // "lid" is required; without it the whole parse fails and null is returned.
            setLid(json.getInt("lid"));
            if (json.has("init_interval")) {
                setInitInterval(json.getInt("init_interval"));
            }
            // "config" is optional: without it the result has no configs and getSpotNos returns an
            // empty list.
            if (json.has("config")) {
                JSONArray configsJSONArray = json.getJSONArray("config");
                for (int i = 0; i < configsJSONArray.length(); i++) {
                    JSONObject configJSONObject = configsJSONArray.getJSONObject(i);
                    AdstirInterstitialConfig config = new AdstirInterstitialConfig();
                    config.setClassName(configJSONObject.getString("class"));

                    // Inside a config, "class" and "spots", and in each spot "spot", "type" and
                    // "params", are all required; any one missing aborts the entire parse, not
                    // just that entry.
                    JSONArray spotsJSONArray = configJSONObject.getJSONArray("spots");
                    for (int j = 0; j < spotsJSONArray.length(); j++) {
                        JSONObject spotJSONObject = spotsJSONArray.getJSONObject(j);
                        AdstirInterstitialSpot spot = new AdstirInterstitialSpot();
                        spot.setSpot(spotJSONObject.getInt("spot"));
                        spot.setType(spotJSONObject.getString("type"));

                        JSONObject paramJSONObject = spotJSONObject.getJSONObject("params");
                        @SuppressWarnings("unchecked")
                        Iterator<String> it = paramJSONObject.keys();
                        AdstirInterstitialParam param = new AdstirInterstitialParam();
                        while (it.hasNext()) {
                            String key = it.next();
                            // getString turns non-string values into text, so {"k":5} is stored as
                            // "5".
                            param.setParameter(key, paramJSONObject.getString(key));
                        }
                        spot.setParam(param);
                        config.addSpot(spot);
                    }
                    initResponse.addConfig(config);
                }
            }
        } catch (JSONException e) {
            Log.e(e);
            // On failure null replaces the partly built object, so callers must check for null.
            initResponse = null;
        }
        return initResponse;
    }

}
