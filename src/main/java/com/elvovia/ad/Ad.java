/*
 * Models one parsed ad response: campaign timing, redirect mode, tracking beacons, and a list of
 * creative configs built from nested value types and int-coded enums. getAdItems and getAdMetas
 * walk the movie, the preview and postview images and every AdCreative in configWithIds. They
 * gather AdItem entries into one new list and AdMeta entries into another. isValid reads both
 * lists and passes only when every entry's isTotal flag is set; findMetaByUrl searches the AdMeta
 * list. Each enum carries its wire code and a fromCode that maps an int back to a constant or
 * throws LookupException. Fields are package-private and mutable with no constructors on most
 * types, so they are filled by assignment after creation.
 */
package com.elvovia.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one ad as a mutable record with no cached results, so each call to getAdItems, getAdMetas,
 * findMetaByUrl or isValid rebuilds its answer from the current field values, and a field changed
 * between calls shows up in the next call.
 */
final class Ad {
    // raw JSON data.
    String jsonString;
    // The time stamp of this response in milli sec.
    @NonNull Long timestampMs;
    // campaign end time in milli sec
    @NonNull Long campaignEndTimestampMs;
    /**
     * Starts at 0.9 and changes only by assignment; within Ad only toString reads it.
     */
    @NonNull Double screenRatio = 0.9;
    /**
     * A response that never assigns this field keeps REDIRECT_IN_BROWSER, the constant with code
     * 0, which is the same constant RedirectMode.fromCode(0) returns.
     */
    @NonNull RedirectMode sdkRedirectType = RedirectMode.REDIRECT_IN_BROWSER;
    @NonNull String ots;
    @NonNull CcId ccId;
    @Nullable ImpressionType frequencyCapType;
    @Nullable String appUrl;
    /**
     * Both slot-id lists start null rather than empty, so code reading them has to tell an absent
     * list apart from an empty one.
     */
    @Nullable List<String> blackListedSlotIds;
    @Nullable List<String> whiteListedSlotIds;
    // information about advertisement movie
    @NonNull AdItem movie;
    /**
     * Optional; getAdItems appends it right after movie only when it is set, so null here just
     * makes the item list one entry shorter.
     */
    @Nullable AdItem previewImage;
    /**
     * Appended after previewImage when non-null, which keeps the item order movie, preview,
     * postview ahead of every creative's entries.
     */
    @Nullable AdItem postviewImage;
    @Nullable String adParameter;
    @Nullable Object restriction;
    // advertiser name
    @Nullable String advertiserName;
    // button text for ad
    @Nullable String buttonText;
    @NonNull
    MovieSize movieSize;
    @NonNull Integer movieLengthMs;

    /**
     * Starts as an empty list, so iterating it never meets null unless the field itself is
     * reassigned to null.
     */
    @NonNull List<SlotToConfigId> slotToConfigIds = new ArrayList<>();
    /**
     * Every creative here is walked by getAdItems and getAdMetas in list order; with an empty list
     * the item list holds only movie and the set images, and the meta list is empty.
     */
    @NonNull
    List<AdCreative> configWithIds = new ArrayList<>();

    @Nullable List<Tracker> extraTrackingBeacons = new ArrayList<>();
    @Nullable TrackingInfo vast;
    @Nullable
    Long vimpMs;
    @Nullable ThirdPartyAdFeature thirdPartyAdFeature;

    /**
     * Starts false; within Ad the flag is only printed by toString.
     */
    boolean deletedByCachedAdOperation = false;
    /**
     * The playback position a custom layout is drawn at after an error: the start.
     */
    int defaultEventId = 0;

    // Returns the shared resource with the given URL, or null if there is none.
    @Nullable
    final AdMeta findMetaByUrl(String url) {
        // Builds the entire shared list through getAdMetas on every call, then scans it front to
        // back; when one URL occurs in several entries the first in collection order wins, for
        // example a post-movie HTML prompt resource before a custom-layout resource of the same
        // creative.
        for (AdMeta ar : getAdMetas()) {
            // Matching is exact String.equals on the stored URL, so case and any query string must
            // agree, and a null argument never matches, which makes the lookup fall through to
            // null.
            if (ar.url.equals(url)) {
                return ar;
            }
        }
        return null;
    }


    /**
     * Returns a new list per call in a fixed order: movie, then previewImage and postviewImage
     * when set, then for each creative the entries reached through its custom layout and its
     * full-screen config. Entries are appended with no duplicate check, so an AdItem referenced
     * from two places appears twice. Only the nonSharedResource side of each ImageContent is taken
     * here; its sharedResource side goes to getAdMetas.
     */
    final List<AdItem> getAdItems() {
        List<AdItem> nonSharedResources = new ArrayList<>();
        // Added without a null check, so the list always starts with whatever movie holds, and
        // isValid therefore always inspects at least this one element.
        nonSharedResources.add(this.movie);
        if (null != this.previewImage) {
            nonSharedResources.add(this.previewImage);
        }
        if (null != this.postviewImage) {
            nonSharedResources.add(this.postviewImage);
        }
        // Creatives are visited in configWithIds order, and within each creative the top-level
        // custom layout comes before the full-screen config, which fixes where each entry lands in
        // the result.
        for (AdCreative w : this.configWithIds) {
            // customLayoutConfig is optional per creative; when present its objects are walked in
            // list order, and an empty objects list contributes nothing.
            if (null != w.customLayoutConfig) {
                for (AdCreative.Component component : w.customLayoutConfig.objects) {
                    // component.object is read without a test, relying on its @NonNull mark; only
                    // resourceOrImage and its nonSharedResource are tested, and && stops before
                    // the second read when the first is null.
                    if (null != component.object.resourceOrImage
                            && null != component.object.resourceOrImage.nonSharedResource) {
                        nonSharedResources.add(component.object.resourceOrImage.nonSharedResource);
                    }
                    // An animated image adds one entry per frame holding a non-shared resource;
                    // frames holding only a shared resource are skipped here and picked up by
                    // getAdMetas, so three frames of which two hold an AdItem add two entries.
                    if (component.object.animatedImage != null) {
                        for (ImageContent image : component.object.animatedImage.images) {
                            if (null != image.nonSharedResource) {
                                nonSharedResources.add(image.nonSharedResource);
                            }
                        }
                    }
                }
            }
            // The full-screen config is walked in a fixed sequence: mid button placement (exit,
            // redirect, sound-enabled, sound-disabled), mid custom layout (the same four, then its
            // layout objects), post call-to-action placement (exit, redirect, image), then post
            // layout variant (exit, redirect, image, layout objects).
            if (w.newFullScreenConfig != null) {
                // midConfig and postConfig are dereferenced through c without tests, relying on
                // their @NonNull marks, so a full-screen config lacking either one throws
                // NullPointerException in this walk.
                NewFullScreenConfig c = w.newFullScreenConfig;
                // Each guard repeats its whole chain and && evaluates left to right, so a null at
                // any link skips only that one button and leaves the following checks unaffected.
                if (c.midConfig.midButtonPlacementConfig != null
                        && c.midConfig.midButtonPlacementConfig.exitButtonConfig != null
                        && c.midConfig.midButtonPlacementConfig.exitButtonConfig.object.resourceOrImage != null
                        && c.midConfig.midButtonPlacementConfig.exitButtonConfig.object.resourceOrImage.nonSharedResource != null) {
                    nonSharedResources.add(c.midConfig.midButtonPlacementConfig.exitButtonConfig.object.resourceOrImage.nonSharedResource);
                }
                if (c.midConfig.midButtonPlacementConfig != null
                        && c.midConfig.midButtonPlacementConfig.redirectButtonConfig != null
                        && c.midConfig.midButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage != null
                        && c.midConfig.midButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage.nonSharedResource != null) {
                    nonSharedResources.add(c.midConfig.midButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage.nonSharedResource);
                }
                // The toggle-sound button holds one element per sound state and each is tested
                // separately, so a button whose enabled element has a resource but whose disabled
                // one does not still contributes exactly one entry.
                if (c.midConfig.midButtonPlacementConfig != null
                        && c.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig != null
                        && c.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage != null
                        && c.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage.nonSharedResource != null) {
                    nonSharedResources.add(c.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage.nonSharedResource);
                }
                if (c.midConfig.midButtonPlacementConfig != null
                        && c.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig != null
                        && c.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage != null
                        && c.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage.nonSharedResource != null) {
                    nonSharedResources.add(c.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage.nonSharedResource);
                }
                // Both the button-placement branch and the custom-layout branch are walked
                // whatever midType holds, so if a response fills both, resources from both end up
                // in the list.
                if (c.midConfig.midCustomLayoutConfig != null
                        && c.midConfig.midCustomLayoutConfig.exitButtonConfig != null
                        && c.midConfig.midCustomLayoutConfig.exitButtonConfig.object.resourceOrImage != null
                        && c.midConfig.midCustomLayoutConfig.exitButtonConfig.object.resourceOrImage.nonSharedResource != null) {
                    nonSharedResources.add(c.midConfig.midCustomLayoutConfig.exitButtonConfig.object.resourceOrImage.nonSharedResource);
                }
                if (c.midConfig.midCustomLayoutConfig != null
                        && c.midConfig.midCustomLayoutConfig.redirectButtonConfig != null
                        && c.midConfig.midCustomLayoutConfig.redirectButtonConfig.object.resourceOrImage != null
                        && c.midConfig.midCustomLayoutConfig.redirectButtonConfig.object.resourceOrImage.nonSharedResource != null) {
                    nonSharedResources.add(c.midConfig.midCustomLayoutConfig.redirectButtonConfig.object.resourceOrImage.nonSharedResource);
                }
                if (c.midConfig.midCustomLayoutConfig != null
                        && c.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig != null
                        && c.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage != null
                        && c.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage.nonSharedResource != null) {
                    nonSharedResources.add(c.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage.nonSharedResource);
                }
                if (c.midConfig.midCustomLayoutConfig != null
                        && c.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig != null
                        && c.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage != null
                        && c.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage.nonSharedResource != null) {
                    nonSharedResources.add(c.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage.nonSharedResource);
                }
                // The layout config inside midCustomLayoutConfig is @NonNull and is read unchecked
                // once its container exists; its objects are handled exactly like the top-level
                // layout objects above.
                if (c.midConfig.midCustomLayoutConfig != null) {
                    for (AdCreative.Component component : c.midConfig.midCustomLayoutConfig.customLayoutConfig.objects) {
                        if (null != component.object.resourceOrImage
                                && null != component.object.resourceOrImage.nonSharedResource) {
                            nonSharedResources.add(component.object.resourceOrImage.nonSharedResource);
                        }
                        if (component.object.animatedImage != null) {
                            for (ImageContent image : component.object.animatedImage.images) {
                                if (null != image.nonSharedResource) {
                                    nonSharedResources.add(image.nonSharedResource);
                                }
                            }
                        }
                    }
                }

                // Like the mid branch, the post branch ignores postType and gathers from
                // callToActionButtonPlacementConfig and layoutVariant whenever each one is
                // present.
                if (c.postConfig.callToActionButtonPlacementConfig != null
                        && c.postConfig.callToActionButtonPlacementConfig.exitButtonConfig != null
                        && c.postConfig.callToActionButtonPlacementConfig.exitButtonConfig.object.resourceOrImage != null
                        && c.postConfig.callToActionButtonPlacementConfig.exitButtonConfig.object.resourceOrImage.nonSharedResource != null) {
                    nonSharedResources.add(c.postConfig.callToActionButtonPlacementConfig.exitButtonConfig.object.resourceOrImage.nonSharedResource);
                }
                if (c.postConfig.callToActionButtonPlacementConfig != null
                        && c.postConfig.callToActionButtonPlacementConfig.redirectButtonConfig != null
                        && c.postConfig.callToActionButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage != null
                        && c.postConfig.callToActionButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage.nonSharedResource != null) {
                    nonSharedResources.add(c.postConfig.callToActionButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage.nonSharedResource);
                }
                // The placement image is an ImageContent held directly rather than inside an
                // element object, so it needs only two null tests before its AdItem is added.
                if (c.postConfig.callToActionButtonPlacementConfig != null
                        && c.postConfig.callToActionButtonPlacementConfig.image != null
                        && c.postConfig.callToActionButtonPlacementConfig.image.nonSharedResource != null) {
                    nonSharedResources.add(c.postConfig.callToActionButtonPlacementConfig.image.nonSharedResource);
                }
                if (c.postConfig.layoutVariant != null
                        && c.postConfig.layoutVariant.exitButtonConfig != null
                        && c.postConfig.layoutVariant.exitButtonConfig.object.resourceOrImage != null
                        && c.postConfig.layoutVariant.exitButtonConfig.object.resourceOrImage.nonSharedResource != null) {
                    nonSharedResources.add(c.postConfig.layoutVariant.exitButtonConfig.object.resourceOrImage.nonSharedResource);
                }
                if (c.postConfig.layoutVariant != null
                        && c.postConfig.layoutVariant.redirectButtonConfig != null
                        && c.postConfig.layoutVariant.redirectButtonConfig.object.resourceOrImage != null
                        && c.postConfig.layoutVariant.redirectButtonConfig.object.resourceOrImage.nonSharedResource != null) {
                    nonSharedResources.add(c.postConfig.layoutVariant.redirectButtonConfig.object.resourceOrImage.nonSharedResource);
                }
                if (c.postConfig.layoutVariant != null
                        && c.postConfig.layoutVariant.image != null
                        && c.postConfig.layoutVariant.image.nonSharedResource != null) {
                    nonSharedResources.add(c.postConfig.layoutVariant.image.nonSharedResource);
                }
                // layoutVariant's customLayoutConfig is @NonNull and is walked unchecked, in the
                // same way as the mid custom layout.
                if (c.postConfig.layoutVariant != null) {
                    for (AdCreative.Component component : c.postConfig.layoutVariant.customLayoutConfig.objects) {
                        if (null != component.object.resourceOrImage
                                && null != component.object.resourceOrImage.nonSharedResource) {
                            nonSharedResources.add(component.object.resourceOrImage.nonSharedResource);
                        }
                        if (component.object.animatedImage != null) {
                            for (ImageContent image : component.object.animatedImage.images) {
                                if (null != image.nonSharedResource) {
                                    nonSharedResources.add(image.nonSharedResource);
                                }
                            }
                        }
                    }
                }
            }
        }
        return nonSharedResources;
    }

