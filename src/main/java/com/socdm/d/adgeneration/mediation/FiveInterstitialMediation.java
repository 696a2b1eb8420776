/*
 * Loads and shows a Five full-screen ad through reflection. loadProcess initialises the SDK with
 * the appid from param, three ad formats and the test flag. It then calls loadInterstitial either
 * at once or, for the first instance in the process, three seconds later. loadInterstitial creates
 * the ad, starts loading it and attaches a proxy listener whose handler relays SDK events to
 * listener. startProcess shows the ad, or sets showRequested if the ad does not exist yet so that
 * a later LOADED callback shows it; finishProcess cancels a pending delayed load and drops the ad.
 */
package com.socdm.d.adgeneration.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.socdm.d.adgeneration.utils.ClassUtils;
import com.socdm.d.adgeneration.utils.JsonUtils;
import com.socdm.d.adgeneration.utils.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.EnumSet;

public class FiveInterstitialMediation extends ADGNativeInterfaceChild {

    //region define

    private static boolean interstitialInitialized = false;
    /**
     * Created by loadInterstitial, possibly after the delay. It is null until then and again after
     * finishProcess.
     */
    private Object interstitialAd;
    /**
     * Records a show request made before the ad existed. The LOADED callback acts on it.
     */
    private boolean showRequested = false;
    /**
     * Holds the delayed first load so that finishProcess can cancel it.
     */
    private Handler loadHandler;

    //endregion

    public FiveInterstitialMediation() {
        interstitial = true;
    }

