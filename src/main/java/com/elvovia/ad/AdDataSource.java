package com.elvovia.ad;

import android.support.annotation.NonNull;

interface AdDataSource {

    /**
     * Each save method comes in a pair: one variant takes the raw bytes and saves them, and the
     * other takes only the shared resource or item and uses the file already saved.
     */
    Outcome saveSharedResource(Ad.AdMeta sharedResource, byte[] data);

    Outcome useStoredSharedResource(Ad.AdMeta sharedResource);

    boolean hasSharedResource(Ad.AdMeta sharedResource);

    String sharedResourceFileName(Ad.AdMeta sharedResource);

    Outcome saveAdItem(
            Ad originalResp, Ad.AdItem adItem, byte[] adItemData);

    Outcome useStoredAdItem(
            Ad originalResp, Ad.AdItem adItem);

    Outcome saveAdResponse(Ad adResponse);

    boolean hasAdItem(Ad originalResp, Ad.AdItem adItem);

    String adItemFileName(Ad ad, Ad.AdItem adItem);

    boolean hasAd(Ad adResponse);

    void removeAd(Ad adResponse);

    void deleteAd(Ad adResponse);

    Future<String> readMediaConfig();

    Future<String> readSoundSetting();

    Future<String> readCacheStore();

    Future<AdData> getEntries();

    Outcome reset();

    /**
     * Given the store, which holds per-ad times in epoch milliseconds.
     */
    Outcome saveCacheStore(CacheStore store);

    Outcome saveSoundSetting(@NonNull SoundSetting soundSetting);

    Outcome saveMediaConfig(MediaConfig mediaConfig);

    Outcome createStorageDir();

    Outcome useStoredFiles(Ad ad);
}
