/*
 * Runnable posted to the main thread that passes the error code fixed at construction to the ad
 * listener's error callback and then the content listener's, each only if that listener and its
 * interface are both non-null when it runs.
 */
package com.elvovia.ad;

final class AdErrorRunnable implements Runnable {
    final AdEventDispatcher dispatcher;
    final FiveAdListener.ErrorCode errorCode;
    AdErrorRunnable(AdEventDispatcher dispatcher, FiveAdListener.ErrorCode errorCode) {
        this.dispatcher = dispatcher;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        if (dispatcher.adInterface != null && dispatcher.adListener != null) {
            dispatcher.adListener.onFiveAdError(dispatcher.adInterface, errorCode);
        }
        if (dispatcher.contentInterface != null && dispatcher.contentListener != null) {
            dispatcher.contentListener.onFiveContentError(dispatcher.contentInterface, errorCode);
        }
    }
}
