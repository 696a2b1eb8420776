/*
 * Holds user attributes in one JSON object that starts as {"id":""}. Each typed set writes a key
 * and each typed get reads one. Every failure is caught, logged through SugarDebugLogger and
 * turned into a default value instead of an exception. getJsonObject exposes the same object, so
 * edits made through it and through set are shared.
 */
package com.veltanex;

import com.veltanex.Logger.SugarDebugLogger;

import org.json.JSONObject;

public class SugarUserAttribute {

    /**
     * Null only if the constructor's parse failed. In that case every set and get throws a
     * NullPointerException, which its catch block logs like any other failure.
     */
    private JSONObject mUserAttribute;

    public SugarUserAttribute() {
        try {
            mUserAttribute = new JSONObject("{\"id\":\"\"}");
        } catch (Exception e) {
            SugarDebugLogger.d("cannot initialize user attribute");
        }
    }

    /**
     * A later set with the same key replaces the earlier value, whatever its type.
     */
    public void set(String key, String value) {
        try {
            mUserAttribute.put(key, value);
        } catch (Exception e) {
            SugarDebugLogger.e("cannot set user attribute: " + value);
        }
    }

    public void set(String key, int value) {
        try {
            mUserAttribute.put(key, value);
        } catch (Exception e) {
            SugarDebugLogger.e("cannot set user attribute: " + value);
        }
    }

    public void set(String key, long value) {
        try {
            mUserAttribute.put(key, value);
        } catch (Exception e) {
            SugarDebugLogger.e("cannot set user attribute: " + value);
        }
    }

    /**
     * org.json rejects NaN and infinite doubles, so such a value is logged and not stored.
     */
    public void set(String key, double value) {
        try {
            mUserAttribute.put(key, value);
        } catch (Exception e) {
            SugarDebugLogger.e("cannot set user attribute: " + value);
        }
    }

    public void set(String key, boolean value) {
        try {
            mUserAttribute.put(key, value);
        } catch (Exception e) {
            SugarDebugLogger.e("cannot set user attribute: " + value);
        }
    }

    /**
     * In org.json, passing a null value here removes the key rather than storing it.
     */
    public void set(String key, Object value) {
        try {
            mUserAttribute.put(key, value);
        } catch (Exception e) {
            SugarDebugLogger.e("cannot set user attribute: " + value);
        }
    }

    public String getString(String key) {
        String value = null;
        try {
            value = mUserAttribute.getString(key);
        } catch (Exception e) {
            SugarDebugLogger.e("cannot get user attribute: key=" + key);
        }
        return value;
    }

    /**
     * Returns -1 when the key is missing or its value cannot be read as an int, so a stored -1
     * looks the same as a failure.
     */
    public int getInt(String key) {
        int value = -1;
        try {
            value = mUserAttribute.getInt(key);
        } catch (Exception e) {
            SugarDebugLogger.e("cannot get user attribute: key=" + key);
        }
        return value;
    }

    /**
     * Uses the same -1 fallback as getInt, and getDouble below returns -1.0 the same way.
     */
    public long getLong(String key) {
        long value = -1;
        try {
            value = mUserAttribute.getLong(key);
        } catch (Exception e) {
            SugarDebugLogger.e("cannot get user attribute: key=" + key);
        }
        return value;
    }

    public double getDouble(String key) {
        double value = -1;
        try {
            value = mUserAttribute.getDouble(key);
        } catch (Exception e) {
            SugarDebugLogger.e("cannot get user attribute: key=" + key);
        }
        return value;
    }

    /**
     * Returns false both for a stored false and for a missing or non-boolean value.
     */
    public boolean getBoolean(String key) {
        boolean value = false;
        try {
            value = mUserAttribute.getBoolean(key);
        } catch (Exception e) {
            SugarDebugLogger.e("cannot get user attribute: key=" + key);
        }
        return value;
    }

    /**
     * Returns null when the key is absent.
     */
    public Object get(String key) {
        Object value = null;
        try {
            value = mUserAttribute.get(key);
        } catch (Exception e) {
            SugarDebugLogger.e("cannot get user attribute: key=" + key);
        }
        return value;
    }

    /**
     * Returns the internal object itself, not a copy.
     */
    public JSONObject getJsonObject() {
        return mUserAttribute;
    }
}
