package com.elvovia.ad;

import android.support.annotation.Nullable;

final class AdLookup {

    /**
     * Resolves ccId to a creative through the ad's mappings. Returns null if either argument is
     * null or nothing matches.
     */
    @Nullable
    static Ad.AdCreative findByCcId(@Nullable Ad ad, @Nullable String ccId) {
        if (ad == null || ccId == null) {
            return null;
        }

        // the last matching mapping wins
        Integer id = null;
        for (Ad.CreativeMapping meta : ad.creativeMappings) {
            id = ccId.equals(meta.key) ? Integer.valueOf(meta.value) : id;
        }

        // The first creative with that id is returned.
        if (id != null) {
            for (Ad.AdCreative adCreative : ad.creatives) {
                if (id.equals(adCreative.id)) {
                    return adCreative;
                }
            }
        }
        return null;
    }
}
