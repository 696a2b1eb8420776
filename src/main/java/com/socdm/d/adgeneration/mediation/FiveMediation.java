/*
 * Shows a Five 320x180 in-feed ad inside container, driving the SDK by reflection. loadProcess
 * does the same SDK setup as the interstitial adapter and runs loadAd at once or, for the first
 * instance in the process, after three seconds. loadAd creates the ad view, attaches the proxy
 * listener and starts loading. The LOADED callback wraps the view in a centred RelativeLayout
 * inside container. onReceiveAd is sent only once both adLoaded and rendered are true, and
 * finishProcess cancels a pending load and detaches the views.
 */
package com.socdm.d.adgeneration.mediation;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.socdm.d.adgeneration.utils.ClassUtils;
import com.socdm.d.adgeneration.utils.JsonUtils;
import com.socdm.d.adgeneration.utils.LogUtils;
import com.socdm.d.adgeneration.utils.NumberUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.EnumSet;

public class FiveMediation extends ADGNativeInterfaceChild {
    /**
     * Becomes true once loadAd's request call returns without error.
     */
    private boolean adLoaded;
    /**
     * Becomes true once the LOADED callback has placed the view in container.
     */
    private boolean rendered;
    /**
     * Centring wrapper sized width by height, added to container on LOADED.
     */
    private RelativeLayout adContainer;
    /**
     * A per-class flag, separate from FiveInterstitialMediation's. Only the first FiveMediation
     * instance delays its load.
     */
    private static boolean initialized = false;
    /**
     * The ad itself, cast to View when it is added to the wrapper.
     */
    private Object fiveAd;
    /**
     * Holds the delayed first load so that finishProcess can cancel it.
     */
    private Handler delayHandler;

