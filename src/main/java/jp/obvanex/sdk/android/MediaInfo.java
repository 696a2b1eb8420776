package jp.obvanex.sdk.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The media (the app) as the ad server describes it, its config, and whether ads are delivered in test mode.
 */
final class MediaInfo {
    final boolean adDeliverTest;
    final Config config;
    private final JSONObject data;

    MediaInfo(JSONObject response, boolean adDeliverTest) throws JSONException {
        this.adDeliverTest = adDeliverTest;
        data = response.getJSONObject("media");
        config = new Config(response.getJSONObject("config"));
    }

    /** The media's description, handed to the ad page. */
    String getData() {
        return data.toString();
    }

    static final class Config {
        /** The URL that view logs go to. */
        final String logSetting;

        Config(JSONObject config) throws JSONException {
            logSetting = config.getString("logSetting");
        }
    }
}
