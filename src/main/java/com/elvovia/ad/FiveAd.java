package com.elvovia.ad;

import android.content.Context;
import android.webkit.WebView;

/**
 * The SDK's entry point: initialize once with the app's config, then enable loading so ads are
 * fetched and cached in the background.
 */
public final class FiveAd {
    private static FiveAd singleton;

    private final AdSdk sdk;
    private boolean loading = false;
    private boolean started = false;

    private FiveAd(AdSdk sdk) {
        this.sdk = sdk;
    }

    /**
     * Sets the SDK up and starts listening for network changes. Only the first call counts, so it
     * may be called on every load.
     */
    public static synchronized void initialize(Context context, FiveAdConfig config) {
        if (singleton != null) {
            return;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AdSdk sdk = AdSdk.initialize(appContext, config.deepCopy());
        appContext.registerReceiver(sdk.components.connectivityReceiver, sdk.components.connectivityFilter);
        singleton = new FiveAd(sdk);
    }

    public static synchronized FiveAd getSingleton() {
        return singleton;
    }

    /**
     * true loads the stored state once, starts the download worker and requests ads; false stops
     * the worker.
     */
    public synchronized void enableLoading(boolean enable) {
        if (enable == loading) {
            return;
        }
        loading = enable;
        final AdComponents components = sdk.components;
        if (!enable) {
            components.worker.stop();
            return;
        }
        final boolean firstStart = !started;
        started = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (firstStart) {
                    components.requestSender.initialize(components.context);
                }
                synchronized (FiveAd.this) {
                    if (loading) {
                        components.worker.start();
                    }
                }
                components.requestSender.release();
            }
        }).start();
    }

    /**
     * Serves the cached ads to the ad pages that this web view of the app shows, and tells them
     * when the view is in view. An app that sets its own WebViewClient afterwards passes each
     * request to the returned interceptor first.
     */
    public WebViewRequestInterceptor setUpWebView(WebView webView) {
        return sdk.components.webViewManager.attach(webView);
    }
}