    /**
     * Mirror of getAdItems for the sharedResource side, returning a new list per call and leaving
     * out movie and the two images. It also takes sources that have no counterpart in getAdItems:
     * the post-movie HTML prompt, the portrait popup, the bounce and in-feed configs, and the
     * resource list of any HTML layout object. Duplicates are kept, so one AdMeta may appear
     * several times and findMetaByUrl returns the earliest.
     */
    final List<AdMeta> getAdMetas() {
        List<AdMeta> sharedResources = new ArrayList<>();
        // Per creative the order is HTML prompt, portrait popup, bounce, in-feed, top-level custom
        // layout, then the full-screen config, and each resource's position in the result follows
        // that order.
        for (AdCreative w : this.configWithIds) {
            // htmlPrompt.sharedResources is @Nullable despite its empty default, so it is tested
            // before addAll, which would throw on a null collection.
            if (w.postMovieConfig != null
                    && w.postMovieConfig.htmlPrompt != null
                    && w.postMovieConfig.htmlPrompt.sharedResources != null) {
                sharedResources.addAll(w.postMovieConfig.htmlPrompt.sharedResources);
            }
            // The popup's list is @NonNull with an empty default and goes to addAll unchecked, so
            // only the two containing configs are tested; the landscape interstitial has no popup
            // and contributes nothing.
            if (w.interstitialPortraitConfig != null
                    && w.interstitialPortraitConfig.popupInterstitialConfig != null) {
                sharedResources.addAll(w.interstitialPortraitConfig.popupInterstitialConfig.sharedResources);
            }
            // Bounce resources are added as one whole list as soon as bounceConfig exists, relying
            // on the list's @NonNull mark.
            if (w.bounceConfig != null) {
                sharedResources.addAll(w.bounceConfig.sharedResources);
            }
            // In-feed resources are @Nullable, hence the second test before addAll.
            if (w.inFeedConfig != null
                    && w.inFeedConfig.sharedResources != null) {
                sharedResources.addAll(w.inFeedConfig.sharedResources);
            }
            // Top-level layout objects add their single image resource, each animated frame's
            // shared resource and, for HTML objects, a whole list.
            if (w.customLayoutConfig != null) {
                for (AdCreative.Component component : w.customLayoutConfig.objects) {
                    if (component.object.resourceOrImage != null
                            && component.object.resourceOrImage.sharedResource != null) {
                        sharedResources.add(component.object.resourceOrImage.sharedResource);
                    }
                    if (component.object.animatedImage != null) {
                        for (ImageContent image : component.object.animatedImage.images) {
                            if (image.sharedResource != null) {
                                sharedResources.add(image.sharedResource);
                            }
                        }
                    }
                    // An HTML object carries a list of shared resources that is added in one
                    // addAll; getAdItems has no HTML case, so HTML layout objects feed only this
                    // list.
                    if (component.object.html != null && component.object.html.sharedResources != null) {
                        sharedResources.addAll(component.object.html.sharedResources);
                    }
                }
            }

            // Same walk and order as in getAdItems, reading sharedResource instead of
            // nonSharedResource at each leaf, with the same unchecked reads of midConfig,
            // postConfig and the @NonNull layout configs.
            if (w.newFullScreenConfig != null) {
                NewFullScreenConfig c = w.newFullScreenConfig;
                if (c.midConfig.midButtonPlacementConfig != null
                        && c.midConfig.midButtonPlacementConfig.exitButtonConfig != null
                        && c.midConfig.midButtonPlacementConfig.exitButtonConfig.object.resourceOrImage != null
                        && c.midConfig.midButtonPlacementConfig.exitButtonConfig.object.resourceOrImage.sharedResource != null) {
                    sharedResources.add(c.midConfig.midButtonPlacementConfig.exitButtonConfig.object.resourceOrImage.sharedResource);
                }
                if (c.midConfig.midButtonPlacementConfig != null
                        && c.midConfig.midButtonPlacementConfig.redirectButtonConfig != null
                        && c.midConfig.midButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage != null
                        && c.midConfig.midButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage.sharedResource != null) {
                    sharedResources.add(c.midConfig.midButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage.sharedResource);
                }
                if (c.midConfig.midButtonPlacementConfig != null
                        && c.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig != null
                        && c.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage != null
                        && c.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage.sharedResource != null) {
                    sharedResources.add(c.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage.sharedResource);
                }
                if (c.midConfig.midButtonPlacementConfig != null
                        && c.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig != null
                        && c.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage != null
                        && c.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage.sharedResource != null) {
                    sharedResources.add(c.midConfig.midButtonPlacementConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage.sharedResource);
                }
                if (c.midConfig.midCustomLayoutConfig != null
                        && c.midConfig.midCustomLayoutConfig.exitButtonConfig != null
                        && c.midConfig.midCustomLayoutConfig.exitButtonConfig.object.resourceOrImage != null
                        && c.midConfig.midCustomLayoutConfig.exitButtonConfig.object.resourceOrImage.sharedResource != null) {
                    sharedResources.add(c.midConfig.midCustomLayoutConfig.exitButtonConfig.object.resourceOrImage.sharedResource);
                }
                if (c.midConfig.midCustomLayoutConfig != null
                        && c.midConfig.midCustomLayoutConfig.redirectButtonConfig != null
                        && c.midConfig.midCustomLayoutConfig.redirectButtonConfig.object.resourceOrImage != null
                        && c.midConfig.midCustomLayoutConfig.redirectButtonConfig.object.resourceOrImage.sharedResource != null) {
                    sharedResources.add(c.midConfig.midCustomLayoutConfig.redirectButtonConfig.object.resourceOrImage.sharedResource);
                }
                if (c.midConfig.midCustomLayoutConfig != null
                        && c.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig != null
                        && c.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage != null
                        && c.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage.sharedResource != null) {
                    sharedResources.add(c.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.enabledObject.resourceOrImage.sharedResource);
                }
                if (c.midConfig.midCustomLayoutConfig != null
                        && c.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig != null
                        && c.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage != null
                        && c.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage.sharedResource != null) {
                    sharedResources.add(c.midConfig.midCustomLayoutConfig.toggleSoundButtonConfig.disabledObject.resourceOrImage.sharedResource);
                }
                // Mid custom layout objects also contribute HTML resource lists here, just like
                // top-level layout objects.
                if (c.midConfig.midCustomLayoutConfig != null) {
                    for (AdCreative.Component component : c.midConfig.midCustomLayoutConfig.customLayoutConfig.objects) {
                        if (component.object.resourceOrImage != null
                                && component.object.resourceOrImage.sharedResource != null) {
                            sharedResources.add(component.object.resourceOrImage.sharedResource);
                        }
                        if (component.object.animatedImage != null) {
                            for (ImageContent image : component.object.animatedImage.images) {
                                if (image.sharedResource != null) {
                                    sharedResources.add(image.sharedResource);
                                }
                            }
                        }
                        if (component.object.html != null && component.object.html.sharedResources != null) {
                            sharedResources.addAll(component.object.html.sharedResources);
                        }
                    }
                }

                if (c.postConfig.callToActionButtonPlacementConfig != null
                        && c.postConfig.callToActionButtonPlacementConfig.exitButtonConfig != null
                        && c.postConfig.callToActionButtonPlacementConfig.exitButtonConfig.object.resourceOrImage != null
                        && c.postConfig.callToActionButtonPlacementConfig.exitButtonConfig.object.resourceOrImage.sharedResource != null) {
                    sharedResources.add(c.postConfig.callToActionButtonPlacementConfig.exitButtonConfig.object.resourceOrImage.sharedResource);
                }
                if (c.postConfig.callToActionButtonPlacementConfig != null
                        && c.postConfig.callToActionButtonPlacementConfig.redirectButtonConfig != null
                        && c.postConfig.callToActionButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage != null
                        && c.postConfig.callToActionButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage.sharedResource != null) {
                    sharedResources.add(c.postConfig.callToActionButtonPlacementConfig.redirectButtonConfig.object.resourceOrImage.sharedResource);
                }
                if (c.postConfig.callToActionButtonPlacementConfig != null
                        && c.postConfig.callToActionButtonPlacementConfig.image != null
                        && c.postConfig.callToActionButtonPlacementConfig.image.sharedResource != null) {
                    sharedResources.add(c.postConfig.callToActionButtonPlacementConfig.image.sharedResource);
                }
                if (c.postConfig.layoutVariant != null
                        && c.postConfig.layoutVariant.exitButtonConfig != null
                        && c.postConfig.layoutVariant.exitButtonConfig.object.resourceOrImage != null
                        && c.postConfig.layoutVariant.exitButtonConfig.object.resourceOrImage.sharedResource != null) {
                    sharedResources.add(c.postConfig.layoutVariant.exitButtonConfig.object.resourceOrImage.sharedResource);
                }
                if (c.postConfig.layoutVariant != null
                        && c.postConfig.layoutVariant.redirectButtonConfig != null
                        && c.postConfig.layoutVariant.redirectButtonConfig.object.resourceOrImage != null
                        && c.postConfig.layoutVariant.redirectButtonConfig.object.resourceOrImage.sharedResource != null) {
                    sharedResources.add(c.postConfig.layoutVariant.redirectButtonConfig.object.resourceOrImage.sharedResource);
                }
                if (c.postConfig.layoutVariant != null
                        && c.postConfig.layoutVariant.image != null
                        && c.postConfig.layoutVariant.image.sharedResource != null) {
                    sharedResources.add(c.postConfig.layoutVariant.image.sharedResource);
                }
                // Post layout variant objects are treated like the mid ones: image, animated
                // frames and HTML resource lists, in that order per object.
                if (c.postConfig.layoutVariant != null) {
                    for (AdCreative.Component component : c.postConfig.layoutVariant.customLayoutConfig.objects) {
                        if (component.object.resourceOrImage != null
                                && component.object.resourceOrImage.sharedResource != null) {
                            sharedResources.add(component.object.resourceOrImage.sharedResource);
                        }
                        if (component.object.animatedImage != null) {
                            for (ImageContent image : component.object.animatedImage.images) {
                                if (image.sharedResource != null) {
                                    sharedResources.add(image.sharedResource);
                                }
                            }
                        }
                        if (component.object.html != null && component.object.html.sharedResources != null) {
                            sharedResources.addAll(component.object.html.sharedResources);
                        }
                    }
                }
            }
        }
        return sharedResources;
    }

