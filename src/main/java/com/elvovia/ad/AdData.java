/*
 * Holds one parsed payload: ads, formats, the media config and score lists per slot; only config
 * is marked non-null.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

final class AdData {
    @Nullable
    List<Ad> ads;
    @Nullable
    List<AdFormat> items;
    @NonNull
    MediaConfig config;
    @Nullable
    Map<String, List<AdScore>> scoresBySlotId;
}
