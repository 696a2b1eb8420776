/*
 * Base class for network adapters. ADGReward sets ad id, context, JSON param, test flag and
 * listener before loadProcess. Subclasses then implement the OS check, load, show and stop steps
 * against their SDK.
 */
package com.socdm.d.adgeneration.mediation.reward;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public abstract class ADGRewardMediation {
    protected ADGRewardListener listener;
    protected Context context;
    protected String param;
    protected String adId;
    /**
     * Defaults to false, so adapters run in normal mode unless setEnableTestMode is called.
     */
    protected Boolean testMode = false;

    abstract public boolean checkOSVersion();

    /**
     * Builds a dynamic proxy implementing the single interface clazz, routing each call to
     * handler.invoke. This lets adapters implement SDK listener interfaces they only know by name
     * at runtime.
     */
    public Object createProxyInstance(Class clazz, InvocationHandler handler) {
        return Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, handler);
    }
    abstract public boolean loadProcess();
    abstract public void startProcess();
    abstract public void stopProcess();

    public void setAdId(String adId) {
        this.adId = adId;
    }
    public void setCt(Context context) {
        this.context = context;
    }
    public void setEnableTestMode(Boolean enable) { this.testMode = enable; }
    public void setListener(ADGRewardListener listener){
        this.listener = listener;
    }
    public void setParam(String param) {
        this.param = param;
    }
}
