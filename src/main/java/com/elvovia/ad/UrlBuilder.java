/*
 * Builds the URLs the code requests: one for an optional slot and an error code, one for a slot
 * and ad with format, signal, reward, retry and custom parameters, one for a set of ad IDs, and
 * the script URL.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.Map;

interface UrlBuilder {
    String buildUrl(@Nullable String slotId, FiveAdListener.ErrorCode errorCode);

    String buildUrl(
        String slotId, Ad ad,
        FiveAdFormat format,
        String partialSignalContents, long reward,
        boolean isRewardDownload,
        int retryCount,
        @Nullable Map<String, String> customParam);

    String buildUrl(Collection<CcId> adIds);

    /**
     * The ad network's script that ad pages in web views get.
     */
    String buildScriptUrl();
}
