/*
 * Drives a banner ad SDK entirely through reflection, so its classes are needed only at run time.
 * loadProcess registers the app key once per process and sets test mode. It then builds an ad
 * layout, either flexible or with a fixed size picked from the container, makes its background
 * transparent, attaches a dynamic-proxy listener and adds it to the container. startProcess then
 * asks the layout to load an ad, so it does nothing unless loadProcess succeeded first.
 * finishProcess and errorProcess destroy the layout and clear adLayout.
 */
package com.socdm.d.adgeneration.mediation;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.socdm.d.adgeneration.utils.DisplayUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AmazonMediation extends ADGNativeInterfaceChild {

    /**
     * Static, so the app key is registered only on the first successful load in the process and is
     * shared by every instance.
     */
    private static boolean appKeySet = false;
    /**
     * The SDK's ad layout view, held as Object because its class is known only by name. It is null
     * before load and after finish or error.
     */
    private Object adLayout;

    @Override
    public boolean checkOSVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Implements the SDK listener interface through Proxy. Load success, load failure and
     * expansion go to listener, with expansion counted as a click. Collapse and every other method
     * are ignored, and each call returns null.
     */
    private class AdInterfaceHandler implements InvocationHandler {
        private AmazonMediation mediation = AmazonMediation.this;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            final String name = method.getName();
            if (name.equals("onAdLoaded")) {
                this.mediation.listener.onReceiveAd();
            } else if (name.equals("onAdFailedToLoad")) {
                this.mediation.listener.onFailedToReceiveAd();
            } else if (name.equals("onAdExpanded")) {
                this.mediation.listener.onClickAd();
            } else if (name.equals("onAdCollapsed")) {
                ;
            }
            return null;
        }
    }

    /**
     * True only when the container is full width with wrap-content height and the getDip size is
     * at least three times wider than tall in integer division. For example, 320 by 50 gives 6 and
     * fits, while 320 by 120 gives 2 and does not. Null params or a size that is not positive give
     * false.
     */
    private boolean isLayoutFit(ViewGroup.LayoutParams lp, final float width, final float height) {
        boolean ret = false;
        if (lp == null || width <= 0 || height <= 0) return false;

        final int dpWidth  = DisplayUtils.getDip(context.getResources(), (int)width );
        final int dpHeight = DisplayUtils.getDip(context.getResources(), (int)height);

        final boolean lpSizeOK = (lp.width == ViewGroup.LayoutParams.MATCH_PARENT && lp.height == ViewGroup.LayoutParams.WRAP_CONTENT);
        final boolean adSizeOK = ((dpWidth / dpHeight) >= 3f);
        ret = lpSizeOK && adSizeOK;
        return ret;
    }

    @Override
    public boolean loadProcess() {
        try {
            // If setAppKey throws, control jumps to the catch before the flag is set, so the next
            // load tries registration again.
            if (!AmazonMediation.appKeySet) {
                Class.forName("com.amazon.device.ads.AdRegistration").getMethod("setAppKey", String.class).invoke(null, this.adId);
            }
            this.appKeySet = true;
            Class.forName("com.amazon.device.ads.AdRegistration").getMethod("enableTesting", boolean.class).invoke(null, this.enableTestMode);

            final Constructor adSizeConst = Class.forName("com.amazon.device.ads.AdSize").getConstructor(int.class, int.class);
            // A fitting container gets a layout with no fixed size. Otherwise the size is picked
            // from the container: under 320 wide or at least 250 tall gives 300 by 250, under 728
            // wide gives 320 by 50, under 1024 wide gives 728 by 90, and anything wider gives 1024
            // by 50. For example, 400 by 60 gives 320 by 50, and 800 by 90 gives 728 by 90.
            if (isLayoutFit(this.container.getLayoutParams(), this.width, this.height)) {
                adLayout = Class.forName("com.amazon.device.ads.AdLayout").getConstructor(Context.class).newInstance(this.context);
            } else {
                // pick a fixed ad size from the container's size in dip
                final Object adSize = adSizeConst.newInstance(
                        ((DisplayUtils.getDip(this.context.getResources(), this.width.intValue()) < 320f || DisplayUtils.getDip(this.context.getResources(), this.height.intValue()) >= 250f) ? 300 : (DisplayUtils.getDip(this.context.getResources(), this.width.intValue()) < 728f ? 320 : (DisplayUtils.getDip(this.context.getResources(), this.width.intValue()) < 1024f ? 728 : 1024))),
                        ((DisplayUtils.getDip(this.context.getResources(), this.width.intValue()) < 320f || DisplayUtils.getDip(this.context.getResources(), this.height.intValue()) >= 250f) ? 250 : ((DisplayUtils.getDip(this.context.getResources(), this.width.intValue()) >= 728f && DisplayUtils.getDip(this.context.getResources(), this.width.intValue()) < 1024f) ? 90 : 50)));
                adLayout = Class.forName("com.amazon.device.ads.AdLayout").getConstructor(Context.class, Class.forName("com.amazon.device.ads.AdSize")).newInstance(this.context, adSize);
            }
            // Alpha 0 makes the layout background fully transparent.
            adLayout.getClass().getMethod("setBackgroundColor", int.class).invoke(adLayout, Color.argb(0, 255 ,255, 255));

            final Class adListener = Class.forName("com.amazon.device.ads.AdListener");
            final Method setAdListener = adLayout.getClass().getMethod("setListener", adListener);
            final InvocationHandler handler = new AdInterfaceHandler();
            // The proxy implements the SDK listener interface using the handler above, so no
            // compile-time reference to that interface is needed.
            final Object proxy = Proxy.newProxyInstance(adListener.getClassLoader(), new Class[]{adListener}, handler);
            setAdListener.invoke(adLayout, proxy);

            // With no positive size or no container, the layout is still created and listened to
            // but never attached.
            if (this.width > 0 && this.height > 0 && this.container != null) {
                // Params are created when absent. Otherwise they are overwritten with the
                // requested size, unless the container fits the flexible case, where full width
                // and wrap-content are kept.
                if (this.container.getLayoutParams() == null) {
                    this.container.setLayoutParams(new ViewGroup.LayoutParams(this.width, this.height));
                } else if (!isLayoutFit(this.container.getLayoutParams(), this.width, this.height)) {
                    this.container.getLayoutParams().width = this.width;
                    this.container.getLayoutParams().height = this.height;
                }
                // The ad view always fills the container's width and wraps its height.
                this.container.addView((View) adLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            return true;
        } catch (InstantiationException e) {
            // Each reflective failure goes through errorProcess, which also destroys any layout
            // already built, and then loadProcess returns false.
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
        } catch (IllegalArgumentException e) {
            errorProcess(e);
        }

        return false;
    }

    @Override
    public void finishProcess() {
        try {
            // A null container or layout ends the block early with no error reported, and adLayout
            // is cleared in every case.
            this.container.removeView((View) adLayout);
            adLayout.getClass().getMethod("destroy").invoke(adLayout);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        } catch (NullPointerException e) {
        }
        adLayout = null;
    }

    @Override
    public void errorProcess(Exception e) {
        // The base handling runs first. Destroy failures, including a null layout, are ignored, so
        // errorProcess can be called at any point.
        super.errorProcess(e);
        try {
            adLayout.getClass().getMethod("destroy").invoke(adLayout);
        } catch (NoSuchMethodException ex) {
        } catch (IllegalAccessException ex) {
        } catch (InvocationTargetException ex) {
        } catch (NullPointerException ex) {
        }
        adLayout= null;
    }

    @Override
    public void startProcess() {
        // Runs only after a successful loadProcess; the load result arrives later through the
        // proxy listener.
        if (adLayout != null) {
            try {
                final Object adTargetingOptions = Class.forName("com.amazon.device.ads.AdTargetingOptions").getConstructor().newInstance();
                // The ad ID is passed again as the appId advanced targeting option on each load
                // request.
                adTargetingOptions.getClass().getMethod("setAdvancedOption", String.class, String.class).invoke(adTargetingOptions, "appId", this.adId);
                adLayout.getClass().getMethod("loadAd", Class.forName("com.amazon.device.ads.AdTargetingOptions")).invoke(adLayout, adTargetingOptions);
            } catch (InstantiationException e) {
                // A failure here destroys the layout through errorProcess, so later startProcess
                // calls do nothing until another loadProcess.
                this.errorProcess(e);
            } catch (ClassNotFoundException e) {
                this.errorProcess(e);
            } catch (IllegalAccessException e) {
                this.errorProcess(e);
            } catch (ClassCastException e) {
                this.errorProcess(e);
            } catch (NoSuchMethodException e) {
                this.errorProcess(e);
            } catch (InvocationTargetException e) {
                this.errorProcess(e);
            }
        }
    }

    @Override
    public void stopProcess() {}
}
