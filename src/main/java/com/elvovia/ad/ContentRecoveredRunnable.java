/*
 * Calls the content listener's recovered callback when the dispatcher's content interface and
 * listener are both non-null at run time; the ad pair is ignored.
 */
package com.elvovia.ad;

final class ContentRecoveredRunnable implements Runnable {
    final AdEventDispatcher dispatcher;
    ContentRecoveredRunnable(AdEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        if (dispatcher.contentInterface != null && dispatcher.contentListener != null) {
            dispatcher.contentListener.onFiveContentRecovered(dispatcher.contentInterface);
        }
    }
}
