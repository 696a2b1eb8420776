package jp.obvanex.sdk.android;

import org.json.JSONObject;

/**
 * An ad's settings: the store id of the advertised app, whose store page a click opens.
 */
final class AdConfig {
    final String storeAppId;

    AdConfig(JSONObject ad) {
        storeAppId = ad.optString("storeAppId");
    }
}
