/*
 * Builds the SDK's shared objects once, in a fixed order that hands earlier ones to later
 * constructors, and exposes them as public final fields. A connectivity receiver acts when it sees
 * the device connected. It wakes the request, pending and exit queues. If networkError holds a
 * network error, it clears that error and releases requestSender, which was given the same
 * reference.
 */
package com.elvovia.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

class AdComponents {
    private static final String TAG = AdComponents.class.getName();
    public boolean networkChecked = false;

    /**
     * ネットワーク接続の変化を受け取るためのフィルタとレシーバ
     */
    final IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    /**
     * The receiver object exists before the constructor body runs, but onReceive reads deviceInfo,
     * the queues, networkError and requestSender, which are assigned only there. It must therefore
     * not receive broadcasts until construction finishes.
     */
    final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {

            // Only a connected state does anything; a disconnect leaves every queue and the stored
            // error as they were.
            if (deviceInfo.isNetworkConnected(context)) {
                String tag = TAG;

                // ネットワークが復帰したので、各キューを起こす。
                requestQueue.wakeAll();
                pendingQueue.wakeAll();
                exitQueue.wakeAll();

                // ネットワークの復帰で復旧処理をする。
                if (networkError.get() == FiveAdListener.ErrorCode.NETWORK_ERROR) {
                    // networkErrorをnullにする。
                    networkError.set(null);

                    // リリースする
                    requestSender.release();
                }

            } else {
                String tag = TAG;
            }
        }
    };

    /**
     * SDK共通のコンポーネント
     */
    public final Context context;
    public final FiveAdConfig config;
    public final AdSdk sdk;
    public final AtomicReference<FiveAdListener.ErrorCode> networkError;
    public final Random random;
    public final AtomicReference<MediaConfig> mediaConfigRef;
    public final AtomicReference<SoundSetting> soundSettingRef;
    public final AdWebViewManager webViewManager;
    public final CacheStore cacheStore;
    public final LocationProvider locationProvider;
    public final DeviceInfo deviceInfo;
    public final AdFactory adFactory;
    public final TaskRunner requestQueue;
    public final TaskRunner pendingQueue;
    public final TaskRunner exitQueue;
    public final AdSelector adSelector;
    public final JsonParser parser;
    public final AdDataSource adDataSource;
    public final AdStore adStore;
    public final UrlBuilder urlBuilder;
    public final RequestSender requestSender;
    public final KeyedLock keyedLock;
    public final AdFetcher adFetcher;
    public final Worker worker;

    /**
     * コンポーネントを作成する。この順番でオブジェクトは生成される
     */
    AdComponents(Context context, FiveAdConfig config, AdSdk sdk) {
        this.context = context;
        this.config = config;
        this.sdk = sdk;
        // All three AtomicReferences start empty and are shared, not copied. mediaConfigRef goes
        // to adStore, requestSender and webViewManager; soundSettingRef goes to adStore and
        // requestSender.
        networkError = new AtomicReference<>(null);
        random = new Random();
        mediaConfigRef = new AtomicReference<>(null);
        soundSettingRef = new AtomicReference<>(null);
        cacheStore = new CacheStoreImpl();
        locationProvider = new LocationTracker(this.context);
        deviceInfo = new DeviceInfoImpl(this.context);
        adFactory = new HttpUrlConnectionClient(this.context);
        requestQueue = new WorkerThreadPool(1);
        pendingQueue = new WorkerThreadPool(3);
        exitQueue = new WorkerThreadPool(1);
        adSelector = new DefaultAdSelector(this.context, this.config, random, cacheStore);
        parser = new AdResponseParser();
        adDataSource = new FileCacheStore(this.context, parser);
        urlBuilder = new AdUrlBuilder(this.context, this.config, deviceInfo, locationProvider);
        // Each constructor receives only fields assigned above it; for example, adStore needs
        // adDataSource, adSelector, requestQueue and cacheStore. Java rejects reading a final
        // field before it is assigned, so a reordering that breaks this fails to build.
        adStore = new MemoryAdStore(adDataSource, adSelector, requestQueue, mediaConfigRef, soundSettingRef, cacheStore, random);
        keyedLock = new KeyedLock();
        adFetcher = new MediaFetcher(adDataSource, adFactory, keyedLock);
        worker = new BackgroundWorker(adFetcher, adStore, adFactory);
        // requestSender takes all three queues and networkError, so it comes after adFetcher;
        // webViewManager is last because it needs requestSender.
        requestSender = new ResponseProcessor(urlBuilder, parser, adDataSource, adStore, adSelector, mediaConfigRef, soundSettingRef, cacheStore, adFactory, adFetcher, requestQueue, pendingQueue, exitQueue, networkError);
        webViewManager = new AdWebViewManager(mediaConfigRef, this.context, adStore, requestSender, urlBuilder, adFactory);
   }

}
