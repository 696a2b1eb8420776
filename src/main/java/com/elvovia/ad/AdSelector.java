package com.elvovia.ad;

import android.support.annotation.Nullable;

interface AdSelector {
    /**
     * Validates the slot for the format against the media config.
     * @return null if valid; otherwise an appropriate error code.
     */
    @Nullable
    FiveAdListener.ErrorCode checkSlot(String slotId, FiveAdFormat format, @Nullable MediaConfig mediaConfig);

    /**
     * Checks that the ad is not disabled or expired, that its condition holds,
     * and that at least one of its creatives has a matching meta entry.
     */
    boolean isAdValid(Ad vccAd);

    /**
     * Returns whether this ad may be shown in the given slot and format.
     */
    boolean canShowAd(Ad ad, String slotId, FiveAdFormat format);
}
