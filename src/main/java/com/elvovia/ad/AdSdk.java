package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's single instance, created by FiveAd.initialize. It holds the shared components and the
 * click intents kept in intent store mode.
 */
final class AdSdk {
    private static AdSdk instance;

    final AdComponents components;
    /**
     * Click intents kept per slot id instead of being started.
     */
    final Map<String, Intent> pendingIntents = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    @Nullable
    private Intent currentIntent;

    private AdSdk(Context context, FiveAdConfig config) {
        this.components = new AdComponents(context, config, this);
    }

    static synchronized AdSdk getInstance() {
        return instance;
    }

    /**
     * Creates the instance on the first call; later calls return it unchanged.
     */
    static synchronized AdSdk initialize(Context context, FiveAdConfig config) {
        if (instance == null) {
            instance = new AdSdk(context, config);
        }
        return instance;
    }

    /**
     * Runs the task on the main thread.
     */
    void post(Runnable task) {
        mainHandler.post(task);
    }

    synchronized void setCurrentIntent(@Nullable Intent intent) {
        currentIntent = intent;
    }

    /**
     * The user's sound setting when one is stored, otherwise the media config's default. Sound is
     * on while neither is known.
     */
    boolean isSoundEnabled() {
        SoundSetting setting = components.soundSettingRef.get();
        if (setting != null && setting.soundSetting == Ad.SoundState.ENABLED) {
            return true;
        }
        if (setting != null && setting.soundSetting == Ad.SoundState.DISABLED) {
            return false;
        }
        MediaConfig config = components.mediaConfigRef.get();
        return config == null || config.soundEnabled;
    }
}
