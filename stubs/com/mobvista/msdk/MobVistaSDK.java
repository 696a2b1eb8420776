/* Stand-in for the Mobvista SDK (not to be had here): only what com.jalreza's Mobvista adapter calls. */
package com.mobvista.msdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** init succeeds at once when the configuration names an app id and an API key. */
public class MobVistaSDK {
    private volatile boolean initialized;

    public Map<String, String> getMVConfigurationMap(String appId, String apiKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("apiKey", apiKey);
        return map;
    }

    public void init(Map<String, String> configuration, Context context) {
        initialized = configuration.get("appId") != null && configuration.get("apiKey") != null;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
