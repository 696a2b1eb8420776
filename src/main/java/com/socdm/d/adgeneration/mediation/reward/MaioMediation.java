/*
 * Drives maio through the wrapper class com.socdm.d.adgeneration.extra.Maio, called by reflection.
 * loadProcess stores the zone, sets test mode and a proxy listener, then either posts onReceiveAd
 * when the zone can already show or calls init. Once init completes, onInitialized produces
 * onReceiveAd. startProcess shows the zone only when it can show, and the proxy maps wrapper
 * callbacks to listener events.
 */
package com.socdm.d.adgeneration.mediation.reward;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;

import com.socdm.d.adgeneration.utils.JsonUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MaioMediation extends ADGRewardMediation {
    private String appId;
    private String zoneId;

    /**
     * Calls the wrapper's static canshow for zoneId and unboxes the result. zoneId is set only by
     * loadProcess, so that must run first.
     */
    private boolean canAdShow() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> ADGMaio = Class.forName("com.socdm.d.adgeneration.extra.Maio");
        Method canshow = ADGMaio.getMethod("canshow", String.class);
        return (Boolean)canshow.invoke(null, zoneId);
    }

    @Override
    public boolean checkOSVersion() {
        // Requires JELLY_BEAN (API 16) or newer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public boolean loadProcess() {
        boolean result = true;
        appId = adId;
        zoneId = JsonUtils.fromJson(param).optString("zoneId");

        // Get Class
        try {
            Class<?> Maio = Class.forName("com.socdm.d.adgeneration.extra.Maio");
            Class<?> MaioListener = Class.forName("com.socdm.d.adgeneration.extra.MaioListener");

            // Get Handler
            Object MaioListenerHandler = createProxyInstance(MaioListener, new MaioListenerHandler());

            // Get Method
            Method setTestMode = Maio.getMethod("setTestMode", boolean.class);
            Method setListener = Maio.getMethod("setListener", MaioListener);

            // The Boolean testMode field is unboxed into the boolean parameter.
            setTestMode.invoke(null, testMode);
            setListener.invoke(null, MaioListenerHandler);

            if(canAdShow()) {
                // A Handler created here binds to the calling thread's Looper. Posting defers
                // onReceiveAd until loadProcess has returned its result, so the caller sees the
                // load result before the ready event.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceiveAd();
                    }
                });
            } else {
                // context is passed where init declares an Activity, so it must be one.
                Method init = Maio.getMethod("init", Activity.class, String.class);
                init.invoke(null, context, appId);
            }

        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void startProcess() {
        try {
            if(canAdShow()) {
                // onShowInterstitial fires before show is invoked, and only if the zone can show.
                listener.onShowInterstitial();

                Class<?> Maio = Class.forName("com.socdm.d.adgeneration.extra.Maio");
                Method show = Maio.getMethod("show", String.class);
                show.invoke(null, zoneId);
            }
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | ClassNotFoundException e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopProcess() {}

    // Listener (Invocation Handler)
    private class MaioListenerHandler implements InvocationHandler {
        private MaioMediation mediation = MaioMediation.this;
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {

            // onFinishedAd forwards args 0 to 3 as playtime, skipped, duration and zoneId whatever
            // the skipped value, so the receiver must check it. onChangedCanShow, onStartedAd and
            // onClickedAd are ignored.
            switch (method.getName()) {
                case "onInitialized":
                    mediation.listener.onReceiveAd();
                    break;
                case "onChangedCanShow":
                    break;
                case "onOpenAd":
                    mediation.listener.onShowRewardAd();
                    break;
                case "onStartedAd":
                    break;
                case "onFinishedAd":
                    Map params = new HashMap();
                    params.put("playtime", args[0]);
                    params.put("skipped", args[1]);
                    params.put("duration", args[2]);
                    params.put("zoneId", args[3]);
                    mediation.listener.onCompleteRewardAd(params);
                    break;
                case "onClickedAd":
                    break;
                case "onClosedAd":
                    mediation.listener.onCloseInterstitial();
                    break;
                case "onFailed":
                    mediation.listener.onFailedToReceiveAd();
                    break;
            }
            return null;
        }
    }
}
