/*
 * Turns JSON text into an Ad, a MediaConfig or an AdData, throwing JSONException.
 */
package com.elvovia.ad;

import org.json.JSONException;

interface JsonParser {

    Ad parseAd(String json) throws JSONException;

    MediaConfig parseConfig(String json) throws JSONException;

    AdData parseAdData(String json) throws JSONException;

}
