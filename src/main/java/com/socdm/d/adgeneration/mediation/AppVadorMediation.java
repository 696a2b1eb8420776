/*
 * Connects a video ad SDK, reached only through reflection, to the mediation framework.
 * loadProcess builds the SDK's AdManager, picks the ALL preload type, sets a transparent
 * background, attaches a dynamic proxy as its listener and starts loading. The proxy's
 * onReadyToPlayAd callback marks the ad ready and replays startProcess if it was asked for
 * earlier, and startProcess then shows the ad in the container. adReady and startPending therefore
 * let "start" and "ready" arrive in either order. finishProcess and errorProcess destroy the
 * manager and drop the reference.
 */
package com.socdm.d.adgeneration.mediation;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.socdm.d.adgeneration.utils.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AppVadorMediation extends ADGNativeInterfaceChild {

	/**
	 * Set when startProcess runs before the ad is ready, so that the ready callback can call it
	 * again.
	 */
	private boolean startPending = false;
	/**
	 * Becomes true on the first ready callback and stops onReceiveAd from being reported twice.
	 */
	private boolean adReady = false;
	/**
	 * Held as Object because the SDK class is only reached by reflection; null before load and
	 * after finish or error.
	 */
	private Object adManager;

	public AppVadorMediation() {
		super();
	}

	@Override
	public boolean checkOSVersion() {
		// Requires API level 14 or higher.
		return (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT);
	}

	@Override
	public void errorProcess(Exception e){
		super.errorProcess(e);
		// Destroy here is best effort: a null adManager raises NullPointerException and a missing
		// method raises NoSuchMethodException, and both are swallowed, so cleanup never throws.
		try {
			adManager.getClass().getMethod("destroy").invoke(adManager);
		} catch (NoSuchMethodException e1) {
		} catch (IllegalAccessException e1) {
		} catch (InvocationTargetException e1) {
		} catch (NullPointerException e1) {
		}
		adManager = null;
	}

	@Override
	public void finishProcess() {
		try {
			// Both flags are cleared before destroy, so they are reset even when destroy fails.
			startPending = false;
			adReady = false;
			// If adManager is already null, this throws NullPointerException, which goes to
			// errorProcess; that repeats the destroy attempt without effect and nulls the field.
			adManager.getClass().getMethod("destroy").invoke(adManager);
			adManager = null;
		} catch (NoSuchMethodException e) {
			errorProcess(e);
		} catch (IllegalAccessException e) {
			errorProcess(e);
		} catch (InvocationTargetException e) {
			errorProcess(e);
		} catch (NullPointerException e) {
			errorProcess(e);
		}
	}

	@Override
	public boolean loadProcess() {
		try {
			Class<?> c;
			Constructor<?> cc;
			Method m;
			Object o;
			c = Class.forName("com.appvador.ads.AdManager");
			cc = c.getConstructor(Context.class, String.class);
			adManager = cc.newInstance(context, adId);
			Object p = null;
			// Finds the enum constant by its name rather than referencing it directly; if no
			// constant is named ALL, p stays null.
			for (Object e : Class.forName("com.appvador.ads.AdManager$PreloadType").getEnumConstants()) {
				if (e.toString().equals("ALL")) {
					p = e;
				}
			}
			// Without an ALL constant the load is abandoned and false is returned.
			if (p == null) {
				return false;
			}
			m = adManager.getClass().getMethod("setPreloadType", p.getClass());
			m.invoke(adManager, p);
			m = adManager.getClass().getMethod("setBackgroundColor", Integer.TYPE);
			// Alpha 0 makes the background fully transparent, so the white colour channels have no
			// visible effect.
			m.invoke(adManager, Color.argb(0, 255, 255, 255));
			c = Class.forName("com.appvador.ads.AdListener");
			m = adManager.getClass().getMethod("setAdListener", c);
			AdInterfaceHandler adIH = new AdInterfaceHandler();
			// The dynamic proxy implements the SDK's AdListener interface, so every listener call
			// lands in AdInterfaceHandler.invoke.
			o = Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{ c }, adIH);
			m.invoke(adManager, o);
			m = adManager.getClass().getMethod("load");
			m.invoke(adManager);
			// true only means loading was requested; readiness arrives later through
			// onReadyToPlayAd.
			return true;
		} catch (InstantiationException e) {
			errorProcess(e);
		} catch (ClassNotFoundException e) {
			errorProcess(e);
		} catch (IllegalAccessException e) {
			errorProcess(e);
		} catch (ClassCastException e) {
			errorProcess(e);
		} catch (NoSuchMethodException e) {
			errorProcess(e);
		} catch (InvocationTargetException e) {
			errorProcess(e);
		}
		// Every reflection failure reaches this line after errorProcess, so the warning covers
		// failed calls as well as missing classes.
		LogUtils.w("not found AppVador classes.");
		return false;
	}

	@Override
	public void startProcess() {
		// Before the ready callback, the request is only recorded; onReadyToPlayAd replays it.
		if (adManager == null || ! adReady) {
			startPending = true;
			return;
		}
		try {
			Method m;
			// With a non-positive size or no container, nothing is shown, yet startPending is
			// still cleared below.
			if (0 < width && 0 < height && container != null) {
				// A container without layout params gets a new RelativeLayout child of exactly
				// width by height to host the ad; for example, 320 and 50 give a 320x50 frame.
				// Otherwise the container's own params are resized and the container hosts the ad
				// directly.
				if (container.getLayoutParams() == null) {
					ViewGroup frame = new RelativeLayout(context);
					frame.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
					container.addView(frame);
					m = adManager.getClass().getMethod("showAd", ViewGroup.class);
					m.invoke(adManager, frame);
				} else {
					container.getLayoutParams().width = width;
					container.getLayoutParams().height = height;
					m = adManager.getClass().getMethod("showAd", ViewGroup.class);
					m.invoke(adManager, container);
				}
			}
			startPending = false;
		} catch (IllegalAccessException e) {
			errorProcess(e);
		} catch (ClassCastException e) {
			errorProcess(e);
		} catch (NoSuchMethodException e) {
			errorProcess(e);
		} catch (InvocationTargetException e) {
			errorProcess(e);
		}
	}

	@Override
	public void stopProcess() {
	}

	private class AdInterfaceHandler implements InvocationHandler {
		private AppVadorMediation mediation;

		private AdInterfaceHandler() {
			mediation = AppVadorMediation.this;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			// Dispatch uses the method name only. Names without a branch, and the playing, mute,
			// unmute and close callbacks, get only the debug log.
			String name = method.getName();
			LogUtils.d(String.format("%s called.", name));
			// Only the first ready callback counts: it reports onReceiveAd, sets adReady and then
			// runs any deferred startProcess.
			if (name.equals("onReadyToPlayAd")) {
				if (!adReady) {
					listener.onReceiveAd();
					adReady = true;
					if (startPending) {
						startProcess();
					}
				}
			} else if (name.equals("onPlayingAd")) {
			} else if (name.equals("onFailedToPlayAd")) {
				// The error code is logged only when the first argument is the SDK's ErrorCode
				// type; onFailedToReceiveAd is reported either way.
				if (0 < args.length && args[0].getClass().getName().equals("com.appvador.ads.ErrorCode")) {
					LogUtils.d(args[0].toString());
				}
				listener.onFailedToReceiveAd();
			} else if (name.equals("onCompletionAd")) {
				listener.onCompleteMovieAd();
			} else if (name.equals("onClickAd")) {
				listener.onClickAd();
			} else if (name.equals("onUnmuteAd")) {
			} else if (name.equals("onMuteAd")) {
			} else if (name.equals("onCloseAd")) {
			} else if (name.equals("onReplayAd")) {
				listener.onReplayMovieAd();
			}
			return null;
		}
	}
}
