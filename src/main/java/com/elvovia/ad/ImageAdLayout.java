/*
 * Shows a full-screen image ad over the ad player view, with optional close, redirect, stacked
 * list buttons and a seek bar placed over it. onAttach adds the player centered at the movie size
 * and then calls setupViews, which detaches the tracked overlay views and rebuilds them from the
 * image spec. onSizeChanged and onRefresh rerun that rebuild, and onPause only detaches the
 * tracked views. Every overlay view is recorded in viewActions with its display mode, and the tap
 * handlers and removal calls work from that map. Taps on the video and on blank space map to
 * controller actions through the spec's two click types.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.HashMap;
import java.util.Map;

class ImageAdLayout extends FullScreenLayout {
    private static final String TAG = ImageAdLayout.class.toString();

    private final Activity activity;
    private final AdPlayer contentView;
    private final SizedAd layoutSpec;
    private final FullScreenAdView controller;
    private final DeviceInfo screenConfig;
    private final Ad.AdPolicy.ImageAdSpec adSpec;

    /**
     * Every overlay view built by setupViews, keyed to its display mode. The keys go to
     * AdViewUtils.removeViews, and the whole map goes to showTapViews and showTappedView.
     */
    private final Map<View, Ad.AdPolicy.AdDisplayMode> viewActions = new HashMap<>();

    /**
     * Set only when the spec has a seek bar config. The seek listener refers back to it when it
     * reports the tapped view.
     */
    @Nullable private PlayerControlView seekBarView = null;

    // ImageView that holds the image to be shown.
    @Nullable
    private ImageView imageView = null;

    ImageAdLayout(
            final Activity activity,
            final AdPlayer contentView,
            final SizedAd layoutSpec,
            final FullScreenAdView controller,
            final Ad.AdPolicy.ImageAdSpec adSpec,
            final DeviceInfo screenConfig) {
        super(activity);
        this.activity = activity;
        this.contentView = contentView;
        this.layoutSpec = layoutSpec;
        this.controller = controller;
        this.adSpec = adSpec;
        this.screenConfig = screenConfig;
    }

    /**
     * Records the view's display mode, applies the given params, and attaches the view to this
     * layout as that mode dictates. Views in any other mode are recorded but not attached, which
     * leaves them to the tap handlers.
     */
    private void addViewWithParams(
            final View elementView,
            FrameLayout.LayoutParams layoutParams,
            final Ad.AdPolicy.AdDisplayMode displayMode) {
        viewActions.put(elementView, displayMode);
        elementView.setLayoutParams(layoutParams);
        // ALWAYS views are added now; ON_TAP views only when the sticky overlay is enabled.
        switch (displayMode){
            case ALWAYS:
                this.addView(elementView);
                break;
            case ON_TAP:
                // With no tap config, or one that is not visible by default, ON_TAP views stay
                // detached until a tap handler shows them.
                if (adSpec.tapControlConfig == null || !adSpec.tapControlConfig.visibleByDefault) {
                    break;
                }
                this.addView(elementView);
                if (adSpec.tapControlConfig.hideAfterBeginningMs != null) {
                    AdViewUtils.fadeOutAfter(elementView, adSpec.tapControlConfig.hideAfterBeginningMs);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds frame params for the given position from the current orientation and screen width,
     * anchors them with the gravity, then hands off to addViewWithParams.
     */
    private void addPositionedView(
            final View elementView,
            final Ad.AdPolicy.AdPosition position,
            final Ad.AdPolicy.AdGravity gravity,
            final Ad.AdPolicy.AdDisplayMode displayMode) {
        int screenOrientation = screenConfig.getOrientation();
        int screenWidth = screenConfig.getScreenWidth();
        int screenHeight = screenConfig.getScreenHeight();
        FrameLayout.LayoutParams layoutParams =
                AdViewUtils.createLayoutParams(screenOrientation, position, screenWidth);
        AdViewUtils.applyAnchor(layoutParams, gravity);
        addViewWithParams(elementView, layoutParams, displayMode);
    }

    /**
     * Rebuilds the overlay from the spec. It detaches the previously tracked views and the image
     * and resets the blank-space click handler. It then creates the image, close button, redirect
     * button, button column and seek bar in that order, so the views attached to this layout stack
     * in that order.
     */
    private void setupViews() {
        // remove views for all the elements (tap as well).
        AdViewUtils.removeViews(viewActions.keySet());
        AdViewFactory.removeFromParent(imageView);
        imageView = null;

        // A click on the layout itself, rather than on a child button, is treated as a blank-space
        // tap.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(final View view) {
                onSecondaryAction();
            }
        });

        // image ad.
        if (adSpec.image != null) {
            if (imageView == null) {
                // The shared resource path wins when both are present. With neither present, no
                // image view is created.
                String imagePath = null;
                if (adSpec.image.sharedResource != null) {
                    imagePath = adSpec.image.sharedResource.localPath;
                } else if (adSpec.image.nonSharedResource != null) {
                    imagePath = adSpec.image.nonSharedResource.localPath;
                }
                if (imagePath != null) {
                    this.imageView = new ImageView(activity);
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    this.imageView.setImageBitmap(bitmap);
                    // The image goes inside the player view and fills it, so it takes the player's
                    // centered, movie-size bounds instead of the whole layout.
                    contentView.addView(this.imageView,
                            new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        }

        if (adSpec.exitButtonConfig != null) {
            final Ad.AdPolicy.AdCloseButton currentButton = adSpec.exitButtonConfig;
            final View closeButton =
                    AdViewUtils.createElementView(activity, currentButton.object);
            if (closeButton != null) {
                closeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        controller.close();
                    }
                });
                addPositionedView(
                        closeButton,
                        currentButton.size,
                        currentButton.position,
                        currentButton.displayType);
            }
        }
        if (adSpec.redirectButtonConfig != null) {
            final Ad.AdPolicy.AdActionButton currentButton = adSpec.redirectButtonConfig;
            final View redirectButton = AdViewUtils.createElementView(activity, currentButton.object);

            if (redirectButton != null) {
                redirectButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        controller.updateProgress(adSpec.exitFullScreenAfterRedirect);
                    }
                });
                addPositionedView(
                        redirectButton,
                        currentButton.size,
                        currentButton.position,
                        currentButton.displayType);
            }
        }

        // List buttons are stacked top to bottom in one vertical column, which is centered and
        // always shown. Items whose view cannot be created are skipped.
        if (adSpec.buttons != null && adSpec.buttons.size() > 0) {
            int screenOrientation = screenConfig.getOrientation();
            int screenWidth = screenConfig.getScreenWidth();
            int screenHeight = screenConfig.getScreenHeight();
            final LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            for (final Ad.AdPolicy.AdButtonListItem item : adSpec.buttons) {
                final View listButton = AdViewUtils.createElementView(activity, item.object);
                if (listButton == null) {
                    continue;
                }
                // Only the width and height of these params are used, and they size the button
                // inside the column. For example, params of 300 by 120 pixels give a 300 by 120
                // button.
                FrameLayout.LayoutParams layoutParams =
                        AdViewUtils.createLayoutParams(screenOrientation, item.size, screenWidth);
                listButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        // Exit, replay and redirect each map to a controller call. Any other
                        // button type does nothing on click.
                        switch (item.buttonType) {
                            case EXIT_FULL_SCREEN:
                                controller.close();
                                break;
                            case REPLAY:
                                controller.replay();
                                break;
                            case REDIRECT:
                                controller.updateProgress(adSpec.exitFullScreenAfterRedirect);
                        }
                    }
                });
                linearLayout.addView(
                        listButton,
                        // Fixed pixel size taken from the computed frame layout params.
                        new LinearLayout.LayoutParams(layoutParams.width, layoutParams.height));
            }

            FrameLayout.LayoutParams linearLayoutParams =
                new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            AdViewUtils.applyAnchor(linearLayoutParams, Ad.AdPolicy.AdGravity.MIDDLE_CENTER);
            addViewWithParams(linearLayout, linearLayoutParams, Ad.AdPolicy.AdDisplayMode.ALWAYS);
        }

        // The seek listener fires for user drags and for programmatic changes alike. Only user
        // changes replay and seek, but every event is reported through showTappedView.
        if (adSpec.seekBarConfig != null) {
            this.seekBarView =
                    new PlayerControlView(
                            activity,
                            controller,
                            screenConfig,
                            adSpec.seekBarConfig,
                            new PlayerControlView.SeekListener() {
                                @Override
                                public final void onSeek(
                                        final SeekBar seekBarView,
                                        final int progress,
                                        final boolean fromUser) {
                                    if (fromUser) {
                                        // Resume playing the video.
                                        controller.replay();
                                        // Maps the bar position to a time: a 30000 ms duration at
                                        // progress 25 of max 100 seeks to 7500 ms. replay is
                                        // called first, so the seek comes after the restart.
                                        controller.seekTo(
                                                controller.getVideoDuration()
                                                        * progress
                                                        / seekBarView.getMax());
                                    }
                                    AdViewUtils.showTappedView(
                                            viewActions, ImageAdLayout.this.seekBarView, ImageAdLayout.this, adSpec.tapControlConfig);
                                }
                            });
            // The bar is anchored bottom center, sized by its own sizeRatio, and shown according
            // to the config's display mode.
            addPositionedView(
                    this.seekBarView,
                    this.seekBarView.sizeRatio,
                    Ad.AdPolicy.AdGravity.BOTTOM_CENTER,
                    adSpec.seekBarConfig.displayType);
        }
    }

    @Override
    final int resolveOrientation() {
        // Orientation comes from the spec's orientation type, resolved against the activity.
        return AdViewUtils.getScreenOrientation(activity, adSpec.orientationType);
    }

    /**
     * Nothing in an image ad follows playback position, so progress ticks are ignored.
     */
    @Override
    final void onProgress(final int videoPositionMillis) {
    }

    @Override
    final void onSizeChanged(final int width, final int height) {
        // Rescales the player to fit the new size, then rebuilds the overlay views so their params
        // use current screen values.
        float scale = AdViewUtils.fitScale(layoutSpec, width, height);
        contentView.setVideoScale(scale);
        
        setupViews();
    }

    @Override
    final void onAttach() {
        // The player is added first so the overlay views from setupViews draw above it, since a
        // FrameLayout draws later children on top.
        addView(contentView,
                new FrameLayout.LayoutParams(
                        layoutSpec.movieSize.width,
                        layoutSpec.movieSize.height,
                        Gravity.CENTER));
        setupViews();
    }

    @Override
    final void clearViews() {
        // Only the image is detached here. Tracked overlay views are handled by onPause and
        // setupViews.
        AdViewFactory.removeFromParent(imageView);
        this.imageView = null;
    }

    /**
     * Handles a tap on the video according to videoClickType, and a null type does nothing.
     * REDIRECT passes exitFullScreenAfterRedirect to updateProgress, and DISPLAY_ELEMENTS hands
     * the tracked views and tap config to showTapViews.
     */
    @Override
    final void onPrimaryAction() {
        Ad.AdPolicy.AdTypeInfo action = adSpec.videoClickType;
        if (action == null) {
            return;
        }
        switch (action) {
            case PAUSE_RESUME:
                this.controller.togglePlayPause();
                break;
            case REDIRECT:
                this.controller.updateProgress(adSpec.exitFullScreenAfterRedirect);
                break;
            case DISPLAY_ELEMENTS:
                AdViewUtils.showTapViews(viewActions, this, adSpec.tapControlConfig);
        }
    }

    /**
     * Uses the same dispatch as onPrimaryAction but is driven by blankSpaceClickType. It is
     * reached through the layout click handler set in setupViews.
     */
    @Override
    final void onSecondaryAction() {
        Ad.AdPolicy.AdEventSpec action = adSpec.blankSpaceClickType;
        if (action == null) {
            return;
        }
        switch (action) {
            case PAUSE_RESUME:
                this.controller.togglePlayPause();
                break;
            case REDIRECT:
                this.controller.updateProgress(adSpec.exitFullScreenAfterRedirect);
                break;
            case DISPLAY_ELEMENTS:
                AdViewUtils.showTapViews(viewActions, this, adSpec.tapControlConfig);
        }
    }

    @Override
    final void onPause() {
        // Detaches every tracked overlay view while the entries stay in viewActions. onRefresh or
        // a size change rebuilds the views from the spec.
        AdViewUtils.removeViews(viewActions.keySet());
    }

    @Override
    final void onRefresh() {
        // Recreates the image and all overlay views through setupViews.
        setupViews();
    }
}
