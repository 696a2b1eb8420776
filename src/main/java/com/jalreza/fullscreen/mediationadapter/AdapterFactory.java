/*
 * Creates mediation adapters by reflection from a fully qualified class name. getClass loads the
 * class and accepts it only if it extends AdapterBase and has a public constructor taking a Map.
 * getAdapter then calls that constructor with the parameters. Each failure is logged and gives
 * null, which callers treat as no adapter.
 */
package com.jalreza.fullscreen.mediationadapter;

import com.jalreza.common.Log;

import java.lang.reflect.Constructor;
import java.util.Map;

public class AdapterFactory {
	public static AdapterBase getAdapter(String adapterClassName, Map<String, String> param){
		AdapterBase adapter = null;
		try{
			Class<? extends AdapterBase> adapterClass = getClass(adapterClassName);
			if(adapterClass == null){
				return adapter;
			} 
			Constructor<? extends AdapterBase> constc = adapterClass.getConstructor(new Class[]{Map.class});
			adapter = constc.newInstance(param);
		}catch(NoSuchMethodException e){
			Log.e(adapterClassName + " is not correct. Please add the correct library.");
		}catch(Exception e){
			Log.e(e);
		}
		return adapter;
	}
	@SuppressWarnings("unchecked")
	private static Class<? extends AdapterBase> getClass(String adapterClassName){
		try { 
			Class<? extends AdapterBase> superClass = AdapterBase.class;
			Class<?> adapterClass = Class.forName(adapterClassName);
			if(superClass.isAssignableFrom(adapterClass)){
				Constructor<?> c = adapterClass.getConstructor(new Class[]{Map.class});
				// The constructor's declaring class is the loaded class itself, so this cast only
				// narrows its type.
				return (Class<? extends AdapterBase>)c.getDeclaringClass();
			} 
		} catch (ClassNotFoundException e) {
			Log.e(adapterClassName + " not found. Please make sure adapter has been added to the library.");
		} catch (Exception e) {
			Log.e(e);
		}
		return null;
		
	}

}
