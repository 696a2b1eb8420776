/* Stand-in for the Audience Network SDK (not to be had here): only what ADG's AudienceNetwork adapters call. */
package com.facebook.ads;

import org.json.JSONObject;

/** How a rendered ad looks: its background and text colours ("backgroundColor", "titleTextColor", ints). */
public class NativeAdViewAttributes {
    final int backgroundColor;
    final int titleTextColor;

    public NativeAdViewAttributes(JSONObject json) {
        JSONObject attributes = json == null ? new JSONObject() : json;
        backgroundColor = attributes.optInt("backgroundColor", 0xFFFFFFFF);
        titleTextColor = attributes.optInt("titleTextColor", 0xFF000000);
    }
}
