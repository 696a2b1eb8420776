/*
 * Builds mediation adapters by reflection. getAdapter resolves the class name through getClass,
 * which loads the class, checks that it extends AdapterBase and has a public constructor taking a
 * Map, then calls that constructor with the given parameters. Every failure is logged and turned
 * into a null result, so callers must check for null.
 */
package com.jalreza.nativead.mediationadapter;

import com.jalreza.common.Log;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * The factory class for adapters.
 * 
 * A call of this class's method will create an instance of adapter.<br />
 * <b>Do not overwrite or modify this class.</b>
 */
public abstract class AdapterFactory {

	@SuppressWarnings("unchecked")
	public static AdapterBase getAdapter(String adaperName, Map<String, String> params) {
		AdapterBase result = null;
		try {
			Class<AdapterBase> clazz = getClass(adaperName);
			if(clazz != null) {
				Constructor<AdapterBase> constructor = clazz.getConstructor(Map.class);
				result = constructor.newInstance(params);
			}
		} catch(NoSuchMethodException e) {
			Log.e(adaperName+" is not correct. Please add the correct library.");
		} catch(Exception e) {
			Log.e(e);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static Class<AdapterBase> getClass(String adapterName) {
		Class<AdapterBase> result = null;
		try {
			Class<AdapterBase> abstractClass = AdapterBase.class;
			Class<?> tmp = Class.forName(adapterName);
			if(abstractClass.isAssignableFrom(tmp)) {
				// Looks up the Map constructor here so that a class without one fails in this
				// method and getAdapter sees a null class.
				tmp.getConstructor(Map.class);
				result = (Class<AdapterBase>) tmp;
			}
		} catch(ClassNotFoundException e) {
			Log.e(adapterName+" not found. Please make sure adapter has been added to the library.");
		} catch(Exception e) {
			Log.e(e);
		}
		return result;
	}
}
