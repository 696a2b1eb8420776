/*
 * Builds a video ad layout from a stored layout record. It wraps the record in AdLayoutData and
 * passes every other collaborator unchanged to VideoAdLayout, which does all the drawing and event
 * handling.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.support.annotation.Nullable;

class AdLayoutFromRecord extends VideoAdLayout {
    private static final String TAG = AdLayoutFromRecord.class.toString();

    AdLayoutFromRecord(
            final Activity activity,
            final AdPlayer contentView,
            final SizedAd layoutSpec,
            final FullScreenAdView controller,
            final Ad.AdPolicy.AdLayoutRecord adSpec,
            final DeviceInfo screenConfig,
            @Nullable final HtmlBinder.ClickCallback eventListener,
            final CustomLayoutView.ItemClickListener listener,
            final TouchHandler.SwipeCallback orchestratorListener) {
        // The record is wrapped before the super call, so VideoAdLayout reads a single settings
        // type whether its input was a record or a variant.
        super(
            activity,
            contentView,
            layoutSpec,
            controller,
            new AdLayoutData(adSpec),
            screenConfig,
            eventListener,
            listener,
            orchestratorListener);
    }

}
