/*
 * Declares a store of one timestamp per CcId and one score map per slot id, with pruning and a
 * text round trip through load and toString.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

interface CacheStore {
    @Nullable
    Long getTime(CcId adId);
    @Nullable
    Map<CcId, Integer> getScores(String slotId);

    void putTime(CcId adId, Long timeStamp);
    void putScores(String slotId, List<AdScore> scores);

    void removeExpired(Collection<CcId> ccIds);

    void load(String data);

    @Override
    String toString();
}
