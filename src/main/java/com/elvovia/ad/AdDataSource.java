package com.elvovia.ad;

import android.support.annotation.NonNull;

interface AdDataSource {

    /**
     * Each load method comes in a pair: one variant also takes the raw bytes, and the other takes
     * only the meta or target.
     */
    Outcome loadWithMetaAndData(Ad.AdMeta mediaConfigMeta, byte[] mediaConfig);

    Outcome loadWithMeta(Ad.AdMeta mediaConfigMeta);

    boolean hasMeta(Ad.AdMeta mediaConfigMeta);

    String getMetaString(Ad.AdMeta mediaConfigMeta);

    Outcome loadAdWithTargetAndData(
            Ad originalResp, Ad.AdItem adResponse, byte[] adItemData);

    Outcome loadAdWithTarget(
            Ad originalResp, Ad.AdItem adResponse);

    Outcome refreshAd(Ad adResponse);

    boolean hasAdTarget(Ad originalResp, Ad.AdItem adResponse);

    String getAdString(Ad ad, Ad.AdItem adItem);

    boolean hasAd(Ad adResponse);

    void removeAd(Ad adResponse);

    void deleteAd(Ad adResponse);

    Future<String> getIds();

    Future<String> getNames();

    Future<String> getKeys();

    Future<AdData> getEntries();

    Outcome reset();

    /**
     * Given the store, which holds per-ad times in epoch milliseconds.
     */
    Outcome loadByExpiry(CacheStore store);

    Outcome loadFromRequest(@NonNull SoundSetting request);

    Outcome loadBySuppression(MediaConfig mediaConfig);

    Outcome loadDefault();

    Outcome loadAdResponse(Ad ad);
}
