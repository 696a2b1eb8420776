/*
 * Shows an interstitial video ad from a third-party SDK reached only through reflection.
 * loadProcess creates the SDK's ad manager with the context and ad ID, selects the ALL preload
 * type, installs a proxy listener and starts loading. startProcess shows the ad if loading has
 * finished and otherwise marks the show as pending; the ready callback then sets loaded and calls
 * startProcess again. The loaded and showPending flags are shared between the callbacks and
 * startProcess, and finishProcess and errorProcess tear the manager down.
 */
package com.socdm.d.adgeneration.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.socdm.d.adgeneration.utils.LogUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AppVadorInterstitialMediation extends ADGNativeInterfaceChild {

    /**
     * loaded is set by the ready callback and cleared after each show. showPending records a start
     * request that came before the ad was ready.
     */
    private boolean loaded = false;
    private boolean showPending = false;
    private Object adManager;

    /**
     * Marks this mediation as an interstitial for the base class.
     */
    public AppVadorInterstitialMediation() {
        this.interstitial = true;
    }
    /**
     * Forwards SDK listener calls by method name. Ready, failure, completion, click and close go
     * to listener, while play, mute and unmute are only logged. Every call returns null.
     */
    private class AdInterfaceHandler implements InvocationHandler {
        private AppVadorInterstitialMediation mediation = AppVadorInterstitialMediation.this;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            final String name = method.getName();
            LogUtils.d(String.format("%s called.", name));

            if (name.equals("onReadyToPlayAd")) {
                // loaded must be set before startProcess is called again; otherwise startProcess
                // would just set showPending once more.
                this.mediation.listener.onReceiveAd();
                this.mediation.loaded = true;
                if (this.mediation.showPending) {
                    this.mediation.startProcess();
                }
            } else if (name.equals("onPlayingAd")) {
                // NOP
            } else if (name.equals("onFailedToPlayAd")) {
                // The error code is logged only when the first argument is the SDK's ErrorCode
                // type, and failure is reported either way.
                if (args.length > 0 && args[0].getClass().getName().equals("com.appvador.ads.ErrorCode")) {
                    Object errCode = args[0];
                    LogUtils.d(errCode.toString());
                }
                this.mediation.listener.onFailedToReceiveAd();
            } else if (name.equals("onCompletionAd")) {
                this.mediation.listener.onCompleteMovieAd();
            } else if (name.equals("onClickAd")) {
                this.mediation.listener.onClickAd();
            } else if (name.equals("onUnmuteAd")) {
                // NOP
            } else if (name.equals("onMuteAd")) {
                // NOP
            } else if (name.equals("onCloseAd")) {
                this.mediation.listener.onCloseInterstitial();
            }

            return null;
        }
    }

    @Override
    public boolean checkOSVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Override
    public boolean loadProcess() {
        try {
            this.adManager = Class.forName("com.appvador.ads.AdManager").getConstructor(Context.class, String.class).newInstance(this.context, this.adId);

            // the last preload type named "ALL" is used
            Object typeBoth = null;
            for (Object o : Class.forName("com.appvador.ads.AdManager$PreloadType").getEnumConstants()) {
                if (o.toString().equals("ALL")) {
                    typeBoth = o;
                }
            }
            // If no constant is named ALL, loadProcess returns false without calling errorProcess
            // or logging a warning.
            if (typeBoth == null) return false;

            this.adManager.getClass().getMethod("setPreloadType", typeBoth.getClass()).invoke(this.adManager, typeBoth);

            final Class adListener = Class.forName("com.appvador.ads.AdListener");
            final Method setAdListener = this.adManager.getClass().getMethod("setAdListener", adListener);
            final InvocationHandler handler = new AdInterfaceHandler();
            final Object proxy = Proxy.newProxyInstance(adListener.getClassLoader(), new Class[]{adListener}, handler);
            setAdListener.invoke(this.adManager, proxy);

            // load is called last, after the listener is set, so the ready or failure callback
            // reaches this mediation.
            this.adManager.getClass().getMethod("load").invoke(this.adManager);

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
        // Reached only after a caught reflective failure, which errorProcess has already handled.
        LogUtils.w("not found AppVador classes.");
        return false;
    }

    @Override
    public void startProcess() {
        // Before loading completes, the request is only remembered, so calling startProcess early
        // is not an error.
        if (this.adManager == null || !this.loaded) {
            this.showPending = true;
            return;
        }

        try {
            // context must be an Activity; otherwise the cast throws ClassCastException and
            // errorProcess runs.
            this.adManager.getClass().getMethod("showInterstitial", Activity.class).invoke(this.adManager, (Activity) this.context);
            // Clearing both flags means another show needs a new ready callback first.
            this.showPending = false;
            this.loaded = false;
            this.listener.onShowInterstitial();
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
    public void finishProcess() {
        try {
            // Flags are reset before destroy, so even a null manager, caught as
            // NullPointerException, leaves no pending show.
            this.showPending = false;
            this.loaded = false;
            this.adManager.getClass().getMethod("destroy").invoke(this.adManager);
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
    public void errorProcess(Exception e) {
        super.errorProcess(e);
        try {
            // Stop failures, including a null manager, are ignored. adManager is cleared either
            // way, so later startProcess calls only set showPending.
            this.adManager.getClass().getMethod("stop").invoke(this.adManager);
        } catch (NoSuchMethodException ex) {
        } catch (IllegalAccessException ex) {
        } catch (InvocationTargetException ex) {
        } catch (NullPointerException ex) {
        }
        adManager= null;
    }

    @Override
    public void stopProcess() {}

}
