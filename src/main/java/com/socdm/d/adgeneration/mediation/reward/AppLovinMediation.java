/*
 * Drives the AppLovin SDK through reflection to load and show an incentivized interstitial.
 * loadProcess builds SDK settings, gets an SDK instance keyed by adId, creates the ad object and
 * preloads it, and the load result arrives asynchronously through a proxy listener. startProcess
 * shows the ad only if it reports ready, wiring four proxy listeners for reward, playback, display
 * and click. A verified reward is stored and delivered only once playback ends. The ad field
 * created by loadProcess is required by startProcess and stopProcess.
 */
package com.socdm.d.adgeneration.mediation.reward;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.socdm.d.adgeneration.utils.LogUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AppLovinMediation extends ADGRewardMediation {
    /**
     * Set by loadProcess. startProcess and stopProcess call getClass on it, so they depend on a
     * prior successful load.
     */
    private Object ad;
    /**
     * Set when a reward is verified and cleared when playback ends, so each verified reward is
     * delivered at most once, after the video.
     */
    private boolean rewardPending;
    private Map rewardParams;

    @Override
    public boolean checkOSVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public boolean loadProcess() {
        boolean result = true;

        // Get/Set Method
        try {
            // Settings are built first because getInstance takes them as an argument.
            Object settings = Class.forName("com.applovin.sdk.AppLovinSdkSettings").getConstructor().newInstance();
            settings.getClass().getMethod("setAutoPreloadSizes", String.class).invoke(settings, "INTER");
            settings.getClass().getMethod("setAutoPreloadTypes", String.class).invoke(settings, "REGULAR,REWARD");
            // adId serves as the key passed to getInstance, together with the settings and
            // context.
            Object sdk = Class.forName("com.applovin.sdk.AppLovinSdk").getMethod("getInstance", String.class, Class.forName("com.applovin.sdk.AppLovinSdkSettings"), Context.class).invoke(null, adId, settings, context);
            ad = Class.forName("com.applovin.adview.AppLovinIncentivizedInterstitial").getMethod("create", Class.forName("com.applovin.sdk.AppLovinSdk")).invoke(null, sdk);

            Class<?> AppLovinAdLoadListener = Class.forName("com.applovin.sdk.AppLovinAdLoadListener");
            Object listener = createProxyInstance(AppLovinAdLoadListener, new AppLovinAdLoadHandler());
            // preload returns at once. adReceived or failedToReceiveAd later reaches
            // AppLovinAdLoadHandler.
            Class.forName("com.applovin.adview.AppLovinIncentivizedInterstitial").getMethod("preload", AppLovinAdLoadListener).invoke(ad, listener);

        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
            e.printStackTrace();
            LogUtils.w("not found applovin classes.");
            result = false;
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void startProcess() {
        try {
            // 準備が完了しているかチェック
            Boolean isAdReadyToDisplay = Boolean.valueOf(ad.getClass().getMethod("isAdReadyToDisplay").invoke(ad).toString());

            // When the ad is not ready, nothing is shown and no callback fires.
            if(isAdReadyToDisplay) {
                Class<?> AppLovinAdRewardListener = Class.forName("com.applovin.sdk.AppLovinAdRewardListener");
                Class<?> AppLovinAdVideoPlaybackListener = Class.forName("com.applovin.sdk.AppLovinAdVideoPlaybackListener");
                Class<?> AppLovinAdDisplayListener =  Class.forName("com.applovin.sdk.AppLovinAdDisplayListener");
                Class<?> AppLovinAdClickListener = Class.forName("com.applovin.sdk.AppLovinAdClickListener");

                // Get Listener
                Object appLovinAdRewardListenerHandler = createProxyInstance(AppLovinAdRewardListener, new AppLovinAdRewardHandler());
                Object appLovinVideoPlaybackListenerHandler = createProxyInstance(AppLovinAdVideoPlaybackListener, new AppLovinAdVideoPlaybackHandler());
                Object appLovinAdDisplayListenerHandler = createProxyInstance(AppLovinAdDisplayListener, new AppLovinAdDisplayHandler());
                Object appLovinAdClickListenerHandler = createProxyInstance(AppLovinAdClickListener, new AppLovinAdClickHandler());

                // Get Method
                Method show = ad.getClass().getMethod("show", Activity.class, AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener, AppLovinAdDisplayListener, AppLovinAdClickListener);

                // Run Method
                show.invoke(ad, context, appLovinAdRewardListenerHandler, appLovinVideoPlaybackListenerHandler, appLovinAdDisplayListenerHandler, appLovinAdClickListenerHandler);
                // Fired once show returns. onShowRewardAd comes separately from the display
                // handler's adDisplayed.
                listener.onShowInterstitial();
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e ) {
            // A reflection failure during show is reported as a failure to receive the ad.
            listener.onFailedToReceiveAd();
            e.printStackTrace();
        };
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void stopProcess() {
        try {
            Method dismiss = ad.getClass().getMethod("dismiss");
            dismiss.invoke(ad);
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e){
            e.printStackTrace();
        };
    }

    // Listener (Invocation Handler)
    private class AppLovinAdLoadHandler implements InvocationHandler{
        private AppLovinMediation mediation = AppLovinMediation.this;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args){
            final String method_name = method.getName();
            LogUtils.d(String.format("%s called.", method_name));

            if("adReceived".equals(method_name)){
                // 広告のロード完了時
                mediation.listener.onReceiveAd();
            } else if("failedToReceiveAd".equals(method_name)){
                // 広告のロードに失敗した時
                mediation.listener.onFailedToReceiveAd();

                LogUtils.d(String.format("Rewarded video failed to load with error code : %s", args[0]));
            }

            return null;
        }
    }

    private class AppLovinAdRewardHandler implements InvocationHandler{
        private AppLovinMediation mediation = AppLovinMediation.this;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args){
            final String method_name = method.getName();
            LogUtils.d(String.format("%s called.", method_name));

            switch(method_name) {
                // All four rejection or failure outcomes are reported as onFailedToReceiveAd.
                case "userOverQuota":
                case "userRewardRejected":
                case "validationRequestFailed":
                case "userDeclinedToViewAd":
                    mediation.listener.onFailedToReceiveAd();
                    break;
                case "userRewardVerified":
                    // Only a HashMap in args[1] is accepted. Any other value leaves no reward
                    // pending, so playback end delivers nothing.
                    if(args[1] instanceof HashMap){
                        rewardParams = (Map) args[1];
                        rewardPending = true;
                    }
                    break;
            }
            return null;
        }
    }

    private class AppLovinAdVideoPlaybackHandler implements InvocationHandler{
        private AppLovinMediation mediation = AppLovinMediation.this;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args){
            final String method_name = method.getName();
            LogUtils.d(String.format("%s called.", method_name));

            switch(method_name) {
                case "videoPlaybackBegan":
                    break;
                case "videoPlaybackEnded":
                    // 動画の再生が終了した時
                    if(rewardPending) {
                        rewardPending = false;
                        String currency = (String) rewardParams.get("currency");
                        String amount = (String) rewardParams.get("amount");
                        Map params = new HashMap();
                        params.put("currency", currency);
                        params.put("amount", amount);
                        mediation.listener.onCompleteRewardAd(params);
                    }
                    break;
            }
            return null;
        }
    }

    private class AppLovinAdDisplayHandler implements InvocationHandler{
        private AppLovinMediation mediation = AppLovinMediation.this;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args){
            final String method_name = method.getName();
            LogUtils.d(String.format("%s called.", method_name));

            switch(method_name) {
                // adDisplayed maps to onShowRewardAd and adHidden to onCloseInterstitial.
                case "adDisplayed":
                    mediation.listener.onShowRewardAd();
                    break;
                case "adHidden":
                    mediation.listener.onCloseInterstitial();
                    break;
            }
            return null;
        }
    }

    private class AppLovinAdClickHandler implements InvocationHandler{
        @Override
        public Object invoke(Object proxy, Method method, Object[] args){
            final String method_name = method.getName();
            LogUtils.d(String.format("%s called.", method_name));

            // Clicks are only logged by the line above; no listener event is sent.
            switch(method_name) {
                case "adClicked":
                    // ロガーで対応
                    break;
            }
            return null;
        }
    }
}
