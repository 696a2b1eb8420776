/*
 * Creates adapters and calls their static hooks by class name through reflection, so an adapter
 * class does not need to be present. Every failure is logged and becomes a null, false or ERR
 * result instead of being thrown.
 */
package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;

import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirInterstitialConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class AdapterFactory {
	private static HashMap<String,AdapterBase> instances = new HashMap<>();

	/**
	 * Adapterを取得する
	 */
	public static AdapterBase getAdapter(String className, String t){
		AdapterBase ret = null;

		try {
			Class<?> c = Class.forName(className);
			if (c != null) {
				Class<?>[] paramTypes = {};
				Constructor<?> constructor = c.getConstructor(paramTypes);
				ret = (AdapterBase)constructor.newInstance();
				if (!ret.setType(t)) {
					ret = null;
				}
			}
		}
		catch (ClassNotFoundException e) {
			Log.e(className + " is not found. Please make sure adapter has been added to the library.");
		}
		catch (Exception e) {
			Log.e(e);
		}

		return ret;
	}

	public static void runStaticMethod(String className, String method, Activity activity, ArrayList<AdstirInterstitialConfig> configs) {
		try {
			Class<?> c = Class.forName(className);
			Method m = c.getMethod(method, new Class<?>[]{Activity.class, ArrayList.class});

			if (m != null) {
				// A null receiver works only for a static method. An instance method makes invoke
				// throw, which the generic catch logs.
				m.invoke(null, new Object[]{activity, configs});
			}
		}
		catch (ClassNotFoundException e) {
			Log.e(className + " is not found. Please add the correct library.");
		}
		catch (NoSuchMethodException e) {
			Log.e(className + " is not correct. Please add the correct library.");
		}
		catch (Exception e) {
			Log.e(e);
		}
	}

	/**
	 * If the method returns null, unboxing it to int throws, which is logged and leaves ret at
	 * ERR.
	 */
	public static int getInitStatus(String className) {
		int ret = AdapterBase.ADSTIR_INTERSTITIAL_SDK_INIT_STATUS_ERR;
		try {
			Class<?> c = Class.forName(className);
			Method m = c.getMethod("getInitStatus", new Class<?>[]{});

			if (m != null) {
				ret = (Integer)m.invoke(null, new Object[]{});
			}
		}
		catch (ClassNotFoundException e) {
			Log.e(className + " is not found. Please add the correct library.");
		}
		catch (NoSuchMethodException e) {
			Log.e(className + " is not correct. Please add the correct library.");
		}
		catch (Exception e) {
			Log.e(e);
		}
		return ret;
	}

	/**
	 * Returns true only when the invoke completes without throwing.
	 */
	public static boolean setInitAlready(String className) {
		boolean ret = false;
		try {
			Class<?> c = Class.forName(className);
			Method m = c.getMethod("setInitAlready", new Class<?>[]{});

			if (m != null) {
				m.invoke(null, new Object[]{});
				ret = true;
			}
		}
		catch (ClassNotFoundException e) {
			Log.e(className + " is not found. Please add the correct library.");
		}
		catch (NoSuchMethodException e) {
			Log.e(className + " is not correct. Please add the correct library.");
		}
		catch (Exception e) {
			Log.e(e);
		}
		return ret;
	}

	public static boolean isAllowedAdapter(String className) {
		boolean ret = false;
		try {
			Class<?> c = Class.forName(className);
			Method m = c.getMethod("isAllowedAdapter", new Class<?>[]{});

			if (m != null) {
				ret = (Boolean)m.invoke(null, new Object[]{});
			}
		}
		catch (ClassNotFoundException e) {
			Log.e(className + " is not found. Please add the correct library.");
		}
		catch (NoSuchMethodException e) {
			Log.e(className + " is not correct. Please add the correct library.");
		}
		catch (Exception e) {
			// Failures other than a missing class or method are logged only at debug level, and
			// the result stays false.
			Log.d(e);
		}
		return ret;
	}
}
