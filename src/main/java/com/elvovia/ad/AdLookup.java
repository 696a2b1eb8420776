/*
 * Finds an ad's creative for a slot id. It scans the ad's slot-to-config mappings for a matching
 * slotId, then returns the first creative with that config id, or null.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

final class AdLookup {

    @Nullable
    static Ad.AdCreative findByCcId(@Nullable Ad ad, @Nullable String ccId) {
        if (ad == null || ccId == null) {
            return null;
        }

        // the last matching mapping wins
        Integer id = null;
        for (Ad.SlotToConfigId meta : ad.slotToConfigIds) {
            // With mappings from slot a to 3 and then slot a to 7, id ends as 7.
            id = ccId.equals(meta.slotId) ? Integer.valueOf(meta.configId) : id;
        }

        if (id != null) {
            for (Ad.AdCreative adCreative : ad.configWithIds) {
                if (id.equals(adCreative.configId)) {
                    return adCreative;
                }
            }
        }
        return null;
    }
}
