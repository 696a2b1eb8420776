/*
 * Builds icon ad adapters by reflection from a class name carried in JSON: the one-argument
 * getAdapter prefixes the package, getClass loads the class and accepts it only if it extends
 * AdapterBase and has a public JSONObject constructor, and the two-argument getAdapter calls that
 * constructor with the same JSON. Every failure is logged and becomes null rather than an
 * exception.
 */
package com.jalreza.icon.mediationadapter;

import com.jalreza.common.Log;

import org.json.JSONObject;

public class AdapterFactory {

    /**
     * The "class" value is prefixed with this package, so only classes in
     * com.jalreza.icon.mediationadapter are looked up. Any failure, including a missing "class"
     * key, gives null.
     */
    public static AdapterBase getAdapter(JSONObject param) {
        AdapterBase adapter = null;
        try {
            // For example "class":"Foo" resolves to com.jalreza.icon.mediationadapter.Foo.
            String medClass = "com.jalreza.icon.mediationadapter." + param.getString("class");
            adapter = getAdapter(medClass, param);
        } catch (Exception e) {
            Log.e(e);
        }
        return adapter;
    }

    public static AdapterBase getAdapter(String medClass, JSONObject param) {
        try {
            Class<? extends AdapterBase> cls = getClass(medClass);
            return cls == null ? null : cls.getConstructor(JSONObject.class).newInstance(param);
        } catch (NoSuchMethodException e) {
            Log.e(medClass + " is not correct. Please add the correct library.");
        } catch (Exception e) {
            // Also catches failures thrown by the adapter's own constructor, such as a missing
            // "id", which reflection wraps in InvocationTargetException.
            Log.e(e);
        }

        return null;
    }

    private static Class<? extends AdapterBase> getClass(String medClass) {
        try {
            final Class mediationClass_ = AdapterBase.class;
            final Class mediationClassImpl = Class.forName(medClass);

            // A class that loads but does not extend AdapterBase falls through to null without a
            // log entry.
            if (mediationClass_.isAssignableFrom(mediationClassImpl)) {
                // Only checks that the public constructor exists; a NoSuchMethodException here is
                // caught below and gives null.
                mediationClassImpl.getConstructor(JSONObject.class);
                return mediationClassImpl;
            }
        } catch (ClassNotFoundException e) {
            Log.e(medClass + " not found. Please make sure adapter has been added to the library.");
        } catch (Exception e) {
            Log.e(e);
        }
        return null;
    }
}
