/*
 * Pairs a CcId with an integer score; CacheStoreImpl.putScores stores these per slot, keyed by
 * ccId.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;

final class AdScore {
    @NonNull
    CcId ccId;
    @NonNull
    Integer score;

    @Override
    public final String toString() {
        return "AdScore{" +
                "ccId=" + ccId +
                ", score=" + score +
                '}';
    }
}
