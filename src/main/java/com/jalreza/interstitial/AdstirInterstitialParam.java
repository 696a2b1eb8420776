/*
 * Map of string parameters by key for one spot; a repeated key overwrites the old value and an
 * absent key reads as null.
 */
package com.jalreza.interstitial;

import java.util.HashMap;

public class AdstirInterstitialParam {

    private HashMap<String, String> param = new HashMap<String, String>();

    public void setParameter(String key, String p) {
        param.put(key, p);
    }

    public String getParameter(String key) {
        return param.get(key);
    }
}