    @Override
    public boolean checkOSVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Override
    public boolean loadProcess() {

        boolean canStar = true;

        try {
            String appId = JsonUtils.fromJson(param).optString("appid");

            // Setting config
            Class<?> configClass = Class.forName("com.elvovia.ad.FiveAdConfig");
            Constructor<?> configConstructor = configClass.getConstructor(String.class);
            Object config = configConstructor.newInstance(appId);

            Field formats = config.getClass().getField("formats");
            formats.set(config, EnumSet.of(
                    ClassUtils.getEnum("com.elvovia.ad.FiveAdFormat", "W320_H180"),
                    ClassUtils.getEnum("com.elvovia.ad.FiveAdFormat", "INTERSTITIAL_LANDSCAPE"),
                    ClassUtils.getEnum("com.elvovia.ad.FiveAdFormat", "INTERSTITIAL_PORTRAIT")));

            Field test = config.getClass().getField("isTest");
            test.set(config, this.enableTestMode);

            Class<?> fiveAdClass = Class.forName("com.elvovia.ad.FiveAd");
            Method initialize = fiveAdClass.getMethod("initialize", Context.class, config.getClass());
            initialize.invoke(null, this.context, config);

            Method getSingleton = Class.forName("com.elvovia.ad.FiveAd").getMethod("getSingleton");
            Object singleton = getSingleton.invoke(null);
            Method enableLoading = Class.forName("com.elvovia.ad.FiveAd").getMethod("enableLoading", boolean.class);
            enableLoading.invoke(singleton, true);

            boolean immediately = false;

            // Only the first instance in the process sets the static flag and loads after 3000 ms;
            // later instances call loadAd directly.
            if (!initialized) {
                //初回のみ3秒遅らせて読み込む
                initialized = true;
                immediately = true;
            }

            if (immediately) {
                // The Handler binds to the calling thread's Looper, so the delayed loadAd runs on
                // that thread.
                delayHandler = new Handler();
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAd();
                    }
                }, 3000);

            } else {
                loadAd();
            }

        } catch (ClassNotFoundException | InvocationTargetException | InstantiationException | NoSuchMethodException | IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
            canStar = false;
        }

        return canStar;
    }

    /**
     * Nothing to start: the ad becomes visible as soon as the LOADED callback places it in
     * container.
     */
    @Override
    public void startProcess() {

    }

    @Override
    public void stopProcess() {
    }

    @Override
    public void finishProcess() {

        if (delayHandler != null) {
            // Cancels a pending delayed loadAd so that it cannot create an ad after finish.
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler = null;
        }

        // Views are removed in reverse order of insertion: first the wrapper from container, then
        // the ad from the wrapper.
        if (container != null && adContainer != null) {
            container.removeView(adContainer);
        }

        if (adContainer != null && fiveAd != null) {
            adContainer.removeView((View) fiveAd);
        }

        if (adContainer != null) {
            adContainer = null;
        }

        if (fiveAd != null) {
            fiveAd = null;
        }
    }

    private void loadAd() {


        // The format's base size. NumberUtils.getWidth receives it together with the slot's width
        // and height, and its result is the width passed to the ad constructor.
        int w = 320;
        int h = 180;

        w = NumberUtils.getWidth(w, h, width, height);

        try {
            Class<?> fiveAdClass = Class.forName("com.elvovia.ad.FiveAdW320H180");

            Constructor<?> fiveWXHContractor = fiveAdClass.getConstructor(Context.class, String.class, int.class);

            fiveAd = fiveWXHContractor.newInstance(context, this.adId, w);

            Class<?> fiveAdListener = Class.forName("com.elvovia.ad.FiveAdListener");
            Method setListener = fiveAd.getClass().getMethod("setListener", fiveAdListener);
            InvocationHandler handler = new FiveAdListenerHandler();
            Object proxy = Proxy.newProxyInstance(fiveAdListener.getClassLoader(), new Class[]{fiveAdListener}, handler);
            // The listener is set before the request below, so load callbacks reach
            // FiveAdListenerHandler.
            setListener.invoke(fiveAd, proxy);

            Method loadAd = Class.forName("com.elvovia.ad.FiveAdW320H180").getMethod("loadAd");
            loadAd.invoke(fiveAd);
            // adLoaded becomes true only after the request call returns. If LOADED arrived
            // earlier, this call is the one that reports receipt.
            adLoaded = true;
            notifyReceiveIfReady();
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException | NoClassDefFoundError e) {
            e.printStackTrace();
            listener.onFailedToReceiveAd();
            LogUtils.w("not found five classes.");
        }
    }

    /**
     * Reports receipt only when both flags are true. Whichever of loadAd and the LOADED callback
     * sets its flag second makes the call.
     */
    private void notifyReceiveIfReady() {
        if (!adLoaded || !rendered) return;
        listener.onReceiveAd();
    }

    private class FiveAdListenerHandler implements InvocationHandler {

        FiveMediation mediation;

        public FiveAdListenerHandler() {
            mediation = FiveMediation.this;
        }

        @Override
        public Object invoke(Object o, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

            try {
                String name = method.getName();
                LogUtils.d(String.format("%s called.", name));

                if (name.equals("onFiveAdLoad")) {
                    Method stateMethod = Class.forName("com.elvovia.ad.FiveAdW320H180").getMethod("getState");
                    String state = stateMethod.invoke(mediation.fiveAd).toString();

                    if ("LOADED".equals(state)) {
                        // The wrapper is created here, not in loadAd, so it exists only for an ad
                        // that reached LOADED.
                        adContainer = new RelativeLayout(context);
                        adContainer.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                        adContainer.setGravity(Gravity.CENTER);
                        adContainer.addView((View) fiveAd);

                        container.addView(adContainer);
                        rendered = true;
                        notifyReceiveIfReady();

                    } else if ("ERROR".equals(state)) {
                        mediation.listener.onFailedToReceiveAd();
                    }
                }

                if (name.equals("onFiveAdError")) {
                    if(args != null && 1 < args.length) {
                        LogUtils.d(String.format("ErrorCode : %s", args[1].toString()));
                    }
                    // Every onFiveAdError is reported as a failed load, with or without an error
                    // code.
                    mediation.listener.onFailedToReceiveAd();
                }

                if (name.equals("onFiveAdClick")) {
                    mediation.listener.onClickAd();
                }

                if (name.equals("onFiveAdViewThrough")) {
                    mediation.listener.onCompleteMovieAd();
                }

                if (name.equals("onFiveAdReplay")) {
                    mediation.listener.onReplayMovieAd();
                }

            } catch (NullPointerException e) {
                // Invoking getState after finishProcess has nulled fiveAd throws a
                // NullPointerException, which is printed and ignored so the callback returns null.
                e.printStackTrace();
            }

            return null;
        }
    }
}
