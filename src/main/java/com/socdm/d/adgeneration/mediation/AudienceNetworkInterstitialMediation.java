/*
 * Wraps an interstitial ad SDK reached through reflection. loadProcess declines for 15 seconds
 * after the last failure, destroys any previous ad, creates a new one, attaches a proxy listener
 * and calls loadAd. The proxy's onAdLoaded sets adLoaded and runs a deferred startProcess, which
 * calls show and reports onShowInterstitial. onError records the failure time in a static field,
 * so the backoff is shared by every instance of this class. Dismissal is reported as
 * onCloseInterstitial.
 */
package com.socdm.d.adgeneration.mediation;

import android.content.Context;
import android.os.Build;

import com.socdm.d.adgeneration.utils.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AudienceNetworkInterstitialMediation extends ADGNativeInterfaceChild {

	/**
	 * Holds the seconds since the epoch of the last onError. It is static, so one failure blocks
	 * loads in all instances; 0 means no failure yet.
	 */
	private static long lastFailureTime = 0;

	private boolean adLoaded = false;
	private boolean showPending = false;
	private Object interstitialAd;

	public AudienceNetworkInterstitialMediation() {
		super();
		// Sets the inherited interstitial flag.
		interstitial = true;
	}

	@Override
	public boolean checkOSVersion() {
		// Requires API level 15 or higher.
		return (Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 <= Build.VERSION.SDK_INT);
	}

	@Override
	public void errorProcess(Exception e){
		super.errorProcess(e);
		// Unlike finishProcess, this only drops the reference and does not call destroy.
		interstitialAd = null;
	}

	@Override
	public void finishProcess() {
		try {
			showPending = false;
			adLoaded = false;
			// A null ad throws NullPointerException here, which is routed to errorProcess.
			interstitialAd.getClass().getMethod("destroy").invoke(interstitialAd);
			interstitialAd = null;
		} catch (NoSuchMethodException e) {
			errorProcess(e);
		} catch (IllegalAccessException e) {
			errorProcess(e);
		} catch (InvocationTargetException e) {
			errorProcess(e);
		} catch (NullPointerException e) {
			errorProcess(e);
		}
		interstitialAd = null;
	}

	@Override
	public boolean loadProcess() {
		try {
			Class<?> c;
			Constructor<?> cc;
			Method m;
			Object o;

			// Example: after a failure at 1000 s, a load at 1010 s returns false because 1010 <
			// 1015, and a load at 1015 s proceeds.
			long now = System.currentTimeMillis() / 1000;
			if (now < (lastFailureTime + 15)) {
				return false;
			}

			// Any prior ad is destroyed before its replacement is built; this also clears adLoaded
			// and showPending.
			if (interstitialAd != null) {
				finishProcess();
			}

			c = Class.forName("com.facebook.ads.InterstitialAd");
			cc = c.getConstructor(Context.class, String.class);
			interstitialAd = cc.newInstance(context, adId);

			c = Class.forName("com.facebook.ads.InterstitialAdListener");
			AudienceNetworkHandler audienceNetworkHandler = new AudienceNetworkHandler();
			// The proxy routes InterstitialAdListener callbacks into
			// AudienceNetworkHandler.invoke.
			o = Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{ c }, audienceNetworkHandler);
			m = interstitialAd.getClass().getMethod("setAdListener", c);
			m.invoke(interstitialAd, o);

			m = interstitialAd.getClass().getMethod("loadAd");
			m.invoke(interstitialAd);
			// true only means loadAd was issued; the result arrives through onAdLoaded or onError.
			return true;
		} catch (ClassNotFoundException e) {
			errorProcess(e);
		} catch (ClassCastException e) {
			errorProcess(e);
		} catch (InstantiationException e) {
			errorProcess(e);
		} catch (IllegalAccessException e) {
			errorProcess(e);
		} catch (IllegalArgumentException e) {
			errorProcess(e);
		} catch (InvocationTargetException e) {
			errorProcess(e);
		} catch (NoSuchMethodException e) {
			errorProcess(e);
		}
		LogUtils.w("not found AudienceNetwork classes.");
		return false;
	}

	@Override
	public void startProcess() {
		// Before onAdLoaded, the show request is remembered and replayed from the callback.
		if (interstitialAd == null || ! adLoaded) {
			showPending = true;
			return;
		}
		try {
			// isAdLoaded is looked up but not invoked, so only a missing method affects the
			// result, and that leads to errorProcess.
			interstitialAd.getClass().getMethod("isAdLoaded");
			Method m = interstitialAd.getClass().getMethod("show");
			m.invoke(interstitialAd);
			// onShowInterstitial is reported as soon as show returns without throwing.
			listener.onShowInterstitial();
			showPending = false;
		} catch (IllegalAccessException e) {
			errorProcess(e);
		} catch (IllegalArgumentException e) {
			errorProcess(e);
		} catch (InvocationTargetException e) {
			errorProcess(e);
		} catch (NoSuchMethodException e) {
			errorProcess(e);
		}
	}

	@Override
	public void stopProcess() {
	}

	private class AudienceNetworkHandler implements InvocationHandler {
		private AudienceNetworkInterstitialMediation mediation;

		private AudienceNetworkHandler() {
			mediation = AudienceNetworkInterstitialMediation.this;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			// Callbacks that arrive after finish or error have cleared the ad are ignored.
			if (mediation.interstitialAd != null) {
				LogUtils.d(String.format("%s called.", name));
				if (name.equals("onAdLoaded")) {
					listener.onReceiveAd();
					adLoaded = true;
					if (showPending) {
						startProcess();
					}
				} else if (name.equals("onError")) {
					int code;
					String message;
					// Error details are read only when the second argument is the SDK's AdError;
					// if that lookup fails, a stack trace is printed and onFailedToReceiveAd still
					// fires.
					if (1 < args.length && args[1].getClass().getName().equals("com.facebook.ads.AdError")) {
						try {
							Method m;
							Class<?> adErrorClass = args[1].getClass();
							m = adErrorClass.getMethod("getErrorCode");
							code = (Integer) m.invoke(args[1]);
							m = adErrorClass.getMethod("getErrorMessage");
							message = (String) m.invoke(args[1]);
							LogUtils.d(String.format("Code:%s, Message:%s", code, message));
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
					// Recording the time starts the 15-second backoff that loadProcess checks.
					lastFailureTime = System.currentTimeMillis() / 1000;
					listener.onFailedToReceiveAd();
				} else if (name.equals("onAdClicked")) {
					listener.onClickAd();
				} else if (name.equals("onInterstitialDisplayed")) {
				} else if (name.equals("onInterstitialDismissed")) {
					// onInterstitialDisplayed only logs; dismissal is what reports the close.
					listener.onCloseInterstitial();
				}
			}
			return null;
		}
	}
}