    @Override
    public boolean checkOSVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Override
    public boolean loadProcess() {

        boolean canStar = true;

        try {
            // The appid from param is passed unchanged to the FiveAdConfig constructor.
            String appId = JsonUtils.fromJson(param).optString("appid");

            // Setting config
            Class<?> configClass = Class.forName("com.elvovia.ad.FiveAdConfig");
            Constructor<?> configConstructor = configClass.getConstructor(String.class);
            Object config = configConstructor.newInstance(appId);

            Field formats = config.getClass().getField("formats");
            // FiveMediation sets up exactly the same format set.
            formats.set(config, EnumSet.of(
                    ClassUtils.getEnum("com.elvovia.ad.FiveAdFormat", "W320_H180"),
                    ClassUtils.getEnum("com.elvovia.ad.FiveAdFormat", "INTERSTITIAL_LANDSCAPE"),
                    ClassUtils.getEnum("com.elvovia.ad.FiveAdFormat", "INTERSTITIAL_PORTRAIT")));

            Field test = config.getClass().getField("isTest");
            test.set(config, this.enableTestMode);

            Class<?> fiveAdClass = Class.forName("com.elvovia.ad.FiveAd");
            Method initialize = fiveAdClass.getMethod("initialize", Context.class, config.getClass());
            // initialize is static, so the call has a null receiver.
            initialize.invoke(null, this.context, config);

            Method getSingleton = Class.forName("com.elvovia.ad.FiveAd").getMethod("getSingleton");
            Object singleton = getSingleton.invoke(null);
            Method enableLoading = Class.forName("com.elvovia.ad.FiveAd").getMethod("enableLoading", boolean.class);
            enableLoading.invoke(singleton, true);

            boolean immediately = false;

            // The static flag is set only by the first instance in the process. That instance
            // loads after 3000 ms; every later instance loads at once.
            if (!interstitialInitialized) {
                //初回のみ3秒遅らせて読み込む
                interstitialInitialized = true;
                immediately = true;
            }

            if (immediately) {
                // new Handler() binds to the calling thread's Looper, so the delayed load runs on
                // that thread.
                loadHandler = new Handler();
                loadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadInterstitial();
                    }
                }, 3000);

            } else {
                loadInterstitial();
            }

        } catch (NoSuchMethodException | ClassNotFoundException | InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchFieldException e) {
            e.printStackTrace();
            canStar = false;
        }

        // True only means setup succeeded. Failures in loadInterstitial reach the listener, not
        // this result.
        return canStar;
    }

    @Override
    public void startProcess() {

        if (interstitialAd != null) {
            try {
                Method method = Class.forName("com.elvovia.ad.FiveAdInterstitial").getMethod("show");
                method.invoke(interstitialAd);

                // onShowInterstitial is reported right after show returns without throwing.
                listener.onShowInterstitial();

                // Clears the request so that a later LOADED callback does not show the ad again.
                showRequested = false;

            } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InvocationTargetException e) {

                errorProcess(e);

                listener.onFailedToReceiveAd();
            }

        } else {
            // Deferred: FiveAdListenerHandler calls startProcess when the ad reports LOADED.
            showRequested = true;
        }
    }

    @Override
    public void stopProcess() {
    }

    @Override
    public void finishProcess() {

        showRequested = false;
        if (loadHandler != null) {
            // Cancels a pending delayed loadInterstitial so that it cannot run after finish.
            loadHandler.removeCallbacksAndMessages(null);
        }
        interstitialAd = null;
    }

    /**
     * Dispatches FiveAdListener calls by method name. Each name check is independent of the
     * others.
     */
    private class FiveAdListenerHandler implements InvocationHandler {

        FiveInterstitialMediation mediation;

        public FiveAdListenerHandler() {
            mediation = FiveInterstitialMediation.this;
        }

        @Override
        public Object invoke(Object o, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

            try {
                String name = method.getName();
                LogUtils.d(String.format("%s called.", name));

                if (name.equals("onFiveAdLoad")) {
                    Method stateMethod = Class.forName("com.elvovia.ad.FiveAdInterstitial").getMethod("getState");
                    // The state is compared by its toString name. States other than LOADED and
                    // ERROR are ignored.
                    String state = stateMethod.invoke(mediation.interstitialAd).toString();

                    if ("LOADED".equals(state)) {
                        mediation.listener.onReceiveAd();

                        if (mediation.showRequested) {
                            mediation.startProcess();
                        }

                    } else if ("ERROR".equals(state)) {
                        mediation.listener.onFailedToReceiveAd();
                    }
                }

                if (name.equals("onFiveAdError")) {
                    if(args != null && 1 < args.length) {
                        // The second argument, when present, is logged as the error code.
                        LogUtils.d(String.format("ErrorCode : %s", args[1].toString()));
                    }
                    mediation.listener.onFailedToReceiveAd();
                }

                if (name.equals("onFiveAdClick")) {
                    mediation.listener.onClickAd();
                }

                if (name.equals("onFiveAdClose")) {
                    mediation.listener.onCloseInterstitial();
                }

                if (name.equals("onFiveAdViewThrough")) {
                    mediation.listener.onCompleteMovieAd();
                }

                if (name.equals("onFiveAdReplay")) {
                    mediation.listener.onReplayMovieAd();
                }

            } catch (NullPointerException e) {
                // Invoking getState after finishProcess has nulled interstitialAd throws a
                // NullPointerException. It is printed here, and the callback returns null.
                e.printStackTrace();
            }

            return null;
        }
    }

    private void loadInterstitial() {
        try {
            Class<?> FiveAdInterstitial = Class.forName("com.elvovia.ad.FiveAdInterstitial");
            Constructor<?> constructor = FiveAdInterstitial.getConstructor(Activity.class, String.class);
            // The context is passed where the constructor takes an Activity, so it must be an
            // Activity.
            interstitialAd = constructor.newInstance(context, this.adId);
            Method loadAd = Class.forName("com.elvovia.ad.FiveAdInterstitial").getMethod("loadAd");
            loadAd.invoke(interstitialAd);

            Class<?> fiveAdListener = Class.forName("com.elvovia.ad.FiveAdListener");
            Method setListener = interstitialAd.getClass().getMethod("setListener", fiveAdListener);
            InvocationHandler handler = new FiveAdListenerHandler();
            Object proxy = Proxy.newProxyInstance(fiveAdListener.getClassLoader(), new Class[]{fiveAdListener}, handler);
            setListener.invoke(interstitialAd, proxy);
        } catch (NoSuchMethodException | ClassNotFoundException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            LogUtils.w("not found five classes.");
            e.printStackTrace();
            // A failure after the delay cannot change loadProcess's result, so it is reported
            // here.
            listener.onFailedToReceiveAd();
        }
    }
}
