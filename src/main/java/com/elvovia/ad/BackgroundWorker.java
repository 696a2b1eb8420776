/*
 * Runs a single background loop that takes ads from an AdStore, downloads their pending bundles
 * and media through an AdFetcher, and puts ads that report valid back into the store. start and
 * stop share a lock, so at most one loop thread is alive per instance; stop only interrupts it.
 */
package com.elvovia.ad;

final class BackgroundWorker implements Worker {
    private final Object lock;
    private final AdFetcher adSource;
    private final AdStore adStorage;
    private final AdFactory adScheduler;
    private Thread thread;
    private static final String TAG = Worker.class.toString();

    private final class WorkLoop implements Runnable {
        @Override
        public final void run() {
            while (true) {
                Ad ad = null;
                try {
                    // The Outcome from fetchResources is not read; isValid alone decides where the
                    // ad goes next.
                    ad = adStorage.take();
                    fetchResources(ad);
                    if (ad.isValid()) {
                        adStorage.put(ad);
                        continue;
                    }
                    // An ad that is still invalid is not put back while the thread runs; once
                    // interrupted, it goes to the head of the store and the loop exits.
                    if (!Thread.currentThread().isInterrupted()) {
                        continue;
                    }
                    adStorage.addFirst(ad);
                } catch (InterruptedException ie) {
                    // If take itself is interrupted, ad is still null and nothing is returned.
                    if(ad != null && !ad.isValid()){
                        adStorage.addFirst(ad);
                    }
                }
                return;
              }
            }
        }

    public BackgroundWorker(AdFetcher adFetcher, AdStore adStore, AdFactory adFactory) {
        lock = new Object();
        adSource = adFetcher;
        adStorage = adStore;
        adScheduler = adFactory;
    }

    // stops at the first failed download and returns its outcome
    private Outcome fetchResources(Ad ad) {
        Outcome outcome;
        for (Ad.AdItem item: ad.getAdItems()) {
            // Entries with isTotal set are skipped, and all items are fetched before any meta.
            if (!item.isTotal) {
                outcome = adSource.fetchBundle(ad, item);
                if (!outcome.ok) {
                    return outcome;
                }
            }
        }
        for (Ad.AdMeta meta : ad.getAdMetas()) {
            if (!meta.isTotal) {
                outcome = adSource.fetchMedia(meta);
                if (!outcome.ok) {
                    return outcome;
                }
            }
        }
        return Outcome.success();
    }

    @Override
    public final void start() {
        synchronized (lock) {
            if(thread == null || !thread.isAlive()){
                thread = new Thread(new WorkLoop());
                thread.start();
            }
        }
    }

    @Override
    public final void stop() {
        synchronized (lock) {
            if(thread != null && thread.isAlive()) {
                thread.interrupt();
            }
        }
    }
}
