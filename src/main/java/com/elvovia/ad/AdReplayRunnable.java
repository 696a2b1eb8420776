/*
 * Runnable posted to the main thread that calls the ad listener's replay callback and then the
 * content listener's, each only if that listener and its interface are both non-null when it runs.
 */
package com.elvovia.ad;

final class AdReplayRunnable implements Runnable {
    final AdEventDispatcher dispatcher;
    AdReplayRunnable(AdEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        if (dispatcher.adInterface != null && dispatcher.adListener != null) {
            dispatcher.adListener.onFiveAdReplay(dispatcher.adInterface);
        }
        if (dispatcher.contentInterface != null && dispatcher.contentListener != null) {
            dispatcher.contentListener.onFiveContentReplay(dispatcher.contentInterface);
        }
    }
}
