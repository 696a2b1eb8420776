/*
 * Runnable posted to the main thread that calls the ad listener's view-through callback and then
 * the content listener's, each only if that listener and its interface are both non-null when it
 * runs.
 */
package com.elvovia.ad;

final class AdViewThroughRunnable implements Runnable {
    final AdEventDispatcher dispatcher;
    AdViewThroughRunnable(AdEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        if (dispatcher.adInterface != null && dispatcher.adListener != null) {
            dispatcher.adListener.onFiveAdViewThrough(dispatcher.adInterface);
        }
        if (dispatcher.contentInterface != null && dispatcher.contentListener != null) {
            dispatcher.contentListener.onFiveContentViewThrough(dispatcher.contentInterface);
        }
    }
}
