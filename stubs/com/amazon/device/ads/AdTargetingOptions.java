/* Stand-in for the Amazon Mobile Ads SDK (not to be had here): only what ADG's AmazonMediation calls. */
package com.amazon.device.ads;

import java.util.HashMap;
import java.util.Map;

public class AdTargetingOptions {
    final Map<String, String> advancedOptions = new HashMap<>();

    public void setAdvancedOption(String key, String value) {
        advancedOptions.put(key, value);
    }
}
