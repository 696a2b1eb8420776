package com.socdm.d.adgeneration.utils;

import java.util.List;

public class StringUtils {

    /** Appends key=value to a query, after an '&' when it isn't the first; the value goes in as given, empty too. */
    public static void extendRequestParam(StringBuilder query, String key, String value) {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(key).append('=').append(value == null ? "" : value);
    }

    public static String join(List items, char separator) {
        StringBuilder joined = new StringBuilder();
        for (Object item : items) {
            if (joined.length() > 0) {
                joined.append(separator);
            }
            joined.append(item);
        }
        return joined.toString();
    }
}
