/*
 * Shows a banner from an ad SDK reached through reflection. loadProcess converts the container
 * height to dp and maps it to one of the SDK's height-based sizes, then builds the AdView with a
 * proxy listener and adds it to the container at width by height; startProcess later calls loadAd
 * on that view. The proxy forwards loaded, error and click events. onError sets a static failure
 * time that makes loadProcess decline for 15 seconds in every instance. finishProcess removes the
 * view from the container and destroys it.
 */
package com.socdm.d.adgeneration.mediation;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import com.socdm.d.adgeneration.utils.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AudienceNetworkMediation extends ADGNativeInterfaceChild {

	/**
	 * Holds the seconds since the epoch of the last onError; it is shared by all instances and 0
	 * means no failure yet.
	 */
	private static long lastFailureTime = 0;

	/**
	 * Typed as View so that the SDK's AdView can be added to the container directly; null before
	 * load and after finish or error.
	 */
	private View adView;

	public AudienceNetworkMediation() {
		super();
	}

	@Override
	public boolean checkOSVersion() {
		// Requires API level 15 or higher.
		return (Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 <= Build.VERSION.SDK_INT);
	}

	@Override
	public void errorProcess(Exception e){
		super.errorProcess(e);
		adView = null;
	}

	@Override
	public void finishProcess() {
		try {
			// The view is removed before it is destroyed. Any failure, including a null view or
			// container, is only printed, and adView is cleared regardless.
			container.removeView(adView);
			adView.getClass().getMethod("destroy").invoke(adView);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		adView = null;
	}

	@Override
	public boolean loadProcess() {
		try {
			long now = System.currentTimeMillis() / 1000;
			// Same 15-second backoff: after a failure at 500 s, loads return false until now
			// reaches 515.
			if (now < (lastFailureTime + 15)) {
				return false;
			}

			Class<?> c;
			Constructor<?> cc;
			Method m;
			Object o;

			Object adSizeMax = null;
			float density = context.getResources().getDisplayMetrics().density;
			// height is in pixels; dividing by density gives dp, so 150 px at density 2.0 is 75
			// dp.
			float heightDp = height / density;
			// Constants are checked in declaration order and the first match wins. Below 89 dp
			// picks BANNER_HEIGHT_50; 89 up to 249 picks BANNER_HEIGHT_90, for example 100 dp; 249
			// or more picks RECTANGLE_HEIGHT_250.
			for (AdSize adSize : AdSize.values()) {
				if ((heightDp < 89 && adSize.toString().equals("BANNER_HEIGHT_50")) ||
					(heightDp < 249 && adSize.toString().equals("BANNER_HEIGHT_90")) ||
					(heightDp >= 249 && adSize.toString().equals("RECTANGLE_HEIGHT_250"))) {
					c = Class.forName("com.facebook.ads.AdSize");
					cc = c.getConstructor(int.class, int.class);
					// The SDK size is built from the local constant's width and height, so a width
					// of -1 is passed through unchanged.
					adSizeMax = cc.newInstance(adSize.getWidth(), adSize.getHeight());
					break;
				}
			}
			if (adSizeMax == null) {
				return false;
			}

			c = Class.forName("com.facebook.ads.AdView");
			// The constructor is looked up with the runtime class of adSizeMax as its third
			// parameter type.
			cc = c.getConstructor(Context.class, String.class, adSizeMax.getClass());
			adView = (View) cc.newInstance(context, adId, adSizeMax);

			c = Class.forName("com.facebook.ads.AdListener");
			AudienceNetworkHandler audienceNetworkHandler = new AudienceNetworkHandler();
			o = Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{ c }, audienceNetworkHandler);
			m = adView.getClass().getMethod("setAdListener", c);
			m.invoke(adView, o);
			// The view is attached during load at the requested pixel size, but the ad itself is
			// requested only when startProcess calls loadAd.
			container.addView(adView, new FrameLayout.LayoutParams(width, height));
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
		// Does nothing if load failed or finish or error has cleared the view; unlike the other
		// adapters, no start is deferred.
		if (adView == null) {
			return;
		}
		try {
			Method m = adView.getClass().getMethod("loadAd");
			m.invoke(adView);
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
		private AudienceNetworkMediation mediation;

		private AudienceNetworkHandler() {
			mediation = AudienceNetworkMediation.this;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			// Events that arrive after adView is cleared are dropped without being logged.
			if (mediation.adView != null) {
				LogUtils.d(String.format("%s called.", name));
				if (name.equals("onAdLoaded")) {
					listener.onReceiveAd();
				} else if (name.equals("onError")) {
					int code;
					String message;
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
					// Recording the time starts the 15-second backoff in loadProcess for all
					// instances.
					lastFailureTime = System.currentTimeMillis() / 1000;
					listener.onFailedToReceiveAd();
				} else if (name.equals("onAdClicked")) {
					listener.onClickAd();
				}
			}
			return null;
		}
	}

	/**
	 * Mirrors size constants used to build the SDK's AdSize; loadProcess matches only the three
	 * height-based ones.
	 */
	private enum AdSize {
		@Deprecated
		BANNER_320_50(320, 50),
		INTERSTITIAL(0, 0),
		BANNER_HEIGHT_50(-1, 50),
		BANNER_HEIGHT_90(-1, 90),
		RECTANGLE_HEIGHT_250(-1, 250);

		private final int width;
		private final int height;
		private AdSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
		public final int getHeight() {
			return height;
		}
		public final int getWidth() {
			return width;
		}
	}
}
