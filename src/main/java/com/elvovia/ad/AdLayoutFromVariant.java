/*
 * Builds a video ad layout from a layout variant. It wraps the variant in AdLayoutData and
 * forwards every other argument unchanged to VideoAdLayout, which does the drawing and event
 * handling.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.support.annotation.Nullable;

class AdLayoutFromVariant extends VideoAdLayout {
    private static final String TAG = AdLayoutFromVariant.class.toString();

    AdLayoutFromVariant(
            final Activity activity,
            final AdPlayer contentView,
            final SizedAd layoutSpec,
            final FullScreenAdView controller,
            final Ad.AdPolicy.AdLayoutVariant adSpec,
            final DeviceInfo screenConfig,
            @Nullable final HtmlBinder.ClickCallback eventListener,
            final CustomLayoutView.ItemClickListener listener,
            final TouchHandler.SwipeCallback orchestratorListener) {
        // AdLayoutData built from a variant leaves toggleButtons null, so layouts created here
        // never show a sound toggle. All other settings copy across one to one.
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
