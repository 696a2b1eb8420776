/*
 * Bridges a reward-ad mediation slot to the Unity Ads classes purely through reflection, so a
 * missing class ends as a failed load rather than a link error. loadProcess installs a
 * dynamic-proxy listener, then either updates the existing session and reports the ad as received,
 * or initialises the library. startProcess shows the ad when the library says it can. Otherwise it
 * sets pendingStart, so the next successful fetch or load shows it. UnityAdsListenerHandler maps
 * the library's callbacks onto the inherited listener.
 */
package com.socdm.d.adgeneration.mediation.reward;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

import com.socdm.d.adgeneration.utils.JsonUtils;
import com.socdm.d.adgeneration.utils.LogUtils;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class UnityAdsMediation extends ADGRewardMediation {

    // Set when show was requested before the ad could be shown
    private boolean pendingStart = false;

    /**
     * Handles each call on the proxy built in loadProcess by method name alone; names that match
     * no case are ignored, and null is always returned.
     */
    private class UnityAdsListenerHandler implements InvocationHandler {

        private UnityAdsMediation mediation = UnityAdsMediation.this;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String methodName = method.getName();
            LogUtils.d(String.format("%s called.", methodName));
            switch(methodName) {
                case "onShow":
                    mediation.listener.onShowInterstitial();
                    break;
                case "onHide":
                    mediation.listener.onCloseInterstitial();
                    break;
                case "onVideoStarted":
                    mediation.listener.onShowRewardAd();
                    break;
                case "onVideoCompleted":
                    // Arguments are taken by position, the first as the item key and the second as
                    // the skipped flag, and forwarded in a map under those names.
                    String itemKey = (String) args[0];
                    boolean skipped = (boolean) args[1];

                    Map<String, Object> rewardParam = new HashMap<String, Object>();
                    rewardParam.put("itemKey", itemKey);
                    rewardParam.put("skipped", skipped);

                    mediation.listener.onCompleteRewardAd(rewardParam);
                    break;
                case "onFetchCompleted":
                    mediation.listener.onReceiveAd();
                    // Retries a show that startProcess deferred; startProcess clears the flag only
                    // once it actually shows.
                    if(pendingStart) {
                        mediation.startProcess();
                    }
                    break;
                case "onFetchFailed":
                    mediation.listener.onFailedToReceiveAd();
                    break;
            }
            return null;
        }
    }

    /**
     * Reflection failures propagate, so each caller's catch block decides whether they mean a
     * failed load or just a log.
     */
    private static boolean canShowAd() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> unityAds = Class.forName("com.unity3d.ads.android.UnityAds");
        return (boolean) unityAds.getMethod("canShow").invoke(null);
    }

    @Override
    public boolean checkOSVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public boolean loadProcess() {
        boolean isSuccess = true;
        try {
            Class<?> unityAds = Class.forName("com.unity3d.ads.android.UnityAds");
            Class<?> unityAdsListener = Class.forName("com.unity3d.ads.android.IUnityAdsListener");

            unityAds.getMethod("setTestMode", boolean.class).invoke(null, testMode);

            // Each load builds a fresh proxy that routes its calls to a new handler, and passes it
            // to either setListener or init.
            Object instance = createProxyInstance(unityAdsListener, new UnityAdsListenerHandler());
            // If an ad is ready, init is skipped: the proxy replaces the listener, the library's
            // activity and context fields are pointed at this context, and readiness is reported
            // at once.
            if(canShowAd()) {
                unityAds.getMethod("setListener", unityAdsListener).invoke(null, instance);

                Class<?> unityAdsProperties = Class.forName("com.unity3d.ads.android.properties.UnityAdsProperties");
                Object unityAdsPropertiesInstance = unityAdsProperties.getConstructor().newInstance();
                Field baseActivity = unityAdsPropertiesInstance.getClass().getField("BASE_ACTIVITY");
                Field applicationContext = unityAdsPropertiesInstance.getClass().getField("APPLICATION_CONTEXT");
                Field currentActivity = unityAdsPropertiesInstance.getClass().getField("CURRENT_ACTIVITY");
                baseActivity.set(unityAdsPropertiesInstance, new WeakReference(context));
                applicationContext.set(unityAdsPropertiesInstance, context.getApplicationContext());
                currentActivity.set(unityAdsPropertiesInstance, new WeakReference(context));

                listener.onReceiveAd();

                if(pendingStart) {
                    startProcess();
                }
            } else {
                // Otherwise the outcome of the load arrives later through the proxy's
                // onFetchCompleted or onFetchFailed.
                LogUtils.d("first load");
                unityAds.getMethod("init", Activity.class, String.class, unityAdsListener).invoke(null, context, adId, instance);
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | InstantiationException | NoSuchFieldException e) {
            // Any reflection failure, a missing library included, counts as a failed load and
            // makes this method return false.
            listener.onFailedToReceiveAd();
            e.printStackTrace();
            LogUtils.w("not found unity ads classes.");
            isSuccess = false;
        }
        return isSuccess;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void startProcess() {
        try {
            Class<?> unityAds = Class.forName("com.unity3d.ads.android.UnityAds");
            // The zone comes from the JSON param, where a missing key yields an empty string, and
            // it is set on every call, whether the show runs or is deferred.
            JSONObject jsonObject = JsonUtils.fromJson(param);
            String zone = jsonObject.optString("zone");
            unityAds.getMethod("setZone", String.class).invoke(null, zone);
            Method show = unityAds.getMethod("show", Map.class);

            // When the ad is not ready, the show is deferred through pendingStart.
            if(canShowAd()) {
                pendingStart = false;

                Map<String, Boolean> options = new HashMap<>();
                // The option key is read from the library's own constant rather than hard-coded.
                Field useDeviceOrientationOption = unityAds.getDeclaredField("UNITY_ADS_OPTION_VIDEO_USES_DEVICE_ORIENTATION");
                options.put((String)useDeviceOrientationOption.get(null), true);

                show.invoke(null, options);
            } else {
                pendingStart = true;
            }
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException | NoSuchFieldException e) {
            // Failures are only printed, and unlike loadProcess no listener event fires.
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void stopProcess() {
        try {
            Class<?> unityAds = Class.forName("com.unity3d.ads.android.UnityAds");
            unityAds.getMethod("hide").invoke(null);
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