    // True only when every non-shared and shared resource is marked as total.
    final boolean isValid() {
        // Items are checked before metas, and the method returns at the first entry whose isTotal
        // is false, so the answer depends only on those flags, never on localPath; both lists are
        // rebuilt here, so each call walks every creative twice.
        for (AdItem nsr : this.getAdItems()) {
            if (!nsr.isTotal) {
                return false;
            }
        }

        // A response with no shared resources passes this loop without any iteration, since the
        // meta list is then empty.
        for (AdMeta sr : this.getAdMetas()) {
            if (!sr.isTotal) {
                return false;
            }
        }

        return true;
    }

    @Override
    final public String toString() {
        // Includes jsonString in full, so the output is at least as long as the raw response it
        // was parsed from.
        return "Ad{" +
                "jsonString='" + jsonString + '\'' +
                ", ots='" + ots + '\'' +
                ", timestampMs=" + timestampMs +
                ", ccId=" + ccId +
                ", frequencyCapType=" + frequencyCapType +
                ", campaignEndTimestampMs=" + campaignEndTimestampMs +
                ", screenRatio=" + screenRatio +
                ", movieSize=" + movieSize +
                ", movieLengthMs=" + movieLengthMs +
                ", sdkRedirectType=" + sdkRedirectType +
                ", appUrl='" + appUrl + '\'' +
                ", blackListedSlotIds=" + blackListedSlotIds +
                ", whiteListedSlotIds=" + whiteListedSlotIds +
                ", movie=" + movie +
                ", previewImage=" + previewImage +
                ", postviewImage=" + postviewImage +
                ", adParameter='" + adParameter + '\'' +
                ", restriction=" + restriction +
                ", advertiserName='" + advertiserName + '\'' +
                ", buttonText='" + buttonText + '\'' +
                ", slotToConfigIds=" + slotToConfigIds +
                ", configWithIds=" + configWithIds +
                ", extraTrackingBeacons=" + extraTrackingBeacons +
                ", vast=" + vast +
                ", vimpMs=" + vimpMs +
                ", thirdPartyAdFeature=" + thirdPartyAdFeature +
                ", deletedByCachedAdOperation=" + deletedByCachedAdOperation +
                '}';
    }

    /**
     * Pairs a slot id with an int config id; Ad keeps these pairs in slotToConfigIds, and no
     * method of Ad looks them up.
     */
    static final class SlotToConfigId {
        @NonNull String slotId;
        /**
         * As a primitive int this defaults to 0 and can never be null, whatever the annotation
         * says.
         */
        @NonNull int configId;

        @Override
        final public String toString() {
            return "SlotToConfigId{" +
                    "slotId=" + slotId +
                    ", configId=" + configId +
                    '}';
        }
    }

    /**
     * Codes 0 to 2 in declaration order; unlike the other enums here it has no fromCode, so
     * mapping an int back means scanning values() directly.
     */
    enum SoundState {
        UNSPECIFIED(0),
        ENABLED(1),
        DISABLED(2);

        final int code;

        SoundState(int code) {
            this.code = code;
        }
    }

    /**
     * Codes run 0 to 3 in declaration order, with REDIRECT_IN_BROWSER at 0 serving as the field
     * default in Ad.
     */
    enum RedirectMode {
        REDIRECT_IN_BROWSER(0),
        REDIRECT_IN_WEBVIEW(1),
        BEACON(2),
        REDIRECT_TO_APP(3);

        final int code;

        RedirectMode(int code) {
            this.code = code;
        }

        /**
         * Linear scan over values(): fromCode(3) returns REDIRECT_TO_APP, while 4 or -1 matches
         * nothing and throws LookupException, a checked exception callers must catch or declare.
         */
        static RedirectMode fromCode(int code) throws LookupException {
            for (RedirectMode type : RedirectMode.values()) {
                if (type.code == code) {
                    return type;
                }
            }
            throw new LookupException(RedirectMode.class, code);
        }
    }

    /**
     * One downloadable file referenced by URL; url and extension are fixed at construction, while
     * localPath and isTotal are left for other code to set, and isValid reads isTotal. toString
     * labels it NonSharedResource.
     */
    static final class AdItem {
        final String url;
        // extension, e.g. "mp4".
        final String extension;
        // local path to a file which has this resource.
        String localPath;
        boolean isTotal = false;

        AdItem(String url) {
            this.url = url;
            // getFileExtensionFromUrl drops any query or fragment and takes the text after the
            // last dot of the last path segment, so ".../clip.mp4?t=1" gives "mp4"; a name without
            // a dot gives an empty string, not null.
            this.extension = MimeTypeMap.getFileExtensionFromUrl(url);
        }

        @Override
        final public String toString() {
            return "NonSharedResource{" +
                    "url='" + url + '\'' +
                    ", extension='" + extension +
                    "', localPath='" + localPath +
                    "', isTotal=" + isTotal +
                    '}';
        }
    }

    /**
     * A resource known by both a resourceId and a URL; findMetaByUrl matches on url only. As with
     * AdItem, only localPath and isTotal change after construction, and toString labels it
     * SharedResource.
     */
    static final class AdMeta {
        final String resourceId;
        // URL
        final String url;
        // extension, e.g. "mp4".
        final String extension;
        // local path to a file which has this resource.
        String localPath;
        boolean isTotal = false;

        AdMeta(String resourceId, String url) {
            this.resourceId = resourceId;
            this.url = url;
            // Same extension rule as AdItem: "bg.png" gives "png" and "bg" gives an empty string.
            this.extension = MimeTypeMap.getFileExtensionFromUrl(url);
        }

        @Override
        final public String toString() {
            return "SharedResource{" +
                    "resourceId='" + resourceId + '\'' +
                    ", url='" + url + '\'' +
                    ", extension='" + extension + '\'' +
                    ", localPath='" + localPath + '\'' +
                    ", isTotal=" + isTotal +
                    '}';
        }
    }

    /**
     * An image that links either to a shared resource (AdMeta) or to a non-shared one (AdItem).
     */
    static final class ImageContent {
        /**
         * resourceId and url sit beside the two resolved links; Ad's collecting methods read only
         * the links.
         */
        @Nullable String resourceId;
        String url;
        /**
         * Nothing here prevents both links from being set; if they are, getAdItems lists the
         * AdItem and getAdMetas lists the AdMeta, once per reference each.
         */
        @Nullable AdMeta sharedResource;
        @Nullable AdItem nonSharedResource;
        @Override
        final public String toString() {
            return "ResourceOrImage{" +
                    "resourceId='" + resourceId + '\'' +
                    ", url='" + url + '\'' +
                    ", sharedResource=" + sharedResource +
                    ", nonSharedResource=" + nonSharedResource +
                    '}';
        }
    }

    /**
     * Holds one optional partner configuration; Ad stores it in thirdPartyAdFeature and none of
     * Ad's methods inspect it.
     */
    static final class ThirdPartyAdFeature {
        @Nullable BridgeInfo moatAdConfig;

        @Override
        final public String toString() {
            return "ThirdPartyAdFeature{" +
                    "moatAdConfig=" + moatAdConfig +
                    '}';
        }
    }

    /**
     * Partner settings: a code, a list of MacroEntry key/value pairs and the ImpressionTiming at
     * which tracking begins.
     */
    static final class BridgeInfo {
        @NonNull String partnerCode;
        @NonNull List<MacroEntry> moatAdIds;
        @NonNull ImpressionTiming moatTrackingStartTiming;

