/*
 * Makes ad files available locally. Under a KeyedLock on the file name, each fetch reuses the
 * stored copy when the store has one; otherwise it downloads the URL, saves the bytes and marks
 * the item complete. The Outcome is written by the task and read after runExclusive returns, so
 * each call blocks its thread for the whole download.
 */
package com.elvovia.ad;

final class MediaFetcher implements AdFetcher {

    final AdDataSource store;
    final AdFactory httpClient;
    private final KeyedLock keyedLock;

    public MediaFetcher(AdDataSource store, AdFactory httpClient, KeyedLock keyedLock) {
        this.store = store;
        this.httpClient = httpClient;
        this.keyedLock = keyedLock;
    }

    @Override
    public final Outcome fetchBundle(
            final Ad ad, final Ad.AdItem adItem) {
        // The file name is the lock key, so two fetches of the same file run one after the other
        // and the second checks the store again.
        String itemKey = store.adItemFileName(ad, adItem);
        DownloadTask t = new DownloadTask() {
            @Override
            public final void run() {
                if (store.hasAdItem(ad, adItem)) {
                    result = store.useStoredAdItem(ad, adItem);
                } else {
                    AdRequest adRequest = httpClient
                            .load(adItem.url);
                    Future<byte[]> data;
                    // A failed transport maps to NETWORK_ERROR and any status other than
                    // HttpStatus.OK to INTERNAL_ERROR, so the caller can tell the two apart.
                    if (!adRequest.ok) {
                        data = Future.failure(FiveAdListener.ErrorCode.NETWORK_ERROR);
                    } else if (adRequest.responseCode != HttpStatus.OK) {
                        data = Future.failure(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                    } else {
                        data = Future.success(adRequest.getBody());
                    }
                    if (!data.ok) {
                        result = Outcome.failure(data.error);
                        return;
                    }
                    Future loadOutcome = store.saveAdItem(ad, adItem, data.value);
                    if (!loadOutcome.ok) {
                        result = Outcome.failure(loadOutcome.error);
                        return;
                    }
                    // Set only after saveAdItem succeeds, so a failed save leaves the item
                    // unmarked.
                    adItem.isTotal = true;
                    result = Outcome.success();
                }
            }
        };
        keyedLock.runExclusive(itemKey, t);
        return t.result;
    }

    @Override
    public final Outcome fetchMedia(final Ad.AdMeta item) {
        String itemKey = store.sharedResourceFileName(item);
        DownloadTask t = new DownloadTask() {
            @Override
            public final void run() {
                // Same steps as fetchBundle, using the shared-resource store methods.
                if (store.hasSharedResource(item)) {
                    result = store.useStoredSharedResource(item);
                } else {
                    AdRequest adRequest = httpClient.load(item.url);
                    Future<byte[]> data;
                    if (!adRequest.ok) {
                        data = Future.failure(FiveAdListener.ErrorCode.NETWORK_ERROR);
                    } else if (adRequest.responseCode != HttpStatus.OK) {
                        data = Future.failure(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                    } else {
                        data = Future.success(adRequest.getBody());
                    }
                    if (!data.ok) {
                        result = Outcome.failure(data.error);
                        return;
                    }
                    Future loadOutcome = store.saveSharedResource(item, data.value);
                    if (!loadOutcome.ok) {
                        result = Outcome.failure(loadOutcome.error);
                        return;
                    }
                    item.isTotal = true;
                    result = Outcome.success();
                }
            }
        };
        keyedLock.runExclusive(itemKey, t);
        return t.result;
    }

    /**
     * result starts as an INTERNAL_ERROR failure; every path in run overwrites it before
     * runExclusive returns.
     */
    abstract class DownloadTask implements Runnable {
        Outcome result = Outcome
                .failure(FiveAdListener.ErrorCode.INTERNAL_ERROR);
    }

}
