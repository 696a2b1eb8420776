/*
 * Runs the AdColony SDK entirely through reflection. loadProcess configures the SDK for the app id
 * and zone, registers process-wide availability and reward listeners once, and reports readiness
 * at once if the zone is already active. startProcess shows a fresh V4VC ad with its own listener,
 * and stopProcess cancels the video. The static fields current, adShown and listenersAdded are
 * shared by all instances. Availability events are suppressed while an ad is on screen.
 */
package com.socdm.d.adgeneration.mediation.reward;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

import com.socdm.d.adgeneration.utils.JsonUtils;
import com.socdm.d.adgeneration.utils.LogUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AdColonyMediation extends ADGRewardMediation {
    /**
     * Set true after show succeeds and back to false when the attempt finishes. While it is true,
     * availability changes do not report onReceiveAd.
     */
    private static boolean adShown = false;

    /**
     * The SDK keeps its listeners for the process, so they are added once and speak for the
     * instance that loaded last.
     */
    private static AdColonyMediation current = null;
    /**
     * Guards registration so the listener proxies reach the SDK at most once per process. Later
     * loads only update current.
     */
    private static boolean listenersAdded = false;

    @Override
    public boolean checkOSVersion() {
        // Requires ICE_CREAM_SANDWICH (API 14) or newer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public boolean loadProcess() {
        final String appId = adId;
        final String zoneId = JsonUtils.fromJson(param).optString("zoneId");
        boolean result = true;

        // Get Class
        try {
            Class<?> Adcolony = Class.forName("com.jirbo.adcolony.AdColony");
            Class<?> AdColonyAdAvailabilityListener = Class.forName("com.jirbo.adcolony.AdColonyAdAvailabilityListener");
            Class<?> AdColonyV4VCListener = Class.forName("com.jirbo.adcolony.AdColonyV4VCListener");

            // Get Handler
            Object availabilityListener = createProxyInstance(AdColonyAdAvailabilityListener, new AvailabilityListenerHandler());
            Object v4vcListener = createProxyInstance(AdColonyV4VCListener, new AdColonyV4VCListenerHandler());

            // Get Method
            Method addAdAvailabilityListener = Adcolony.getMethod("addAdAvailabilityListener", AdColonyAdAvailabilityListener);
            Method addV4VCListener = Adcolony.getMethod("addV4VCListener", AdColonyV4VCListener);
            Method configure = Adcolony.getMethod("configure", Activity.class, String.class, String.class, String[].class);
            Method statusForZone = Adcolony.getMethod("statusForZone", String.class);

            // Run Method
            configure.invoke(null, context, "version:1.0,store:google", appId, new String[]{zoneId});
            // Set before registering so that callbacks arriving through the shared proxies reach
            // this instance. For example, if instance A registered first and instance B loads
            // later, A's proxies now deliver to B.
            current = this;
            if (!listenersAdded) {
                addAdAvailabilityListener.invoke(null, availabilityListener);
                addV4VCListener.invoke(null, v4vcListener);
                listenersAdded = true;
            }

            String status = (String) statusForZone.invoke(null, zoneId);
            // An "active" zone is announced immediately. Any other status leaves readiness to the
            // availability callback.
            if(status.equals("active")) {
                listener.onReceiveAd();
            }

        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
            LogUtils.w("not found adcolony classes.");
            result = false;
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void startProcess() {
        try {
            // A new V4VC ad object is created per show. Its listener proxy is bound to this
            // instance, not to current.
            Class<?> ADcolonyV4VCAd = Class.forName("com.jirbo.adcolony.AdColonyV4VCAd");
            Class<?> AdColonyAdListener = Class.forName("com.jirbo.adcolony.AdColonyAdListener");

            Object v4vcAd = ADcolonyV4VCAd.getConstructor().newInstance();
            Object adColonyAdListenerHandler = createProxyInstance(AdColonyAdListener, new AdColonyAdListenerHandler());

            Method withListener = ADcolonyV4VCAd.getMethod("withListener", AdColonyAdListener);
            Method show = ADcolonyV4VCAd.getMethod("show");

            withListener.invoke(v4vcAd, adColonyAdListenerHandler);
            show.invoke(v4vcAd);

            // Only reached when show returned without throwing. A failure instead reports
            // onFailedToReceiveAd and leaves adShown false.
            adShown = true;
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException e ) {
            listener.onFailedToReceiveAd();
            e.printStackTrace();
        };
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void stopProcess() {
        try {
            Class<?> Adcolony = Class.forName("com.jirbo.adcolony.AdColony");
            Method cancelVideo = Adcolony.getMethod("cancelVideo");
            cancelVideo.invoke(null);
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e ) {
            e.printStackTrace();
        };
    }

    // Listener (Invocation Handler)
    private class AvailabilityListenerHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Uses the static current rather than the enclosing instance because this handler is
            // registered once and outlives the instance that created it.
            AdColonyMediation mediation = AdColonyMediation.current;
            final String method_name = method.getName();
            LogUtils.d(String.format("%s called.", method_name));

            switch (method_name) {
                case "onAdColonyAdAvailabilityChange":
                    Boolean availability = (Boolean) args[0];
                    // Unboxes args[0]. Readiness is reported only when an ad becomes available and
                    // none is being shown.
                    if(availability && !AdColonyMediation.adShown) {
                        // 広告のロード完了時
                        mediation.listener.onReceiveAd();
                    }

                    break;
            }
            return null;
        }
    }

    private class AdColonyV4VCListenerHandler implements InvocationHandler {
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Like the availability handler, this handler follows current because it is registered
            // once for the process.
            AdColonyMediation mediation = AdColonyMediation.current;
            final String method_name = method.getName();
            LogUtils.d(String.format("%s called.", method_name));

            switch (method_name) {
                case "onAdColonyV4VCReward":
                    // Get Class
                    final Object reward = args[0];
                    try {
                        // Get Method
                        Method isSuccess = reward.getClass().getMethod("success");
                        Method amount = reward.getClass().getMethod("amount");
                        Method name = reward.getClass().getMethod("name");

                        if ((Boolean) isSuccess.invoke(reward)) {
                            // 動画の再生中に得たパラメータを取得
                            Map params = new HashMap();
                            params.put("amount", amount.invoke(reward));
                            params.put("name", name.invoke(reward));
                            mediation.listener.onCompleteRewardAd(params);
                        }
                    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            return null;
        }
    }

    private class AdColonyAdListenerHandler implements InvocationHandler{
        /**
         * Captures the instance that started the show, so show and close events go to its listener
         * even if another instance later becomes current.
         */
        private AdColonyMediation mediation = AdColonyMediation.this;

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            final String method_name = method.getName();
            LogUtils.d(String.format("%s called.", method_name));

            switch (method_name) {
                case "onAdColonyAdStarted":
                    // Adの再生が始まった時

                    try {
                        Class<?> Adcolony = Class.forName("com.jirbo.adcolony.AdColony");
                        Method pause = Adcolony.getMethod("pause");
                        pause.invoke(null);
                    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                    mediation.listener.onShowInterstitial();
                    mediation.listener.onShowRewardAd();
                    break;

                case "onAdColonyAdAttemptFinished":
                    // Adの再生が終わった時
                    try {
                        Class<?> Adcolony = Class.forName("com.jirbo.adcolony.AdColony");
                        Method resume = Adcolony.getMethod("resume", Activity.class);
                        resume.invoke(null, mediation.context);
                    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException | ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                    mediation.listener.onCloseInterstitial();
                    AdColonyMediation.adShown = false;
                    break;
            }
            return null;
        }
    }
}
