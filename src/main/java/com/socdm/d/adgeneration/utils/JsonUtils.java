package com.socdm.d.adgeneration.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public class JsonUtils {

    /** The object that the text holds; an empty object for null or text that is not a JSON object. */
    public static JSONObject fromJson(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    /** The map as a JSON object; nested maps and lists become objects and arrays, a null value leaves its key out. */
    public static JSONObject mapToJson(Map map) {
        JSONObject json = new JSONObject();
        for (Object key : map.keySet()) {
            try {
                json.put(String.valueOf(key), toJson(map.get(key)));
            } catch (JSONException e) {
                LogUtils.w(e.getMessage());
            }
        }
        return json;
    }

    private static Object toJson(Object value) {
        if (value instanceof Map) {
            return mapToJson((Map) value);
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List) value) {
                array.put(toJson(item));
            }
            return array;
        }
        return value;
    }
}