        @Override
        final public String toString() {
            return "MoatAdConfig{" +
                    "partnerCode='" + partnerCode + '\'' +
                    ", moatAdIds=" + moatAdIds +
                    ", moatTrackingStartTiming=" + moatTrackingStartTiming +
                    '}';
        }
    }

    /**
     * Two constants with codes 0 and 1 in declaration order.
     */
    enum ImpressionTiming {
        OnLoad(0),
        Impression(1);

        final int code;

        ImpressionTiming(int code) {
            this.code = code;
        }

        /**
         * fromCode(1) returns Impression; fromCode(2) throws LookupException.
         */
        static ImpressionTiming fromCode(int code) throws LookupException {
            for (ImpressionTiming type : ImpressionTiming.values()) {
                if (type.code == code) {
                    return type;
                }
            }
            throw new LookupException(ImpressionTiming.class, code);
        }
    }

    final static class MacroEntry {
        @NonNull String key;
        @NonNull String value;

        @Override
        final public String toString() {
            return "MoatAdId{" +
                    "key='" + key + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }

    static final class TrackingInfo {
        @Nullable String clickThrough;
        @Nullable List<Tracker> extraTrackingBeacons = new ArrayList<>();
        @Nullable PaymentInfo paymentInfo;

        @Override
        final public String toString() {
            return "Vast{" +
                    "clickThrough='" + clickThrough + '\'' +
                    ", extraTrackingBeacons=" + extraTrackingBeacons +
                    ", paymentInfo=" + paymentInfo +
                    '}';
        }

        /**
         * Pairs a TrackingTrigger with a payload string and an optional millisecond value.
         */
        static final class PaymentInfo {
            @NonNull TrackingTrigger paymentBeaconType;
            @NonNull String paymentPayload;
            @Nullable Integer timeInMs;

            @Override
            final public String toString() {
                return "PaymentInfo{" +
                        "paymentBeaconType=" + paymentBeaconType +
                        ", paymentPayload='" + paymentPayload + '\'' +
                        ", timeInMs=" + timeInMs +
                        '}';
            }
        }

        /**
         * Codes start at 1, so 0 maps to no trigger.
         */
        enum TrackingTrigger {
            IMPRESSION(1),
            VIEW_THROUGH(2),
            CLICK(3),
            AT_MS(4);

            final int code;

            TrackingTrigger(int code) {
                this.code = code;
            }

            /**
             * fromCode(4) returns AT_MS; 0 and 5 both throw LookupException.
             */
            static TrackingTrigger fromCode(int code) throws LookupException {
                for (TrackingTrigger type : TrackingTrigger.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(TrackingTrigger.class, code);
            }
        }
    }

    /**
     * One beacon URL with its event type and an optional time in ms; toString labels it
     * ExtraTrackingBeacon.
     */
    static final class Tracker {
        @NonNull String url;
        @NonNull BeaconType extraTrackingEventType;
        @Nullable Integer timeInMs;

