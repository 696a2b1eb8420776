package com.jalreza.interstitial;

import java.util.HashMap;

/**
 * Map from endpoint type to URL, one per environment; a type with no entry yields null.
 */
@SuppressWarnings("serial")
public class EndPointBase extends HashMap<EndPointType,String> {
    /**
     * When set, every endpoint, reward callback and click redirect URL keeps its path but goes to
     * this base URL instead of its own scheme and host; null (the default) leaves them as they are.
     */
    private static String baseUrl;

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String rebase(String url) {
        return baseUrl == null || url == null ? url : baseUrl + url.replaceFirst("^https?://[^/]*", "");
    }

    @Override
    public String get(Object type) {
        return rebase(super.get(type));
    }
}
