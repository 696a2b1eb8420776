/*
 * Fetches Audience Network native ads through reflection, so the SDK is reached only by class name
 * at run time. loadProcess picks one of two paths from the JSON in param. With type 2 it builds a
 * NativeAdsManager and requests ads at once. Otherwise it builds a single NativeAd, which
 * startProcess loads later. SDK callbacks arrive through dynamic proxies whose handlers forward to
 * the shared listener, place scroll views in container or hand the raw ad objects back. A static
 * error timestamp, set by either handler, blocks every instance from loading for 15 seconds, and
 * finishProcess clears the ad fields so that late callbacks are dropped.
 */
package com.socdm.d.adgeneration.mediation;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import com.socdm.d.adgeneration.utils.ClassUtils;
import com.socdm.d.adgeneration.utils.DisplayUtils;
import com.socdm.d.adgeneration.utils.JsonUtils;
import com.socdm.d.adgeneration.utils.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.EnumSet;

import org.json.JSONObject;

public class AudienceNetworkNativeMediation extends ADGNativeInterfaceChild {

    //region define

    private Object nativeAd;
    /**
     * Epoch seconds of the last SDK error, shared by all instances because it is static. Zero
     * means no error yet, so the first load is never throttled.
     */
    private static long lastErrorTime = 0;
    /**
     * Set only on the manager path. While it is non-null, NativeAdsManagerListener still acts on
     * callbacks.
     */
    private Object adsManager;
    /**
     * Scroll view that the manager path adds to container, kept so that finishProcess can remove
     * it.
     */
    private Object adView = null;

    //endregion

