/*
 * Runnable posted to the main thread that calls the ad listener's start callback and then the
 * content listener's, each only if that listener and its interface are both non-null when it runs.
 */
package com.elvovia.ad;

final class AdStartRunnable implements Runnable {
    final AdEventDispatcher dispatcher;
    AdStartRunnable(AdEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        if (dispatcher.adInterface != null && dispatcher.adListener != null) {
            dispatcher.adListener.onFiveAdStart(dispatcher.adInterface);
        }
        if (dispatcher.contentInterface != null && dispatcher.contentListener != null) {
            dispatcher.contentListener.onFiveContentStart(dispatcher.contentInterface);
        }
    }
}
