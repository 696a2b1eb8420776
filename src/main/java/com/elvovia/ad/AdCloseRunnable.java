/*
 * Runnable posted to the main thread that calls the ad listener's close callback and then the
 * content listener's, each only if that listener and its interface are both non-null when it runs.
 */
package com.elvovia.ad;

final class AdCloseRunnable implements Runnable {
    final AdEventDispatcher dispatcher;
    AdCloseRunnable(AdEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        if (dispatcher.adInterface != null && dispatcher.adListener != null) {
            dispatcher.adListener.onFiveAdClose(dispatcher.adInterface);
        }
        if (dispatcher.contentInterface != null && dispatcher.contentListener != null) {
            dispatcher.contentListener.onFiveContentClose(dispatcher.contentInterface);
        }
    }
}
