/*
 * Decides whether ads may be served: whether a slot accepts a format, whether a cached ad is still
 * usable, and whether a given ad can be shown in a slot. checkSlot scans the media config's
 * deliverable slots and draws from the injected Random to suppress a share of requests. canShowAd
 * chains slot lookup, isAdValid, the configured formats, black and white lists, a third-party
 * feature check, per-format creative and movie-size checks, and finally the cache store's time for
 * the ad. isAdValid evaluates the ad's restriction tree through evaluateCondition, which queries
 * installed packages on the device.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DefaultAdSelector implements AdSelector {
    private static final String TAG = DefaultAdSelector.class.toString();
    private final Context context;
    private final FiveAdConfig config;
    /**
     * Each checkSlot call that reaches a matching slot draws exactly one double from it.
     */
    private final Random random;
    /**
     * Read only in canShowAd, for a per-ad time keyed by ccId.
     */
    private final CacheStore store;

    public DefaultAdSelector(Context context, FiveAdConfig config, Random random, CacheStore store) {
        this.context = context;
        this.config = config;
        this.random = random;
        this.store = store;
    }

    // A string is an installed package name; an object combines conditions with "n" (not), "a" (and) or "o" (or).
    private boolean evaluateCondition(Object cond) {
        // Starts true, so an "a" node with no arguments is true; the "o" branch resets it to
        // false, so an empty "o" is false.
        boolean out = true;
        if (cond instanceof String) {
            String packageName = cond.toString();
            try {
                // The leaf is true when an application with this package name is installed;
                // NameNotFoundException makes it false.
                context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                out = false;
            }
        } else if (cond instanceof JSONObject) {
            try {
                JSONObject jo = (JSONObject) cond;
                // A missing "op" or "v" key throws JSONException, which the catch below turns into
                // false for this node.
                String op = jo.getString("op");
                JSONArray args = jo.getJSONArray("v");
                if (op.equals("n")) {
                    // A "n" node with a single package name is true only when that package is
                    // absent; any other argument count makes the node false.
                    if (args.length() != 1) {
                        throw new JSONException("not operator should take exact one param.");
                    }
                    boolean nested = evaluateCondition(args.get(0));
                    out = !nested;
                } else if (op.equals("a")) {
                    for (int i = 0; i < args.length(); ++i) {
                        // Short-circuits on the first false argument.
                        if (!evaluateCondition(args.get(i))) {
                            out = false;
                            break;
                        }
                    }
                } else if (op.equals("o")) {
                    out = false;
                    for (int i = 0; i < args.length(); ++i) {
                        if (evaluateCondition(args.get(i))) {
                            out = true;
                            break;
                        }
                    }
                } else {
                    // An unknown operator makes this node false through the catch below.
                    throw new JSONException("unsupported operator: " + op);
                }
            } catch (JSONException e) {
                out = false;
            }
        } else {
            // Any other value type, such as a number or null, is false.
            out = false;
        }
        return out;
    }

    @Override
    public final @Nullable FiveAdListener.ErrorCode checkSlot(String slotId, FiveAdFormat format,
                                                              MediaConfig mediaConfig) {
        // Without a media config there is nothing to match, so it's reported as no cached ad.
        if (mediaConfig == null) {
            return FiveAdListener.ErrorCode.NO_CACHED_AD;
        }
        for (MediaConfig.DeliverableSlot deliverableSlot : mediaConfig.deliverableSlots) {
            // Both the format and the slot ID must match; the first matching entry decides the
            // result.
            if (!deliverableSlot.adFormats.contains(format) || !deliverableSlot.slotId.equals(slotId)) {
                continue;
            }
            // check if the slot should be suppressed
            if (random.nextDouble() < deliverableSlot.notDeliverablePossibility) {
                // nextDouble is in [0, 1), so a possibility of 0 never suppresses, 1 always does,
                // and 0.25 suppresses about a quarter of calls.
                return FiveAdListener.ErrorCode.SUPPRESSED;
            }
            return null;
        }
        // Reached only when no entry matched both slot and format, including when the list is
        // empty.
        return FiveAdListener.ErrorCode.BAD_SLOT_ID;
    }

    @Override
    public final boolean isAdValid(Ad ad) {
        if (ad.deletedByCachedAdOperation) {
            return false;
        }
        long current = System.currentTimeMillis();
        // An ad whose campaign ended before now is rejected; an end equal to the current
        // millisecond still passes.
        if (ad.campaignEndTimestampMs < current) {
            return false;
        }
        // A null restriction means no condition applies.
        if (ad.restriction != null && !evaluateCondition(ad.restriction)) {
            return false;
        }
        boolean valid = false;
        // Valid when some creative's configId appears in any slot-to-config entry; an empty list
        // on either side makes the ad invalid.
        for (Ad.AdCreative vccMedium : ad.configWithIds) {
            for (Ad.SlotToConfigId adMeta : ad.slotToConfigIds) {
                if (adMeta.configId == vccMedium.configId) {
                    valid = true;
                    break;
                }
            }
            if (valid) {
                break;
            }
        }
        return valid;
    }

    @Override
    public final boolean canShowAd(Ad ad, final String slotId, final FiveAdFormat format) {
        // The ad needs a creative for this slot before any other check runs.
        if (AdLookup.findByCcId(ad, slotId) == null) {
            return false;
        }
        // Combines the ad's own isValid, this selector's isAdValid and the formats enabled in the
        // SDK config.
        if (!ad.isValid() || !isAdValid(ad) || !config.formats.contains(format)) {
            return false;
        }
        // A null list imposes nothing; a slot on the black list is refused, and when a white list
        // exists the slot must be on it.
        if (ad.blackListedSlotIds != null && ad.blackListedSlotIds.contains(slotId)) {
            return false;
        }
        if (ad.whiteListedSlotIds != null && !ad.whiteListedSlotIds.contains(slotId)) {
            return false;
        }
        // skip the ad while its moat settings are set and the bridge mode is not NONE
        if (ad.thirdPartyAdFeature != null) {
            // Refused when moat settings are present and MoatAdapter's state is anything other
            // than UNAVAILABLE.
            boolean active = (ad.thirdPartyAdFeature != null && ad.thirdPartyAdFeature.moatAdConfig != null &&
                    MoatAdapter.getState() != BridgeMode.UNAVAILABLE);
            if (active) {
                return false;
            }
        }
        // check if metadata is available for the format
        MovieSize adSize = ad.movieSize;
        Ad.AdCreative vccMedium = AdLookup.findByCcId(ad, slotId);
        boolean built = true;
        if (vccMedium == null) {
            built = false;
        } else {
            // Each format needs its own creative config and mostly a compatible movie size; for
            // example W320_H180 accepts 320x180 or 640x360 movies, while CUSTOM_LAYOUT needs only
            // a layout config.
            switch (format) {
                case INTERSTITIAL_LANDSCAPE:
                    if (vccMedium.interstitialLandscapeConfig == null ||
                            (adSize.sizeType != MovieSize.SizeType.W320_H180 && adSize.sizeType != MovieSize.SizeType.W640_H360
                                    && adSize.sizeType != MovieSize.SizeType.W300_H250 && adSize.sizeType != MovieSize.SizeType.W600_H500)) {
                        built = false;
                    }
                    break;
                case INTERSTITIAL_PORTRAIT:
                    // Portrait interstitials reject free-size movies, and portrait movies also
                    // need a popup config.
                    if (vccMedium.interstitialPortraitConfig == null
                            || (ad.movieSize.isPortrait() && vccMedium.interstitialPortraitConfig.popupInterstitialConfig == null)
                            || adSize.sizeType == MovieSize.SizeType.FREE_SIZE) {
                        built = false;
                    }
                    break;
                case IN_FEED:
                    if (vccMedium.inFeedConfig == null || adSize.sizeType == MovieSize.SizeType.FREE_SIZE) {
                        built = false;
                    }
                    break;
                case BOUNCE:
                    if (vccMedium.bounceConfig == null ||
                            (adSize.sizeType != MovieSize.SizeType.W320_H180 && adSize.sizeType != MovieSize.SizeType.W640_H360
                                    && adSize.sizeType != MovieSize.SizeType.W300_H250 && adSize.sizeType != MovieSize.SizeType.W600_H500)) {
                        built = false;
                    }
                    break;
                case W320_H180:
                    if (vccMedium.w320H180Config == null || (adSize.sizeType != MovieSize.SizeType.W320_H180 && adSize.sizeType != MovieSize.SizeType.W640_H360)) {
                        built = false;
                    }
                    break;
                case W300_H250:
                    if (vccMedium.w300H250Config == null ||
                            (adSize.sizeType != MovieSize.SizeType.W300_H250 && adSize.sizeType != MovieSize.SizeType.W600_H500)) {
                        built = false;
                    }
                    break;
                case CUSTOM_LAYOUT:
                    if (vccMedium.customLayoutConfig == null) {
                        built = false;
                    }
                    break;
            }
        }
        if (!built) {
            return false;
        }
        // skip the ad while its stored time is still in the future
        Long cacheUntil = store.getTime(ad.ccId);
        // A null time means nothing is stored; a time equal to or before now lets the ad show.
        if (cacheUntil != null && cacheUntil > System.currentTimeMillis()) {
            return false;
        }
        return true;
    }
}