    @Override
    public boolean checkOSVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    @Override
    public boolean loadProcess() {

        boolean canStart = true;

        try {
            long errorDelaySec = 15;
            long currentSec = (System.currentTimeMillis() / 1000);

            // Throttle example: after an error at second 1000, a call at 1014 returns false (1014
            // < 1015) and a call at 1015 goes ahead.
            if (currentSec < lastErrorTime + errorDelaySec) {
                canStart = false;
                return canStart;
            }


            String json = param;
            // Type 2 selects the manager path, and its result becomes this method's result. A null
            // or empty param falls to the single-ad path.
            if (json != null && !json.isEmpty() && JsonUtils.fromJson(json).optInt("type") == 2) {
                //広告取得自動化機能
                canStart = initAdsManager();
            } else {
                //通常の広告取得
                Class<?> nativeAdClass = Class.forName("com.facebook.ads.NativeAd");
                Constructor<?> contractor = nativeAdClass.getConstructor(Context.class, String.class);

                // Only the object is created here; the request itself is sent later by
                // startProcess.
                nativeAd = contractor.newInstance(context, this.adId);

                //Listener取付け
                Class<?> adListenerClass = Class.forName("com.facebook.ads.AdListener");
                InvocationHandler handler = new AdListenerHandler();
                // The proxy implements AdListener, so each SDK callback reaches
                // AdListenerHandler.invoke with the method's name.
                Object proxy = Proxy.newProxyInstance(adListenerClass.getClassLoader(), new Class[]{adListenerClass}, handler);

                Method set = nativeAd.getClass().getMethod("setAdListener", adListenerClass);
                set.invoke(nativeAd, proxy);
            }
        } catch (ClassNotFoundException | ClassCastException | IllegalAccessException | InstantiationException | InvocationTargetException | IllegalArgumentException | NoSuchMethodException e) {
            // errorProcess also nulls nativeAd, so a later startProcess sends nothing.
            errorProcess(e);
            canStart = false;
            LogUtils.w("not found AudienceNetwork classes.");
        }
        return canStart;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean initAdsManager() {

        boolean ret = true;
        String json = param;

        // 広告取得数
        JSONObject ext = JsonUtils.fromJson(json).optJSONObject("ext");
        // A missing ext gives a count of 0, which is passed unchanged to the manager constructor.
        int adCount = ext != null ? ext.optInt("count") : 0;

        try {
            Class<?> adsManagerClass = Class.forName("com.facebook.ads.NativeAdsManager");
            Constructor<?> constructor = adsManagerClass.getConstructor(new Class[]{Context.class, String.class, int.class});
            adsManager = constructor.newInstance(this.context, this.adId, adCount);

            //Listener取り付け
            Class<?> adListenerClass = Class.forName("com.facebook.ads.NativeAdsManager$Listener");
            InvocationHandler handler = new NativeAdsManagerListener();
            Object proxy = Proxy.newProxyInstance(adListenerClass.getClassLoader(), new Class[]{adListenerClass}, handler);

            Method setListener = adsManager.getClass().getMethod("setListener", adListenerClass);
            // The listener is attached before the request below, so onAdsLoaded and onAdError are
            // routed to NativeAdsManagerListener.
            setListener.invoke(adsManager, proxy);

            //広告取得要求
            Method getNativeAd = adsManager.getClass().getMethod("loadAds", EnumSet.class);
            // Ads are requested right away. startProcess sends nothing on this path because
            // nativeAd stays null.
            getNativeAd.invoke(adsManager, ClassUtils.getEnumSet("com.facebook.ads.NativeAd$MediaCacheFlag"));
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | ClassNotFoundException | NoSuchMethodException | NoClassDefFoundError e) {
            // Failures here are only printed and make loadProcess return false; unlike the
            // single-ad path, errorProcess is not called.
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    @Override
    public void startProcess() {

        // nativeAd is null on the manager path and after errorProcess; in both cases no request is
        // sent.
        if (nativeAd != null) {
            try {
                Method loadAd = nativeAd.getClass().getMethod("loadAd");
                loadAd.invoke(nativeAd);

            } catch (IllegalAccessException | IllegalArgumentException | NoSuchMethodException | InvocationTargetException e) {
                errorProcess(e);
            }
        }
    }

    @Override
    public void stopProcess() {
    }

    @Override
    public void finishProcess() {

        if (nativeAd != null) {
            try {
                Method destroy = nativeAd.getClass().getMethod("destroy");
                destroy.invoke(nativeAd);

            } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException | NoSuchMethodException e) {
                errorProcess(e);
            }
        }

        if (adView != null) {
            // Only the manager path ever sets adView.
            container.removeView((View) adView);
            adView = null;
        }

        // With nativeAd null, AdListenerHandler ignores any callback that still arrives.
        nativeAd = null;

        // With adsManager null, NativeAdsManagerListener ignores any later callback.
        adsManager = null;
    }

    @Override
    public void errorProcess(Exception e) {
        super.errorProcess(e);
        // Clearing nativeAd turns a later startProcess, finishProcess destroy call and
        // AdListenerHandler callback into no-ops.
        nativeAd = null;
    }

    /**
     * Receives every AdListener call made on the proxy and dispatches on the method name. All
     * calls are ignored once nativeAd is null.
     */
    private class AdListenerHandler implements InvocationHandler {

        AudienceNetworkNativeMediation mediation;

        public AdListenerHandler() {
            mediation = AudienceNetworkNativeMediation.this;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {

            String name = method.getName();
            LogUtils.d(String.format("%s called.", name));

            if (mediation.nativeAd != null) {
                if (name.equals("onAdLoaded")) {

                    Object loadAd = null;
                    if (args.length > 0) {
                        loadAd = args[0];
                    }

                    // Forwards only when the loaded object equals this instance's own nativeAd,
                    // and passes that ad object itself to the listener.
                    if (loadAd != null && loadAd.equals(mediation.nativeAd)) {
                        mediation.listener.onReceiveAd(loadAd);
                    }

                } else if (name.equals("onAdClicked")) {
                    mediation.listener.onClickAd();

                } else if (name.equals("onError")) {
                    // The code and message are read only when the second argument is an AdError.
                    // They are logged and not passed on.
                    if (args.length > 1 && args[1].getClass().getName().equals("com.facebook.ads.AdError")) {
                        Class<?> adError = args[1].getClass();

                        try {
                            Method error = adError.getMethod("getErrorCode");
                            int errorCode = (int) error.invoke(args[1]);
                            Method msg = adError.getMethod("getErrorMessage");
                            String errorMessage = (String) msg.invoke(args[1]);

                            LogUtils.d(String.format("Code:%s, Message:%s", errorCode, errorMessage));

                        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }

                    // Starts the 15-second block checked in loadProcess. Because the field is
                    // static, the block covers every instance.
                    lastErrorTime = (System.currentTimeMillis() / 1000);

                    mediation.listener.onFailedToReceiveAd();
                }
            }

            return null;
        }
    }

    /**
     * Handles NativeAdsManager.Listener calls made on the proxy. Nothing happens once
     * finishProcess has nulled adsManager.
     */
    private class NativeAdsManagerListener implements InvocationHandler {

        AudienceNetworkNativeMediation mediation;

        public NativeAdsManagerListener() {
            mediation = AudienceNetworkNativeMediation.this;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {

            if (mediation.adsManager != null) {
                switch (method.getName()) {
                    case "onAdsLoaded":
                        try {
                            Class<?> nativeAdScrollView = Class.forName("com.facebook.ads.NativeAdScrollView");
                            JSONObject ext = JsonUtils.fromJson(mediation.param).optJSONObject("ext");
                            JSONObject attr = ext != null ? ext.optJSONObject("attributes") : null;

                            // Three layouts are possible. With no ext.attributes and isNativeAd
                            // false, the SDK lays out the scroll view itself. With isNativeAd
                            // true, the ad objects are handed over directly. Otherwise attributes
                            // exist and NativeAdViewProvider builds each view.
                            if (attr == null && !mediation.isNativeAd) {
                                //スクロールビュー, 自動レイアウト
                                Class<?> managerClass = Class.forName("com.facebook.ads.NativeAdsManager");
                                Class<?> typeClass = Class.forName("com.facebook.ads.NativeAdView$Type");

                                Constructor<?> constructor = nativeAdScrollView.getConstructor(Context.class, managerClass, typeClass);

                                // resolveViewType also resizes container before the view is added.
                                adView = constructor.newInstance(mediation.context, mediation.adsManager, mediation.resolveViewType(mediation.height));

                                mediation.listener.onReceiveAd();

                                mediation.container.addView((View) adView);

                            } else if (mediation.isNativeAd) {
                                // 広告オブジェクトをそのまま渡す
                                mediation.listener.onReceiveAd(mediation.getNativeAds());

                            } else {
                                // スクロールビュー，独自レイアウト
                                Class<?> provider = Class.forName("com.facebook.ads.NativeAdScrollView$AdViewProvider");
                                Object providerProxy = Proxy.newProxyInstance(provider.getClassLoader(), new Class[]{provider}, new NativeAdViewProvider());
                                Class<?> managerClass = Class.forName("com.facebook.ads.NativeAdsManager");

                                Constructor<?> constructor = nativeAdScrollView.getConstructor(Context.class, managerClass, provider);

                                adView = constructor.newInstance(mediation.context, mediation.adsManager, providerProxy);

                                // No onReceiveAd call is made here; NativeAdViewProvider reports
                                // one on each createView call.
                                mediation.container.addView((View) adView);
                            }
                        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | ClassNotFoundException | InvocationTargetException e) {
                            e.printStackTrace();
                            // Any reflection failure while building the view counts as a failed
                            // load, but it does not set lastErrorTime.
                            mediation.listener.onFailedToReceiveAd();
                        }
                        break;
                    case "onAdError":
                        if (args.length > 0 && args[0].getClass().getName().equals("com.facebook.ads.AdError")) {
                            try {
                                Class<?> adError = args[0].getClass();

                                Method error = adError.getMethod("getErrorCode");
                                int errorCode = (int) error.invoke(args[0]);
                                Method msg = adError.getMethod("getErrorMessage");
                                String errorMessage = (String) msg.invoke(args[0]);

                                LogUtils.d(String.format("Code:%s, Message:%s", errorCode, errorMessage));

                            } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        // Starts the same shared throttle as the single-ad onError path.
                        lastErrorTime = (System.currentTimeMillis() / 1000);
                        mediation.listener.onFailedToReceiveAd();

                        break;
                }
            }

            return null;
        }
    }

    /**
     * Builds and tears down the per-ad views of the custom-layout scroll view. A reflection failure
     * in createView is reported as a failed load, and createView then returns null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private class NativeAdViewProvider implements InvocationHandler {

        AudienceNetworkNativeMediation mediation;

        public NativeAdViewProvider() {
            mediation = AudienceNetworkNativeMediation.this;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {

            Object obj = null;

            // Both createView and destroyView receive the native ad as their first argument.
            if (args != null && args.length > 0) {
                try {
                    Object nativeAd = args[0];

                    switch (method.getName()) {
                        case "createView":
                            Class<?> nativeAdView = Class.forName("com.facebook.ads.NativeAdView");
                            Constructor<?> constructor = nativeAdView.getConstructor();
                            Object realView = constructor.newInstance();

                            Class<?> contexClass = Class.forName("android.content.Context");
                            Class<?> nativeAdClass = Class.forName("com.facebook.ads.NativeAd");
                            Class<?> typeClass = Class.forName("com.facebook.ads.NativeAdView$Type");
                            Class<?> attrClass = Class.forName("com.facebook.ads.NativeAdViewAttributes");

                            Method render = realView.getClass().getMethod("render", contexClass, nativeAdClass, typeClass, attrClass);

                            // render's return value goes back to the scroll view as the created
                            // view. It stays null if an exception is caught below.
                            obj = render.invoke(realView, mediation.context, nativeAd, mediation.resolveViewType(mediation.height), createViewAttributes());

                            // Fires on every createView call, not once per load.
                            mediation.listener.onReceiveAd();
                            break;
                        case "destroyView":
                            Method unregisterView = nativeAd.getClass().getMethod("unregisterView");
                            // Unregisters the ad's view. A failure in this branch is only printed
                            // and is not reported as a failed load.
                            unregisterView.invoke(nativeAd);
                            break;
                    }

                } catch (InstantiationException | IllegalAccessException | InvocationTargetException | ClassNotFoundException | NoSuchMethodException e) {
                    e.printStackTrace();
                    if (method.getName().equals("createView")) {
                        mediation.listener.onFailedToReceiveAd();
                    }
                }

            } else {
                LogUtils.w("not enough arguments.");
            }
            return obj;
        }
    }

    /**
     * Drains the manager: it reads getUniqueNativeAdCount, then calls nextNativeAd that many
     * times, so a count of 3 yields a three-element array. A reflection failure yields an empty
     * array rather than null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Object[] getNativeAds() {

        Object[] ads;

        try {
            Method count = adsManager.getClass().getMethod("getUniqueNativeAdCount");
            int adLength = (Integer) count.invoke(adsManager);

            ads = new Object[adLength];

            Method next = adsManager.getClass().getMethod("nextNativeAd");

            for (int i = 0; i < adLength; i++) {
                ads[i] = next.invoke(adsManager);
            }

        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
            ads = new Object[0];
        }

        return ads;
    }

    /**
     * Maps the slot height in dip to a NativeAdView.Type name. Up to 100 gives HEIGHT_100, 101 to
     * 120 gives HEIGHT_120, 121 to 300 gives HEIGHT_300, 301 to 400 gives HEIGHT_400, and above
     * 400 the name stays HEIGHT_100. For example, 250 dip gives HEIGHT_300. The method also
     * resizes container as a side effect.
     */
    private Enum resolveViewType(int height) {


        int dip = DisplayUtils.getDip(context.getResources(), height);

        String type = "HEIGHT_100";
        if (100 < dip) {

            if (dip <= 120) {
                type = "HEIGHT_120";
            } else if (dip <= 300) {
                type = "HEIGHT_300";
            } else if (dip <= 400) {
                type = "HEIGHT_400";
            }
        }

        // The width is the smaller of container's current width and the configured width, so 1080
        // and 640 give 640. The height is the raw value passed in.
        int width = container.getWidth();
        if (this.width < width) {
            width = this.width;
        }

        container.setLayoutParams(new LinearLayout.LayoutParams(width, height));

        return ClassUtils.getEnum("com.facebook.ads.NativeAdView$Type", type);
    }

    /**
     * Builds NativeAdViewAttributes from ext.attributes. Class and constructor failures return
     * null. The declared exceptions reach NativeAdViewProvider, which reports them as a failed load.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Object createViewAttributes() throws NoSuchMethodException, InvocationTargetException {

        Object attributes = null;

        try {
            // The ext.attributes JSON goes to the SDK constructor unchanged. In the custom-layout
            // branch it exists, because that branch runs only when attributes are non-null.
            JSONObject attrJson = JsonUtils.fromJson(param).optJSONObject("ext").optJSONObject("attributes");
            Class<?> attrsClass = Class.forName("com.facebook.ads.NativeAdViewAttributes");
            Constructor<?> constructor = attrsClass.getConstructor(JSONObject.class);
            attributes = constructor.newInstance(attrJson);

        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        return attributes;
    }
}