        @Override
        final public String toString() {
            return "ExtraTrackingBeacon{" +
                    "extraTrackingEventType=" + extraTrackingEventType +
                    ", timeInMs=" + timeInMs +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * Codes 1 to 19 follow declaration order and PAYMENT stands apart at -1, so there is no
     * constant for 0.
     */
    enum BeaconType {
        IMPRESSION(1),
        VT_25(2),
        VT_50(3),
        VT_75(4),
        VT_100(5),
        ERROR(6),
        LOADED(7),
        PAUSE(8),
        RESUME(9),
        REWIND(10),
        CLOSE(11),
        CLICK_BEACON(12),
        MUTE(13),
        UNMUTE(14),
        FULLSCREEN(15),
        EXPAND(16),
        COLLAPSE(17),
        ACCEPT_INVITATION(18),
        TIME_IN_MS(19),
        PAYMENT(-1);

        final int code;

        BeaconType(int code) {
            this.code = code;
        }

        /**
         * fromCode(-1) returns PAYMENT and fromCode(19) returns TIME_IN_MS; 0 and 20 both throw,
         * after a scan over all 20 constants.
         */
        static BeaconType fromCode(int code) throws LookupException {
            for (BeaconType type : BeaconType.values()) {
                if (type.code == code) {
                    return type;
                }
            }
            throw new LookupException(BeaconType.class, code);
        }
    }

    /**
     * One creative keyed by configId with nullable layout slots; the collecting methods of Ad read
     * only customLayoutConfig, postMovieConfig, interstitialPortraitConfig, inFeedConfig,
     * bounceConfig and newFullScreenConfig. toString labels it Config.
     */
    static final class AdCreative {
        /**
         * Boxed with no default, so it stays null until assigned.
         */
        @NonNull Integer configId;
        @Nullable MidMovieConfig midMovieConfig;
        @Nullable PostMovieConfig postMovieConfig;
        @Nullable InterstitialLandscapeConfig interstitialLandscapeConfig;
        @Nullable InterstitialPortraitConfig interstitialPortraitConfig;
        @Nullable InFeedConfig inFeedConfig;
        @Nullable BounceConfig bounceConfig;
        @Nullable W320H180Config w320H180Config;
        @Nullable W300H250Config w300H250Config;
        @Nullable CustomLayoutConfig customLayoutConfig;

        @Nullable
        NewFullScreenConfig newFullScreenConfig;

        @Override
        final public String toString() {
            return "Config{" +
                    "configId=" + configId +
                    ", midMovieConfig=" + midMovieConfig +
                    ", postMovieConfig=" + postMovieConfig +
                    ", interstitialLandscapeConfig=" + interstitialLandscapeConfig +
                    ", interstitialPortraitConfig=" + interstitialPortraitConfig +
                    ", inFeedConfig=" + inFeedConfig +
                    ", bounceConfig=" + bounceConfig +
                    ", w320H180Config=" + w320H180Config +
                    ", w300H250Config=" + w300H250Config +
                    ", customLayoutConfig=" + customLayoutConfig +
                    ", newFullScreenConfig=" + newFullScreenConfig +
                    '}';
        }

        /**
         * Both corner positions default to NONE, the code-0 constant of AdCorner.
         */
        static final class MidMovieConfig {
            @NonNull AdCorner infoIconPosition = AdCorner.NONE;
            @NonNull AdCorner countDownPosition = AdCorner.NONE;

            @Override
            final public String toString() {
                return "MidMovieConfig{" +
                        "infoIconPosition=" + infoIconPosition +
                        ", countDownPosition=" + countDownPosition +
                        '}';
            }
        }

        /**
         * Type of AdSettings' three show fields, codes 0 to 3.
         */
        enum AdTrackingMode {
            NONE(0),
            ALL_TIME(1),
            AFTER_VIEW_THROUGH(2),
            BEFORE_VIEW_THROUGH(3);

            final int code;

            AdTrackingMode(int code) {
                this.code = code;
            }

            /**
             * fromCode(2) returns AFTER_VIEW_THROUGH; 4 throws LookupException.
             */
            static AdTrackingMode fromCode(int code) throws LookupException {
                for (AdTrackingMode type : AdTrackingMode.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(AdTrackingMode.class, code);
            }
        }

        /**
         * Codes 0 to 3 in declaration order, with NONE at 0.
         */
        enum PromptType {
            NONE(0),
            OS_PROMPT(1),
            HTML_PROMPT(2),
            LAST_FRAME(3);

            final int code;

            PromptType(int code) {
                this.code = code;
            }

            /**
             * fromCode(3) returns LAST_FRAME; -1 throws LookupException.
             */
            static PromptType fromCode(int code) throws LookupException {
                for (PromptType type : PromptType.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(PromptType.class, code);
            }
        }

        /**
         * Codes 0 to 2 in declaration order.
         */
        enum ReplayMode {
            NONE(0),
            REPLAY_WITH_BEACON(1),
            REPLAY_WITHOUT_BEACON(2);

            final int code;

            ReplayMode(int code) {
                this.code = code;
            }

            /**
             * fromCode(1) returns REPLAY_WITH_BEACON; 3 throws LookupException.
             */
            static ReplayMode fromCode(int code) throws LookupException {
                for (ReplayMode type : ReplayMode.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(ReplayMode.class, code);
            }
        }

        static final class DialogInfo {
            String titleText;
            String descriptionText;
            @Nullable String installButtonText;
            @Nullable String backButtonText;

            @Override
            final public String toString() {
                return "OsPrompt{" +
                        "titleText='" + titleText + '\'' +
                        ", descriptionText='" + descriptionText + '\'' +
                        ", installButtonText='" + installButtonText + '\'' +
                        ", backButtonText='" + backButtonText + '\'' +
                        '}';
            }
        }

        /**
         * An HTML body with its size, a layout pattern id and the shared resources it needs;
         * getAdMetas collects those resources both when it serves as a post-movie prompt and when
         * it is a custom-layout object. toString labels it HtmlPrompt.
         */
        static final class HtmlContent {
            @NonNull String layoutPatternId;
            @NonNull Integer width;
            @NonNull Integer height;
            @Nullable List<AdMeta> sharedResources = new ArrayList<>();
            @NonNull String html;

            @Override
            final public String toString() {
                return "HtmlPrompt{" +
                        "layoutPatternId=" + layoutPatternId +
                        ", width=" + width +
                        ", height=" + height +
                        ", sharedResources=" + sharedResources +
                        ", html='" + html + '\'' +
                        '}';
            }
        }

        /**
         * A fixed size with an optional image rectangle and a required click rectangle; toString
         * labels it LastFrame.
         */
        static final class AdData {
            @NonNull Integer width;
            @NonNull Integer height;
            @Nullable RectangleArea imageArea;
            @NonNull RectangleArea clickArea;

            @Override
            final public String toString() {
                return "LastFrame{" +
                        "width=" + width +
                        ", height=" + height +
                        ", imageArea=" + imageArea +
                        ", clickArea=" + clickArea +
                        '}';
            }
        }

        /**
         * An origin and size as four boxed integers, each null until assigned.
         */
        static final class RectangleArea {
            @NonNull Integer x;
            @NonNull Integer y;
            @NonNull Integer width;
            @NonNull Integer height;

            @Override
            final public String toString() {
                return "RectangleArea{" +
                        "x=" + x +
                        ", y=" + y +
                        ", width=" + width +
                        ", height=" + height +
                        '}';
            }
        }

        /**
         * Of its three optional layouts only htmlPrompt is read by getAdMetas, for its shared
         * resources.
         */
        static final class PostMovieConfig {
            @NonNull ReplayMode postMovieEventType;
            @NonNull PromptType postMovieLayoutType;

            @Nullable DialogInfo osPrompt;
            @Nullable HtmlContent htmlPrompt;
            @Nullable AdData lastFrame;

            @Override
            final public String toString() {
                return "PostMovieConfig{" +
                        "postMovieEventType=" + postMovieEventType +
                        ", postMovieLayoutType=" + postMovieLayoutType +
                        ", htmlPrompt=" + htmlPrompt +
                        ", lastFrame=" + lastFrame +
                        '}';
            }
        }

        /**
         * Has the portrait config's first three fields but no popup, so getAdMetas takes nothing
         * from it.
         */
        static final class InterstitialLandscapeConfig {
            @Nullable AdSettings controlButtonConfig;
            @Nullable Redirect clickConfig;
            @Nullable AnimationSpec preMovieConfig;

            @Override
            final public String toString() {
                return "InterstitialLandscapeConfig{" +
                        "controlButtonConfig=" + controlButtonConfig +
                        ", clickConfig=" + clickConfig +
                        ", preMovieConfig=" + preMovieConfig +
                        '}';
            }
        }

        /**
         * getAdMetas reads only popupInterstitialConfig from this config.
         */
        static final class InterstitialPortraitConfig {
            @Nullable AdSettings controlButtonConfig;
            @Nullable Redirect clickConfig;
            @Nullable AnimationSpec preMovieConfig;
            @Nullable PopupConfig popupInterstitialConfig;

            @Override
            final public String toString() {
                return "InterstitialPortraitConfig{" +
                        "controlButtonConfig=" + controlButtonConfig +
                        ", clickConfig=" + clickConfig +
                        ", preMovieConfig=" + preMovieConfig +
                        ", popupInterstitialConfig=" + popupInterstitialConfig +
                        '}';
            }
        }

        /**
         * effectType defaults to NONE, code 0, while length and color stay null unless set;
         * toString labels it PreMovieConfig.
         */
        static final class AnimationSpec {
            @NonNull EffectType effectType = EffectType.NONE;
            @Nullable Long lengthMs;
            @Nullable String color;

            @Override
            final public String toString() {
                return "PreMovieConfig{" +
                        "effectType=" + effectType +
                        ", lengthMs=" + lengthMs +
                        ", color='" + color + '\'' +
                        '}';
            }
        }

        /**
         * Image URLs are kept as plain strings beside the sharedResources list, and getAdMetas
         * collects only that list, so the URL strings themselves never reach the shared list.
         */
        static final class PopupConfig {
            @NonNull
            Integer designId;
            @NonNull String backgroundImageUrl;
            @NonNull String notClickableButtonImageUrl;
            @NonNull String clickableButtonImageUrl;
            @NonNull String buttonText;
            @NonNull String notClickableButtonTextColor;
            @NonNull String clickableButtonTextColor;
            @NonNull List<AdMeta> sharedResources = new ArrayList<>();

            @Override
            final public String toString() {
                return "PopupInterstitialConfig{" +
                        "designId=" + designId +
                        ", backgroundImageUrl='" + backgroundImageUrl + '\'' +
                        ", notClickableButtonImageUrl='" + notClickableButtonImageUrl + '\'' +
                        ", clickableButtonImageUrl='" + clickableButtonImageUrl + '\'' +
                        ", buttonText='" + buttonText + '\'' +
                        ", notClickableButtonTextColor='" + notClickableButtonTextColor + '\'' +
                        ", clickableButtonTextColor='" + clickableButtonTextColor + '\'' +
                        ", sharedResources=" + sharedResources +
                        '}';
            }
        }

        static final class InFeedConfig {
            @Nullable AdSettings controlButtonConfig;
            @Nullable Redirect clickConfig;
            @NonNull Integer width;
            @NonNull Integer height;
            @Nullable String descriptionText;
            @Nullable String buttonText;
            @NonNull Integer movieX;
            @NonNull Integer movieY;
            @Nullable List<AdMeta> sharedResources = new ArrayList<>();
            @NonNull String html;

            @Override
            final public String toString() {
                return "InFeedConfig{" +
                        "controlButtonConfig=" + controlButtonConfig +
                        ", clickConfig=" + clickConfig +
                        ", width=" + width +
                        ", height=" + height +
                        ", descriptionText='" + descriptionText + '\'' +
                        ", buttonText='" + buttonText + '\'' +
                        ", movieX=" + movieX +
                        ", movieY=" + movieY +
                        ", sharedResources=" + sharedResources +
                        ", html='" + html + '\'' +
                        '}';
            }
        }

        /**
         * Button image URLs are plain strings, as in the popup, and only sharedResources is
         * collected by getAdMetas; bgColor is the sole optional string.
         */
        static final class BounceConfig {
            @Nullable AdSettings controlButtonConfig;
            @Nullable Redirect clickConfig;
            @NonNull Integer designId;
            @Nullable String bgColor;
            @NonNull String notClickableButtonImageUrl;
            @NonNull String clickableButtonImageUrl;
            @NonNull String buttonText;
            @NonNull String notClickableButtonTextColor;
            @NonNull String clickableButtonTextColor;
            @NonNull List<AdMeta> sharedResources = new ArrayList<>();

            @Override
            final public String toString() {
                return "BounceConfig{" +
                        "controlButtonConfig=" + controlButtonConfig +
                        ", clickConfig=" + clickConfig +
                        ", designId=" + designId +
                        ", bgColor='" + bgColor + '\'' +
                        ", notClickableButtonImageUrl='" + notClickableButtonImageUrl + '\'' +
                        ", clickableButtonImageUrl='" + clickableButtonImageUrl + '\'' +
                        ", buttonText='" + buttonText + '\'' +
                        ", notClickableButtonTextColor='" + notClickableButtonTextColor + '\'' +
                        ", clickableButtonTextColor='" + clickableButtonTextColor + '\'' +
                        ", sharedResources=" + sharedResources +
                        '}';
            }
        }

        // A layout for 300x250 banner ad.
        static final class W300H250Config {
            @Nullable
            AdSettings controlButtonConfig;
            @Nullable
            Redirect clickConfig;

            @Override
            final public String toString() {
                return "W300H250Config{" +
                        "controlButtonConfig=" + controlButtonConfig +
                        ", clickConfig=" + clickConfig +
                        '}';
            }
        }

        // A layout for 320x180 banner ad
        static final class W320H180Config {
            @Nullable AdSettings controlButtonConfig;
            @Nullable Redirect clickConfig;

            @Override
            final public String toString() {
                return "W320H180Config{" +
                        ", controlButtonConfig=" + controlButtonConfig +
                        ", clickConfig=" + clickConfig +
                        '}';
            }
        }

        /**
         * Codes 0 to 4; CustomLayoutClickType repeats these five names with the same codes and
         * adds 5 to 7.
         */
        enum AdType {
            NONE(0),
            PAUSE_RESUME(1),
            REDIRECT(2),
            PLAY_IN_FULLSCREEN(3),
            TOGGLE_SOUND(4);

            final int code;

            AdType(int code) {
                this.code = code;
            }

            /**
             * fromCode(4) returns TOGGLE_SOUND; 5 throws here even though CustomLayoutClickType
             * accepts 5.
             */
            static AdType fromCode(int code) throws LookupException {
                for (AdType type : AdType.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(AdType.class, code);
            }
        }

        /**
         * clickType defaults to NONE and enablePlaytimeMs to 0, so an unset config has both at
         * zero-valued defaults; toString labels it ClickConfig.
         */
        static final class Redirect {
            @NonNull AdType clickType = AdType.NONE;
            @NonNull Integer enablePlaytimeMs = 0;

            @Override
            final public String toString() {
                return "ClickConfig{" +
                        "clickType=" + clickType +
                        ", enablePlaytimeMs=" + enablePlaytimeMs +
                        '}';
            }
        }

        /**
         * Three visibility modes and three size ratios: every mode defaults to NONE and every
         * ratio to 0.09375, which is 3/32. toString labels it ControlButtonConfig.
         */
        static final class AdSettings {
            // 0: NONE, 1: ALL_TIME, 2: AFTER_VIEW_THROUGH, 3: BEFORE_VIEW_THROUGH
            @NonNull AdTrackingMode showCloseButtonType = AdTrackingMode.NONE;
            // 0: NONE, 1: ALL_TIME, 2: AFTER_VIEW_THROUGH, 3: BEFORE_VIEW_THROUGH
            @NonNull AdTrackingMode showReplayButtonType = AdTrackingMode.NONE;
            // 0: NONE, 1: ALL_TIME, 2: AFTER_VIEW_THROUGH, 3: BEFORE_VIEW_THROUGH
            @NonNull AdTrackingMode showSoundButtonType = AdTrackingMode.NONE;

            @NonNull Double closeButtonRatio = 0.09375;
            @NonNull Double replayButtonRatio = 0.09375;
            @NonNull Double soundButtonRatio = 0.09375;

            @Override
            final public String toString() {
                return "ControlButtonConfig{" +
                        "showCloseButtonType=" + showCloseButtonType +
                        ", showReplayButtonType=" + showReplayButtonType +
                        ", showSoundButtonType=" + showSoundButtonType +
                        ", closeButtonRatio=" + closeButtonRatio +
                        ", replayButtonRatio=" + replayButtonRatio +
                        ", soundButtonRatio=" + soundButtonRatio +
                        '}';
            }
        }

        /**
         * Codes 0 to 4; AdGravity repeats these and adds codes 5 to 9.
         */
        enum AdCorner {
            NONE(0),
            TOP_LEFT(1),
            TOP_RIGHT(2),
            BOTTOM_LEFT(3),
            BOTTOM_RIGHT(4);

            final int code;

            AdCorner(int code) {
                this.code = code;
            }

            /**
             * fromCode(4) returns BOTTOM_RIGHT; 5 throws here, whereas AdGravity maps 5 to
             * TOP_CENTER.
             */
            static AdCorner fromCode(int code) throws LookupException {
                for (AdCorner type : AdCorner.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(AdCorner.class, code);
            }
        }

        /**
         * A width-by-height canvas with drawable objects and separate clickable regions, both
         * lists starting empty; only objects is walked by the collecting methods, since click
         * regions hold a URL string but no resource link.
         */
        static final class CustomLayoutConfig {
            @NonNull Integer width;
            @NonNull Integer height;
            @NonNull List<Component> objects = new ArrayList<>();
            @NonNull List<CustomLayoutClickConfig> clicks = new ArrayList<>();

            @Override
            final public String toString() {
                return "CustomLayoutConfig{" +
                        "width=" + width +
                        ", height=" + height +
                        ", objects=" + objects +
                        ", clicks=" + clicks +
                        '}';
            }
        }

        enum EffectType {
            // 0: No animation, 1: Fade in, 2: Scale
            NONE(0),
            FADE_IN(1),
            SCALE(2);

            final int code;

            EffectType(int code) {
                this.code = code;
            }

            /**
             * fromCode(2) returns SCALE; 3 throws LookupException.
             */
            static EffectType fromCode(int code) throws LookupException {
                for (EffectType type : EffectType.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(EffectType.class, code);
            }
        }

        /**
         * Places one CustomLayoutObject at x and y with a size and zIndex and an optional
         * DisplayCondition; the collecting methods read only object. toString labels it
         * CustomLayoutObjectConfig.
         */
        static final class Component {
            @NonNull CustomLayoutObject object;
            @NonNull Integer x;
            @NonNull Integer y;
            @NonNull Integer zIndex;
            @NonNull Integer width;
            @NonNull Integer height;
            @Nullable DisplayCondition condition;

            @Override
            final public String toString() {
                return "CustomLayoutObjectConfig{" +
                        "object=" + object +
                        ", x=" + x +
                        ", y=" + y +
                        ", zIndex=" + zIndex +
                        ", width=" + width +
                        ", height=" + height +
                        ", condition=" + condition +
                        '}';
            }
        }

        /**
         * Codes 1 to 5, so 0 is not a valid object type.
         */
        enum ComponentType {
            TEXT(1),
            IMAGE(2),
            MOVIE(3),
            HTML(4),
            ANIMATED_IMAGE(5);

            final int code;

            ComponentType(int code) {
                this.code = code;
            }

            /**
             * fromCode(5) returns ANIMATED_IMAGE; 0 throws LookupException.
             */
            static ComponentType fromCode(int code) throws LookupException {
                for (ComponentType type : ComponentType.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(ComponentType.class, code);
            }
        }

        /**
         * objectType names the kind and one optional field per kind holds its data; the collecting
         * methods test resourceOrImage, animatedImage and html for null instead of switching on
         * objectType, so any filled field is collected whatever the type says.
         */
        static final class CustomLayoutObject {
            @NonNull ComponentType objectType;

            @Nullable TextStyle text;
            @Nullable ImageContent resourceOrImage;
            @Nullable CustomLayoutObjectMovie movie;
            @Nullable HtmlContent html;
            @Nullable AnimatedImage animatedImage;

            @Override
            final public String toString() {
                return "CustomLayoutObject{" +
                        "objectType=" + objectType +
                        ", text=" + text +
                        ", resourceOrImage=" + resourceOrImage +
                        ", movie=" + movie +
                        ", html=" + html +
                        '}';
            }
        }

        /**
         * Frames in list order, a repeat flag and peroidMs; each frame is an ImageContent and
         * lands in the item list or the meta list according to which link it holds.
         */
        static final class AnimatedImage {
            @NonNull List<ImageContent> images = new ArrayList<>();
            @NonNull Boolean repeated;
            @NonNull Integer peroidMs;

            @Override
            final public String toString() {
                return "CustomLayoutObjectAnimatedImage{" +
                        "repeated=" + repeated +
                        ", images=" + images +
                        ", peroidMs=" + peroidMs +
                        '}';
            }
        }

        /**
         * Holds only an optional crop rectangle; no resource link lives here.
         */
        static final class CustomLayoutObjectMovie {
            @Nullable Crop cropConfig;

            @Override
            final public String toString() {
                return "CustomLayoutObjectMovie{" +
                        "cropConfig=" + cropConfig +
                        '}';
            }
        }

        static final class Crop {
            @NonNull Integer x;
            @NonNull Integer y;
            @NonNull Integer width;
            @NonNull Integer height;

            @Override
            final public String toString() {
                return "CustomLayoutObjectMovieCropConfig{" +
                        "x=" + x +
                        ", y=" + y +
                        ", width=" + width +
                        ", height=" + height +
                        '}';
            }
        }

        /**
         * Colors are strings, gravity defaults to CENTER and isRenderFrame to true, while fontSize
         * and the two spacing fields stay null unless set; toString labels it
         * CustomLayoutObjectText.
         */
        static final class TextStyle {
            @NonNull String text;
            @NonNull String textColorArgb;
            @NonNull String backgroundColorArgb;
            @NonNull TextGravity gravity = TextGravity.CENTER;
            @NonNull boolean isRenderFrame = true;
            @Nullable Integer fontSize = null;

            @Nullable Integer tvsHackHorizontalSpace = null;
            @Nullable Integer offsetY = null;

            @Override
            final public String toString() {
                return "CustomLayoutObjectText{" +
                        "text='" + text + '\'' +
                        ", textColorArgb='" + textColorArgb + '\'' +
                        ", backgroundColorArgb='" + backgroundColorArgb + '\'' +
                        ", gravity='" + gravity + '\'' +
                        ", isRenderFrame='" + isRenderFrame + '\'' +
                        ", fontSize='" + fontSize + '\'' +
                        ", tvsHackHorizontalSpace=" + tvsHackHorizontalSpace +
                        '}';
            }
        }

        /**
         * Codes 1 to 3, with CENTER at 1 serving as TextStyle's default.
         */
        enum TextGravity {
            CENTER(1),
            START(2),
            END(3);

            final int code;

            TextGravity(int code) {
                this.code = code;
            }

            /**
             * fromCode(1) returns CENTER; 0 throws, so no code maps to a missing gravity.
             */
            static TextGravity fromCode(int code) throws LookupException {
                for (TextGravity type : TextGravity.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(TextGravity.class, code);
            }
        }

        /**
         * Combines an optional time range with sound and playback conditions, both of which
         * default to ALWAYS, code 0.
         */
        static final class DisplayCondition {
            @Nullable TimeRange timeRange;
            // 0: not condition, 1: only enable, 2: only disable
            @NonNull SoundCondition soundCondition = SoundCondition.ALWAYS;
            @NonNull PlaybackCondition playbackCondition = PlaybackCondition.ALWAYS;

            @Override
            final public String toString() {
                return "CustomLayoutCondition{" +
                        "timeRange=" + timeRange +
                        ", soundCondition=" + soundCondition +
                        ", playbackCondition=" + playbackCondition +
                        '}';
            }
        }

        /**
         * Codes 0 to 2 with ALWAYS at 0 as the DisplayCondition default.
         */
        enum PlaybackCondition {
            ALWAYS(0),
            ONLY_WHEN_PLAYING(1),
            ONLY_WHEN_PAUSED(2);

            final int code;

            PlaybackCondition(int code) {
                this.code = code;
            }

            /**
             * fromCode(2) returns ONLY_WHEN_PAUSED; 3 throws LookupException.
             */
            static PlaybackCondition fromCode(int code) throws LookupException {
                for (PlaybackCondition type : PlaybackCondition.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(PlaybackCondition.class, code);
            }
        }

        /**
         * Codes 0 to 2 with ALWAYS at 0 as the DisplayCondition default.
         */
        enum SoundCondition {
            ALWAYS(0),
            ONLY_WHEN_ENABLED(1),
            ONLY_WHEN_DISABLED(2);

            final int code;

            SoundCondition(int code) {
                this.code = code;
            }

            /**
             * fromCode(1) returns ONLY_WHEN_ENABLED; -1 throws LookupException.
             */
            static SoundCondition fromCode(int code) throws LookupException {
                for (SoundCondition type : SoundCondition.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(SoundCondition.class, code);
            }
        }

        /**
         * Codes 0 to 7; the first five match AdType name for name and code for code.
         */
        enum CustomLayoutClickType {
            NONE(0),
            PAUSE_RESUME(1),
            REDIRECT(2),
            PLAY_IN_FULLSCREEN(3),
            TOGGLE_SOUND(4),
            REPLAY(5),
            CLOSE(6),
            OPEN_URL(7);

            final int code;

            CustomLayoutClickType(int code) {
                this.code = code;
            }

            /**
             * fromCode(7) returns OPEN_URL; 8 throws LookupException.
             */
            static CustomLayoutClickType fromCode(int code) throws LookupException {
                for (CustomLayoutClickType type : CustomLayoutClickType.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(CustomLayoutClickType.class, code);
            }
        }

        /**
         * A clickable rectangle with its own zIndex, optional condition and optional URL; it has
         * no default click type, so clickType is null until assigned.
         */
        static final class CustomLayoutClickConfig {
            @NonNull CustomLayoutClickType clickType;
            @NonNull Integer x;
            @NonNull Integer y;
            @NonNull Integer zIndex;
            @NonNull Integer width;
            @NonNull Integer height;
            @Nullable DisplayCondition condition;
            @Nullable String url;

            @Override
            final public String toString() {
                return "CustomLayoutClickConfig{" +
                        "clickType=" + clickType +
                        ", x=" + x +
                        ", y=" + y +
                        ", zIndex=" + zIndex +
                        ", width=" + width +
                        ", height=" + height +
                        ", condition=" + condition +
                        ", url=" + url +
                        '}';
            }
        }
    }

    /**
     * Groups the types used by NewFullScreenConfig; it declares no fields of its own.
     */
    static final class AdPolicy {
        /**
         * Same names and codes as AdTypeInfo, but the two are distinct types, so a value of one
         * cannot be stored in a field of the other.
         */
        enum AdEventSpec {
            NONE(0),
            PAUSE_RESUME(1),
            REDIRECT(2),
            DISPLAY_ELEMENTS(3);

            final int code;

            AdEventSpec(int code) {
                this.code = code;
            }

            /**
             * fromCode(3) returns DISPLAY_ELEMENTS; 4 throws LookupException.
             */
            static AdEventSpec fromCode(int code) throws LookupException {
                for (AdEventSpec type : AdEventSpec.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(AdEventSpec.class, code);
            }
        }

        /**
         * ControlButtonType and ControlButtonKind declare the same two constants with codes 1 and
         * 2; AdSeekBarSpec uses the first for leftElements and the second for rightElements.
         */
        enum ControlButtonType {
            PAUSE_RESUME(1),
            TOGGLE_SOUND(2);

            final int code;

            ControlButtonType(int code) {
                this.code = code;
            }

            /**
             * fromCode(2) returns TOGGLE_SOUND; 0 throws LookupException.
             */
            static ControlButtonType fromCode(int code) throws LookupException {
                for (ControlButtonType type : ControlButtonType.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(ControlButtonType.class, code);
            }
        }

        enum ControlButtonKind {
            PAUSE_RESUME(1),
            TOGGLE_SOUND(2);

            final int code;

            ControlButtonKind(int code) {
                this.code = code;
            }

            /**
             * fromCode(1) returns PAUSE_RESUME; 3 throws LookupException.
             */
            static ControlButtonKind fromCode(int code) throws LookupException {
                for (ControlButtonKind type : ControlButtonKind.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(ControlButtonKind.class, code);
            }
        }

        enum ElementType {
            TEXT(1),
            IMAGE(2);

            final int code;

            ElementType(int code) {
                this.code = code;
            }

            /**
             * fromCode(2) returns IMAGE; 0 throws LookupException.
             */
            static ElementType fromCode(int code) throws LookupException {
                for (ElementType type : ElementType.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(ElementType.class, code);
            }
        }

        /**
         * Codes 0 to 3 in declaration order, used as orientationType in the placement and layout
         * configs.
         */
        enum AdKind {
            FIX_TO_CURRENT_ORIENTATION(0),
            FIX_TO_LANDSCAPE(1),
            FIX_TO_PORTRAIT(2),
            FOLLOW_TO_DEVICE_ORIENTATION(3);

            final int code;

            AdKind(int code) {
                this.code = code;
            }

            /**
             * fromCode(3) returns FOLLOW_TO_DEVICE_ORIENTATION; 4 throws LookupException.
             */
            static AdKind fromCode(int code) throws LookupException {
                for (AdKind type : AdKind.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(AdKind.class, code);
            }
        }

        /**
         * Codes start at 1, so there is no zero-valued display mode.
         */
        enum AdDisplayMode {
            ALWAYS(1),
            ON_TAP(2);

            final int code;

            AdDisplayMode(int code) {
                this.code = code;
            }

            /**
             * fromCode(2) returns ON_TAP; 0 throws LookupException.
             */
            static AdDisplayMode fromCode(int code) throws LookupException {
                for (AdDisplayMode type : AdDisplayMode.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(AdDisplayMode.class, code);
            }
        }

        /**
         * A width and an aspect ratio per orientation as doubles; toString labels it ElementSize.
         */
        static final class AdPosition {
            @NonNull Double portraitWidth;
            @NonNull Double portraitAspectRatio;

            @NonNull Double landscapeWidth;
            @NonNull Double landscapeAspectRatio;

            @Override
            final public String toString() {
                return "ElementSize{" +
                        "portraitWidth=" + portraitWidth +
                        ", portraitAspectRatio=" + portraitAspectRatio +
                        ", landscapeWidth=" + landscapeWidth +
                        ", landscapeAspectRatio=" + landscapeAspectRatio +
                        '}';
            }
        }

        /**
         * Type of PostConfig.callToActionButtonPlacementConfig; the collecting methods read its
         * exitButtonConfig, redirectButtonConfig and image. toString prints
         * CallToActionButtonPlacementConfig, the same label AdLayoutVariant uses.
         */
        static final class ImageAdSpec {
            @NonNull AdKind orientationType;
            @NonNull Boolean swipable;
            @Nullable
            AdTypeInfo videoClickType;
            @Nullable
            AdEventSpec blankSpaceClickType;
            @Nullable
            AdStickyOverlay tapControlConfig;
            @Nullable
            ImageContent image;
            @Nullable
            AdCloseButton exitButtonConfig;
            @Nullable
            AdActionButton redirectButtonConfig;
            @Nullable
            AdSeekBarSpec seekBarConfig;
            @NonNull Boolean exitFullScreenAfterRedirect = false;
            @Nullable List<AdButtonListItem> buttons = new ArrayList<>();

            @Override
            final public String toString() {
                return "CallToActionButtonPlacementConfig{" +
                        "orientationType=" + orientationType +
                        ", swipable=" + swipable +
                        ", exitFullScreenAfterRedirect=" + exitFullScreenAfterRedirect +
                        ", blankSpaceClickType=" + blankSpaceClickType +
                        ", buttons=" + buttons +
                        ", tapControlConfig=" + tapControlConfig +
                        ", image=" + image +
                        ", exitButtonConfig=" + exitButtonConfig +
                        ", redirectButtonConfig=" + redirectButtonConfig +
                        ", seekBarConfig=" + seekBarConfig +
                        '}';
            }
        }

        /**
         * postType sits beside two optional layouts, and the collecting methods look at both
         * layouts whatever postType holds.
         */
        static final class PostConfig {
            @NonNull PostType postType;
            @Nullable ImageAdSpec callToActionButtonPlacementConfig;
            @Nullable AdLayoutVariant layoutVariant;

            @Override
            final public String toString() {
                return "PostConfig{" +
                        "postType=" + postType +
                        ", callToActionButtonPlacementConfig=" + callToActionButtonPlacementConfig +
                        '}';
            }
        }

        /**
         * Codes 1, 2, 3 and 5; no constant has code 4.
         */
        enum PostType {
            CALL_TO_ACTION(1),
            EXIT_FULL_SCREEN(2),
            REPLAY(3),
            CUSTOM_LAYOUT(5);

            final int code;

            PostType(int code) {
                this.code = code;
            }

            /**
             * fromCode(5) returns CUSTOM_LAYOUT, while fromCode(4) throws LookupException.
             */
            static PostType fromCode(int code) throws LookupException {
                for (PostType type : PostType.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(PostType.class, code);
            }
        }

        /**
         * Type of NewFullScreenConfig.enterConfig: a boolean and a sound option; toString labels
         * it EnterConfig.
         */
        static final class SoundPolicy {
            @NonNull Boolean continuePlaying;
            @NonNull EnterSoundOption soundConfig;

            @Override
            final public String toString() {
                return "EnterConfig{" +
                        "continuePlaying=" + continuePlaying +
                        ", soundConfig=" + soundConfig +
                        '}';
            }
        }

        /**
         * Codes 0 to 2 in declaration order.
         */
        enum EnterSoundOption {
            CONTINUE_BEFORE_ENTER_FULL_SCREEN(0),
            ENABLE(1),
            DISABLE(2);

            final int code;

            EnterSoundOption(int code) {
                this.code = code;
            }

            /**
             * fromCode(1) returns ENABLE; 3 throws here although ExitSoundOption accepts 3.
             */
            static EnterSoundOption fromCode(int code) throws LookupException {
                for (EnterSoundOption type : EnterSoundOption.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(EnterSoundOption.class, code);
            }
        }

        /**
         * Type of NewFullScreenConfig.exitConfig, holding only a sound option.
         */
        static final class ExitConfig {
            @NonNull ExitSoundOption soundConfig;

            @Override
            final public String toString() {
                return "ExitConfig{" +
                        "soundConfig=" + soundConfig +
                        '}';
            }
        }

        /**
         * Shares codes 0 to 2 with EnterSoundOption and adds code 3.
         */
        enum ExitSoundOption {
            CONTINUE_BEFORE_EXIT_FULL_SCREEN(0),
            ENABLE(1),
            DISABLE(2),
            CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN(3);

            final int code;

            ExitSoundOption(int code) {
                this.code = code;
            }

            /**
             * fromCode(3) returns CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN; 4 throws
             * LookupException.
             */
            static ExitSoundOption fromCode(int code) throws LookupException {
                for (ExitSoundOption type : ExitSoundOption.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(ExitSoundOption.class, code);
            }
        }

        /**
         * midType names one of two layouts, yet the two fields are independent, so either, both or
         * neither may be set.
         */
        static final class MidConfig {
            @NonNull MidType midType;

            @Nullable ViewAdSpec midButtonPlacementConfig;
            @Nullable AdLayoutRecord midCustomLayoutConfig;

            @Override
            final public String toString() {
                return "MidConfig{" +
                        "midType=" + midType +
                        ", midButtonPlacementConfig=" + midButtonPlacementConfig +
                        ", midCustomLayoutConfig=" + midCustomLayoutConfig +
                        '}';
            }
        }

        /**
         * Codes 1 and 2, so 0 is not a valid mid type.
         */
        enum MidType {
            BUTTON_PLACEMENT_CONFIG(1),
            CUSTOM_LAYOUT_CONFIG(2);

            final int code;

            MidType(int code) {
                this.code = code;
            }

            /**
             * fromCode(2) returns CUSTOM_LAYOUT_CONFIG; 0 throws LookupException.
             */
            static MidType fromCode(int code) throws LookupException {
                for (MidType type : MidType.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(MidType.class, code);
            }
        }

        /**
         * Type of MidConfig.midCustomLayoutConfig: the fields of ViewAdSpec plus a required
         * customLayoutConfig. toString prints MidButtonPlacementConfig, the same label as
         * ViewAdSpec, so in logs only the trailing customLayoutConfig tells them apart.
         */
        static final class AdLayoutRecord {
            @NonNull AdKind orientationType;
            @NonNull Boolean swipable;
            @Nullable AdTypeInfo videoClickType;
            @Nullable AdEventSpec blankSpaceClickType;
            @Nullable AdStickyOverlay tapControlConfig;
            @Nullable AdCloseButton exitButtonConfig;
            @Nullable AdActionButton redirectButtonConfig;
            @Nullable AdToggleButtons toggleSoundButtonConfig;
            @Nullable AdSeekBarSpec seekBarConfig;
            @NonNull AdCreative.CustomLayoutConfig customLayoutConfig;
            @NonNull Boolean exitFullScreenAfterRedirect = false;

            @Override
            final public String toString() {
                return "MidButtonPlacementConfig{" +
                        "orientationType=" + orientationType +
                        ", swipable=" + swipable +
                        ", exitFullScreenAfterRedirect=" + exitFullScreenAfterRedirect +
                        ", videoClickType=" + videoClickType +
                        ", blankSpaceClickType=" + blankSpaceClickType +
                        ", tapControlConfig=" + tapControlConfig +
                        ", exitButtonConfig=" + exitButtonConfig +
                        ", redirectButtonConfig=" + redirectButtonConfig +
                        ", toggleSoundButtonConfig=" + toggleSoundButtonConfig +
                        ", seekBarConfig=" + seekBarConfig +
                        ", customLayoutConfig=" + customLayoutConfig +
                        '}';
            }
        }

        /**
         * Type of MidConfig.midButtonPlacementConfig; the collecting methods read its exit,
         * redirect and toggle-sound buttons.
         */
        static final class ViewAdSpec {
            @NonNull AdKind orientationType;
            @NonNull Boolean swipable;
            @Nullable AdTypeInfo videoClickType;
            @Nullable AdEventSpec blankSpaceClickType;
            @Nullable AdStickyOverlay tapControlConfig;
            @Nullable AdCloseButton exitButtonConfig;
            @Nullable AdActionButton redirectButtonConfig;
            @Nullable AdToggleButtons toggleSoundButtonConfig;
            @Nullable AdSeekBarSpec seekBarConfig;
            @NonNull Boolean exitFullScreenAfterRedirect = false;

            @Override
            final public String toString() {
                return "MidButtonPlacementConfig{" +
                        "orientationType=" + orientationType +
                        ", swipable=" + swipable +
                        ", exitFullScreenAfterRedirect=" + exitFullScreenAfterRedirect +
                        ", videoClickType=" + videoClickType +
                        ", blankSpaceClickType=" + blankSpaceClickType +
                        ", tapControlConfig=" + tapControlConfig +
                        ", exitButtonConfig=" + exitButtonConfig +
                        ", redirectButtonConfig=" + redirectButtonConfig +
                        ", toggleSoundButtonConfig=" + toggleSoundButtonConfig +
                        ", seekBarConfig=" + seekBarConfig +
                        '}';
            }
        }

        /**
         * Background, label text and label color, all kept as strings; toString labels it
         * ElementText.
         */
        static final class TextElement {
            @NonNull String backgroundColorArgb;
            @NonNull String buttonText;
            @NonNull String buttonTextColor;

            @Override
            final public String toString() {
                return "ElementText{" +
                        "backgroundColorArgb='" + backgroundColorArgb + '\'' +
                        ", buttonText='" + buttonText + '\'' +
                        ", buttonTextColor='" + buttonTextColor + '\'' +
                        '}';
            }
        }

        /**
         * The leaf reached through exit, redirect and toggle-sound buttons; the collecting methods
         * read only resourceOrImage and ignore text and objectType. objectType has no nullability
         * mark and no default.
         */
        static final class AdElement {
            ElementType objectType;
            @Nullable TextElement text;
            @Nullable ImageContent resourceOrImage;

            @Override
            final public String toString() {
                return "ElementObject{" +
                        "objectType=" + objectType +
                        ", text=" + text +
                        ", resourceOrImage=" + resourceOrImage +
                        '}';
            }
        }

        static final class AdActionButton {
            @NonNull AdGravity position;
            @NonNull AdPosition size;
            @NonNull AdDisplayMode displayType;
            @NonNull AdElement object;

            @Override
            final public String toString() {
                return "RedirectButtonConfig{" +
                        "position=" + position +
                        ", size=" + size +
                        ", displayType=" + displayType +
                        ", object=" + object +
                        '}';
            }
        }

        static final class AdCloseButton {
            @NonNull AdGravity position;
            @NonNull AdPosition size;
            @NonNull AdDisplayMode displayType;
            @NonNull AdElement object;

            @Override
            final public String toString() {
                return "ExitButtonConfig{" +
                        "position=" + position +
                        ", size=" + size +
                        ", displayType=" + displayType +
                        ", object=" + object +
                        '}';
            }
        }

        static final class AdSeekBarSpec {
            @NonNull AdDisplayMode displayType;
            @NonNull String backgroundColorArgb;
            @NonNull Boolean seekable;
            @Nullable List<ControlButtonType> leftElements = new ArrayList<>();
            @Nullable List<ControlButtonKind> rightElements = new ArrayList<>();
            @NonNull Boolean newsSuiteHackUseLargeButton = false;

            @Override
            final public String toString() {
                return "SeekBarConfig{" +
                        "displayType=" + displayType +
                        ", backgroundColorArgb=" + backgroundColorArgb +
                        ", seekable=" + seekable +
                        ", leftElements=" + leftElements +
                        ", rightElements=" + rightElements +
                        ", newsSuiteHackUseLargeButton=" + newsSuiteHackUseLargeButton +
                        '}';
            }
        }

        /**
         * Two elements, one per sound state; the collecting methods read both, so each may add one
         * entry. toString labels it ToggleSoundButtonConfig.
         */
        static final class AdToggleButtons {
            @NonNull AdGravity position;
            @NonNull AdPosition size;
            @NonNull AdDisplayMode displayType;
            @NonNull AdElement enabledObject;
            @NonNull AdElement disabledObject;

            @Override
            final public String toString() {
                return "ToggleSoundButtonConfig{" +
                        "position=" + position +
                        ", size=" + size +
                        ", displayType=" + displayType +
                        ", enabledObject=" + enabledObject +
                        ", disabledObject=" + disabledObject +
                        '}';
            }
        }

        /**
         * Both hide delays are nullable millisecond values; toString labels it TapControlConfig.
         */
        static final class AdStickyOverlay {
            @NonNull Boolean visibleByDefault;
            @Nullable Integer hideAfterBeginningMs;
            @Nullable Integer hideWhenIdleMs;

            @Override
            final public String toString() {
                return "TapControlConfig{" +
                        "visibleByDefault=" + visibleByDefault +
                        ", hideAfterBeginningMs=" + hideAfterBeginningMs +
                        ", hideWhenIdleMs=" + hideWhenIdleMs +
                        '}';
            }
        }

        /**
         * Type of PostConfig.layoutVariant: the fields of ImageAdSpec without buttons, plus a
         * required customLayoutConfig that the collecting methods walk unchecked once the variant
         * exists.
         */
        static final class AdLayoutVariant {
            @NonNull AdKind orientationType;
            @NonNull Boolean swipable;
            @Nullable AdTypeInfo videoClickType;
            @Nullable AdEventSpec blankSpaceClickType;
            @Nullable AdStickyOverlay tapControlConfig;
            @Nullable ImageContent image;
            @Nullable AdCloseButton exitButtonConfig;
            @Nullable AdActionButton redirectButtonConfig;
            @Nullable AdSeekBarSpec seekBarConfig;
            @NonNull AdCreative.CustomLayoutConfig customLayoutConfig;
            @NonNull Boolean exitFullScreenAfterRedirect = false;

            @Override
            final public String toString() {
                return "CallToActionButtonPlacementConfig{" +
                        "orientationType=" + orientationType +
                        ", swipable=" + swipable +
                        ", exitFullScreenAfterRedirect=" + exitFullScreenAfterRedirect +
                        ", videoClickType=" + videoClickType +
                        ", blankSpaceClickType=" + blankSpaceClickType +
                        ", tapControlConfig=" + tapControlConfig +
                        ", image=" + image +
                        ", exitButtonConfig=" + exitButtonConfig +
                        ", redirectButtonConfig=" + redirectButtonConfig +
                        ", seekBarConfig=" + seekBarConfig +
                        ", customLayoutConfig=" + customLayoutConfig +
                        '}';
            }
        }

        /**
         * Keeps AdCorner's codes 0 to 4 and adds five centre and middle positions as codes 5 to 9.
         */
        enum AdGravity {
            NONE(0),
            TOP_LEFT(1),
            TOP_RIGHT(2),
            BOTTOM_LEFT(3),
            BOTTOM_RIGHT(4),
            TOP_CENTER(5),
            MIDDLE_LEFT(6),
            MIDDLE_CENTER(7),
            MIDDLE_RIGHT(8),
            BOTTOM_CENTER(9);

            final int code;

            AdGravity(int code) {
                this.code = code;
            }

            /**
             * fromCode(7) returns MIDDLE_CENTER; 10 throws LookupException.
             */
            static AdGravity fromCode(int code) throws LookupException {
                for (AdGravity type : AdGravity.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(AdGravity.class, code);
            }
        }

        /**
         * Same names and codes as AdEventSpec, used for videoClickType in the placement and layout
         * configs.
         */
        enum AdTypeInfo {
            NONE(0),
            PAUSE_RESUME(1),
            REDIRECT(2),
            DISPLAY_ELEMENTS(3);

            final int code;

            AdTypeInfo(int code) {
                this.code = code;
            }

            /**
             * fromCode(1) returns PAUSE_RESUME; 4 throws LookupException.
             */
            static AdTypeInfo fromCode(int code) throws LookupException {
                for (AdTypeInfo type : AdTypeInfo.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(AdTypeInfo.class, code);
            }
        }

        /**
         * One extra button with its type, element and size; toString labels it CtaButton.
         */
        static final class AdButtonListItem {
            @NonNull CtaButtonType buttonType;
            @NonNull AdElement object;
            @NonNull AdPosition size;

            @Override
            final public String toString() {
                return "CtaButton{" +
                        "buttonType=" + buttonType +
                        ", object=" + object +
                        ", size=" + size +
                        '}';
            }
        }

        /**
         * Codes 1 to 3, so 0 is not a valid button type.
         */
        enum CtaButtonType {
            EXIT_FULL_SCREEN(1),
            REDIRECT(2),
            REPLAY(3);

            final int code;

            CtaButtonType(int code) {
                this.code = code;
            }

            /**
             * fromCode(3) returns REPLAY; 0 throws LookupException.
             */
            static CtaButtonType fromCode(int code) throws LookupException {
                for (CtaButtonType type : CtaButtonType.values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                throw new LookupException(CtaButtonType.class, code);
            }
        }
    }

    /**
     * Codes 1 to 5, with no constant for 0.
     */
    enum TimeRangeType {
        ALL_TIME(1),
        AFTER_VIEW_THROUGH(2),
        BEFORE_VIEW_THROUGH(3),
        START_END(4),
        START_MS_TO_BEFORE_VIEW_THROUGH(5);

        final int code;

        TimeRangeType(int code) {
            this.code = code;
        }

        /**
         * fromCode(4) returns START_END; 0 and 6 both throw LookupException.
         */
        static TimeRangeType fromCode(int code) throws LookupException {
            for (TimeRangeType type : TimeRangeType.values()) {
                if (type.code == code) {
                    return type;
                }
            }
            throw new LookupException(TimeRangeType.class, code);
        }
    }

    /**
     * Both bounds are nullable boxed millisecond values that stay null unless assigned.
     */
    static final class TimeRange {
        @NonNull TimeRangeType timeRangeType;
        @Nullable Integer startPlayTimeMs;
        @Nullable Integer endPlayTimeMs;

        @Override
        final public String toString() {
            return "TimeRange{" +
                    "timeRangeType=" + timeRangeType +
                    ", startPlayTimeMs=" + startPlayTimeMs +
                    ", endPlayTimeMs=" + endPlayTimeMs +
                    '}';
        }
    }

    static final class NewFullScreenConfig {
        @NonNull
        AdPolicy.SoundPolicy enterConfig;
        @NonNull
        AdPolicy.ExitConfig exitConfig;
        @NonNull
        AdPolicy.MidConfig midConfig;
        @NonNull
        AdPolicy.PostConfig postConfig;

        @Override
        final public String toString() {
            return "NewFullScreenConfig{" +
                    "enterConfig=" + enterConfig +
                    ", exitConfig=" + exitConfig +
                    ", midConfig=" + midConfig +
                    ", postConfig=" + postConfig +
                    '}';
        }
    }

    /**
     * A checked exception thrown by every fromCode for an unknown code. For example,
     * RedirectMode.fromCode(7) gives the message "Unknown com.elvovia.ad.Ad$RedirectMode: 7".
     * The $ comes from Class.getName on a nested type.
     */
    static final class LookupException extends Exception {
        /**
         * The Class<? extends Enum<?>> bound admits any enum class, so every fromCode passes its
         * own class literal here.
         */
        LookupException(Class<? extends Enum<?>> enum_, int code) {
            // Integer.valueOf boxes the int for the %d conversion, and getName gives the binary
            // name of the nested enum class.
            super(String.format("Unknown %s: %d", enum_.getName(), Integer.valueOf(code)));
        }
    }
}
