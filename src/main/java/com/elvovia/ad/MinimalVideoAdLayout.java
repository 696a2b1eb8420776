/*
 * Shows a full-screen video ad without a custom layout: the player is centered at its movie size,
 * with optional close, redirect, sound toggle and seek bar controls laid over it. onAttach adds
 * the player and calls setupViews, which detaches the previously tracked overlay views and
 * rebuilds them from the spec. onSizeChanged and onRefresh repeat that rebuild. Each playback tick
 * moves the seek bar and swaps the sound icon to match the controller's sound state. Every overlay
 * view is recorded in viewActions with its display mode, and the tap and pause handlers work from
 * that map.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import java.util.HashMap;
import java.util.Map;

class MinimalVideoAdLayout extends FullScreenLayout {
    private static final String TAG = MinimalVideoAdLayout.class.toString();

    private final Activity activity;
    private final AdPlayer contentView;
    private final SizedAd layoutSpec;
    private final FullScreenAdView controller;
    private final Ad.AdPolicy.ViewAdSpec adSpec;
    private final DeviceInfo screenConfig;

    /**
     * Overlay views keyed to their display mode. They are used to detach the views together and
     * are passed to the tap handlers.
     */
    private final Map<View, Ad.AdPolicy.AdDisplayMode> viewActions = new HashMap<>();

    @Nullable private PlayerControlView seekBarView = null;

    /**
     * Holds whichever sound icon matches the current sound state. It stays null until a toggle
     * config is processed.
     */
    @Nullable
    private FrameLayout overlayLayout = null;

    /**
     * Icon shown while sound is on, built from the enabled object. It is null if that view could
     * not be created.
     */
    @Nullable
    private View firstView;
    /**
     * Icon shown while sound is off, built from the disabled object. It is null if that view could
     * not be created.
     */
    @Nullable
    private View secondView;

    /**
     * Both icons share these params, so whichever one is attached fills the overlay.
     */
    private final FrameLayout.LayoutParams matchParentParams =
            new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

    MinimalVideoAdLayout(
        final Activity activity,
        final AdPlayer contentView,
        final SizedAd layoutSpec,
        final FullScreenAdView controller,
        final Ad.AdPolicy.ViewAdSpec adSpec,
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
     * Places a view by position and gravity using the current orientation and screen width, then
     * records its display mode. The view is attached now only if its mode calls for it, and views
     * in other modes are recorded only.
     */
    private void addLayoutedView(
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
        viewActions.put(elementView, displayMode);
        elementView.setLayoutParams(layoutParams);
        // ALWAYS views are added now; ON_TAP views only when the sticky overlay is enabled.
        switch (displayMode){
            case ALWAYS:
                this.addView(elementView);
                break;
            case ON_TAP:
                // Without a tap config that is visible by default, ON_TAP views wait for a tap
                // handler to show them.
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
     * Rebuilds the overlay. Close, redirect, sound toggle and seek bar are created in that order
     * when configured, and the ones attached now stack above the player in that order.
     */
    private void setupViews() {
        // remove views for all the elements (tap as well).
        AdViewUtils.removeViews(viewActions.keySet());

        // Taps on the layout outside any child control go to onSecondaryAction.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(final View view) {
                onSecondaryAction();
            }
        });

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
                addLayoutedView(
                        closeButton,
                        currentButton.size,
                        currentButton.position,
                        currentButton.displayType);
            }
        }

        if (adSpec.redirectButtonConfig != null) {
            final Ad.AdPolicy.AdActionButton currentButton = adSpec.redirectButtonConfig;
            final View redirectButton =
                    AdViewUtils.createElementView(activity, currentButton.object);
            if (redirectButton != null) {
                redirectButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        controller.updateProgress(adSpec.exitFullScreenAfterRedirect);
                    }
                });
                addLayoutedView(
                        redirectButton,
                        currentButton.size,
                        currentButton.position,
                        currentButton.displayType);
            }
        }

        // Both icons are built up front and kept. updateOverlay attaches the one that matches the
        // sound state, so the click handler only has to flip the sound.
        if (adSpec.toggleSoundButtonConfig != null) {
            final Ad.AdPolicy.AdToggleButtons currentButton = adSpec.toggleSoundButtonConfig;
            this.firstView = AdViewUtils.createElementView(activity, currentButton.enabledObject);
            this.secondView = AdViewUtils.createElementView(activity, currentButton.disabledObject);
            this.overlayLayout = new FrameLayout(activity);
            updateOverlay();
            this.overlayLayout.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    // The icon is not swapped here. It follows the new sound state the next time
                    // onProgress calls updateOverlay.
                    controller.setSoundOn(!controller.isSoundOn());
                }
            });
            addLayoutedView(
                    this.overlayLayout,
                    currentButton.size,
                    currentButton.position,
                    currentButton.displayType);
        }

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
                                    // Only user drags change playback. Programmatic changes just
                                    // report the tapped view.
                                    if (fromUser) {
                                        // Resume playing the video.
                                        if (!controller.videoPlayer.isPlayingSync()){
                                            controller.controller.resumeVideo();
                                        }
                                        controller.seekTo(
                                                controller.getVideoDuration()
                                                        * progress
                                                        / seekBarView.getMax());
                                    }
                                    AdViewUtils.showTappedView(
                                            viewActions, MinimalVideoAdLayout.this.seekBarView, MinimalVideoAdLayout.this,
                                            adSpec.tapControlConfig);
                                }
                            });
            // The bar is anchored bottom center and sized by its own ratio.
            addLayoutedView(
                    this.seekBarView,
                    this.seekBarView.sizeRatio,
                    Ad.AdPolicy.AdGravity.BOTTOM_CENTER,
                    adSpec.seekBarConfig.displayType);
        }
    }

    /**
     * Keeps one icon in the overlay: with sound on, the second icon is detached and the first
     * attached, and the reverse with sound off. Returns early when no overlay exists yet or the
     * spec has no toggle.
     */
    private void updateOverlay() {
        if (this.overlayLayout == null) {
            return;
        }
        if (adSpec.toggleSoundButtonConfig == null) {
            return;
        }
        if (this.controller.isSoundOn()) {
            // Show the first view and detach the second one.
            AdViewFactory.removeFromParent(this.secondView);
            // The parent check stops a repeated call from adding a view that is already attached,
            // which Android rejects for a view with a parent.
            if (this.firstView != null && this.firstView.getParent() == null) {
                this.overlayLayout.addView(this.firstView, matchParentParams);
            }
        } else {
            // Show the second view and detach the first one.
            AdViewFactory.removeFromParent(this.firstView);
            if (this.secondView != null && this.secondView.getParent() == null) {
                this.overlayLayout.addView(this.secondView, matchParentParams);
            }
        }
    }

    @Override
    final int resolveOrientation() {
        // Orientation comes from the spec's orientation type, resolved against the activity.
        return AdViewUtils.getScreenOrientation(activity, adSpec.orientationType);
    }

    /**
     * Runs on every playback tick. Besides moving the seek bar, it resyncs the sound icon, which
     * is how toggle clicks become visible.
     */
    @Override
    final void onProgress(final int videoPositionMillis) {
        // Update seek bar and time if it exists
        if (seekBarView != null) {
            // Skip progress updates while the user is seeking.
            if (!seekBarView.seeking) {
                seekBarView.updateProgress(videoPositionMillis);
            }
            // The time label keeps updating even while the user is seeking.
            seekBarView.updateTime(videoPositionMillis);
        }
        updateOverlay();
    }

    @Override
    final void onSizeChanged(final int width, final int height) {
        // Rescales the player to the new bounds and rebuilds the overlay views with fresh screen
        // values.
        float scale = AdViewUtils.fitScale(layoutSpec, width, height);
        contentView.setVideoScale(scale);
        
        setupViews();
    }

    @Override
    final void onAttach() {
        // Adding the player before the overlay views keeps it beneath them, since a FrameLayout
        // draws later children on top.
        addView(contentView, new FrameLayout.LayoutParams(
                layoutSpec.movieSize.width,
                layoutSpec.movieSize.height,
                Gravity.CENTER));
        setupViews();
    }

    /**
     * Nothing is cleared here. Overlay views are detached by onPause and setupViews.
     */
    @Override
    final void clearViews() {
    }

    /**
     * Maps a video tap through videoClickType, and a null type means no action. REDIRECT passes
     * exitFullScreenAfterRedirect to updateProgress.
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
     * Applies the same mapping to blank-space taps, driven by blankSpaceClickType.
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
        // Detaches all tracked overlay views. They return through onRefresh or a size change.
        AdViewUtils.removeViews(viewActions.keySet());
    }

    @Override
    final void onRefresh() {
        // Rebuilds every overlay view from the spec.
        setupViews();
    }
}
