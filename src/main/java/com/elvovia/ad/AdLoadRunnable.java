/*
 * Runnable posted to the main thread that calls the ad listener's load callback and then the
 * content listener's, each only if that listener and its interface are non-null when it runs.
 */
package com.elvovia.ad;

final class AdLoadRunnable implements Runnable {
    final AdEventDispatcher dispatcher;
    AdLoadRunnable(AdEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        if (dispatcher.adInterface != null && dispatcher.adListener != null) {
            dispatcher.adListener.onFiveAdLoad(dispatcher.adInterface);
        }
        if (dispatcher.contentInterface != null && dispatcher.contentListener != null) {
            dispatcher.contentListener.onFiveContentLoad(dispatcher.contentInterface);
        }
    }
}
