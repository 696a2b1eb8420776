/*
 * Shows a full-screen video ad inside a custom layout container, with close, redirect, sound
 * toggle and seek bar controls laid over it. Its settings arrive as AdLayoutData, built from
 * either a layout record or a variant. onAttach configures the container, places the player within
 * the movie area and adds the container centered, then setupViews builds the tracked overlay
 * views. Size changes and refreshes rebuild those views. Every playback tick passes the position
 * to the container, moves the seek bar and resyncs the sound icon.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import java.util.HashMap;
import java.util.Map;

class VideoAdLayout extends FullScreenLayout {
    private static final String TAG = VideoAdLayout.class.toString();

    private final Activity activity;
    private final AdPlayer contentView;
    private final SizedAd layoutSpec;
    private final FullScreenAdView controller;
    private final DeviceInfo screenConfig;
    /**
     * Custom layout that wraps the player. It is created in the constructor with the screen width
     * and configured in onAttach.
     */
    private final CustomLayoutView container;
    private final AdLayoutData adSpec;
    /**
     * Swipe callback that reaches the container only when the data marks the ad as replayable.
     */
    private final TouchHandler.SwipeCallback orchestratorListener;
    /**
     * May be null, and is passed to the container as is.
     */
    @Nullable private HtmlBinder.ClickCallback eventListener;
    private CustomLayoutView.ItemClickListener containerListener;

    /**
     * Overlay views keyed to their display mode. They are used to detach the views together and
     * are passed to the tap handlers.
     */
    private final Map<View, Ad.AdPolicy.AdDisplayMode> viewActions = new HashMap<>();

    @Nullable
    private PlayerControlView seekBarView = null;

    /**
     * Holds whichever sound icon matches the current sound state. It stays null until toggle
     * buttons are configured.
     */
    @Nullable
    private FrameLayout overlayLayout = null;

    @Nullable
    private View firstView;
    @Nullable
    private View secondView;

    /**
     * Both icons share these params, so whichever one is attached fills the overlay.
     */
    private final FrameLayout.LayoutParams matchParentParams =
            new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

    VideoAdLayout(
            final Activity activity,
            final AdPlayer contentView,
            final SizedAd layoutSpec,
            final FullScreenAdView controller,
            final AdLayoutData adSpec,
            final DeviceInfo screenConfig,
            @Nullable final HtmlBinder.ClickCallback eventListener,
            final CustomLayoutView.ItemClickListener listener,
            final TouchHandler.SwipeCallback orchestratorListener) {
        super(activity);
        this.activity = activity;
        this.contentView = contentView;
        this.layoutSpec = layoutSpec;
        this.controller = controller;
        this.adSpec = adSpec;
        this.screenConfig = screenConfig;
        this.eventListener = eventListener;
        this.containerListener = listener;
        // The container is created here and never reassigned, so onProgress and onSizeChanged
        // always find it non-null.
        this.container = new CustomLayoutView(activity, screenConfig.getScreenWidth());
        this.orchestratorListener = orchestratorListener;
    }

    /**
     * Places a view by position and gravity using the current orientation and screen width, then
     * records its display mode. The view is attached now only for ALWAYS, or for ON_TAP when the
     * sticky overlay is visible by default.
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
                if (adSpec.stickyOverlay == null || !adSpec.stickyOverlay.visibleByDefault) {
                    break;
                }
                this.addView(elementView);
                // When a hide delay is set, the view shown at the start is faded out after that
                // delay.
                if (adSpec.stickyOverlay.hideAfterBeginningMs != null) {
                    AdViewUtils.fadeOutAfter(elementView, adSpec.stickyOverlay.hideAfterBeginningMs);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the overlay. Close, redirect, sound toggle and seek bar are created in that order
     * when configured, and the ones attached now stack above the container in that order.
     */
    private void setupViews() {
        // remove views for all the elements (tap as well).
        AdViewUtils.removeViews(viewActions.keySet());

        this.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(final View view) {
                onSecondaryAction();
            }
        });

        if (adSpec.closeButton != null) {
            final Ad.AdPolicy.AdCloseButton currentButton = adSpec.closeButton;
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

        if (adSpec.redirectButton != null) {
            final Ad.AdPolicy.AdActionButton currentButton = adSpec.redirectButton;
            final View redirectButton =
                    AdViewUtils.createElementView(activity, currentButton.object);
            if (redirectButton != null) {
                redirectButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        // Passes the data's redirectEnabled flag, copied from
                        // exitFullScreenAfterRedirect, to updateProgress.
                        controller.updateProgress(adSpec.redirectEnabled);
                    }
                });
                addLayoutedView(
                        redirectButton,
                        currentButton.size,
                        currentButton.position,
                        currentButton.displayType);
            }
        }

        // Only layouts built from a record can reach this branch, because AdLayoutData from a
        // variant leaves toggleButtons null.
        if (adSpec.toggleButtons != null) {
            final Ad.AdPolicy.AdToggleButtons currentButton = adSpec.toggleButtons;
            this.firstView = AdViewUtils.createElementView(activity, currentButton.enabledObject);
            this.secondView = AdViewUtils.createElementView(activity, currentButton.disabledObject);
            this.overlayLayout = new FrameLayout(activity);
            updateOverlay();
            this.overlayLayout.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    // The icon is not swapped here. It follows the new sound state on the next
                    // onProgress call to updateOverlay.
                    controller.setSoundOn(!controller.isSoundOn());
                }
            });
            addLayoutedView(
                    this.overlayLayout,
                    currentButton.size,
                    currentButton.position,
                    currentButton.displayType);
        }

        if (adSpec.seekBar != null) {
            this.seekBarView =
                    new PlayerControlView(
                            activity,
                            controller,
                            screenConfig,
                            adSpec.seekBar,
                            new PlayerControlView.SeekListener() {
                                @Override
                                public final void onSeek(
                                        final SeekBar seekBarView,
                                        final int progress,
                                        final boolean fromUser) {
                                    // For a user drag, the video is replayed first when a
                                    // secondary layout exists, and resumed when it is not playing.
                                    // The bar position then becomes a time: a 20000 ms duration at
                                    // progress 50 of max 100 seeks to 10000 ms.
                                    if (fromUser) {
                                        // Resume playing the video.
                                        if (controller.hasSecondaryLayout()){
                                            controller.replay();
                                        }
                                        if (!controller.videoPlayer.isPlayingSync()){
                                            controller.controller.resumeVideo();
                                        }
                                        controller.seekTo(
                                                controller.getVideoDuration()
                                                        * progress
                                                        / seekBarView.getMax());
                                    }
                                    // Runs for every seek event, user or programmatic.
                                    AdViewUtils.showTappedView(
                                            viewActions, VideoAdLayout.this.seekBarView, VideoAdLayout.this, adSpec.stickyOverlay);
                                }
                            });
            addLayoutedView(
                    this.seekBarView,
                    this.seekBarView.sizeRatio,
                    Ad.AdPolicy.AdGravity.BOTTOM_CENTER,
                    adSpec.seekBar.displayType);
        }
    }

    /**
     * Keeps one icon in the overlay, the first with sound on and the second with sound off. The
     * parent checks stop an attached icon from being added again.
     */
    private void updateOverlay() {
        if (this.overlayLayout == null) {
            return;
        }
        if (adSpec.toggleButtons == null) {
            return;
        }
        if (this.controller.isSoundOn()) {
            // Show the first view and detach the second one.
            AdViewFactory.removeFromParent(this.secondView);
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
        // Orientation is resolved from the data's kind, which holds the spec's orientation type.
        return AdViewUtils.getScreenOrientation(activity, adSpec.kind);
    }

    @Override
    final void onProgress(final int videoPositionMillis) {
        // Update seek bar and time if it exists
        if (seekBarView != null) {
            // Skip progress updates while the user is seeking.
            if (!seekBarView.seeking) {
                seekBarView.updateProgress(videoPositionMillis);
            }
            seekBarView.updateTime(videoPositionMillis);
        }
        // The container is given the current position on every tick. Every caller in this class
        // passes false as the flag.
        container.addComponents(videoPositionMillis, false);
        updateOverlay();
    }

    @Override
    final void onSizeChanged(final int width, final int height) {
        float scale = AdViewUtils.fitScale(layoutSpec, width, height);
        contentView.setVideoScale(scale);
        // Components are re-added at the player's current position after rescaling and before the
        // overlay is rebuilt.
        container.addComponents(contentView.getCurrentPosition(), false);
        
        setupViews();
    }

    @Override
    final void onAttach() {
        // Layout info is set before setup. The player is placed and components added before the
        // container itself is added, sized for the LOADED state and centered.
        container.updateLayoutInfo(layoutSpec, adSpec.metadata);
        // The swipe callback is passed only for replayable data, and the container gets null
        // otherwise.
        container.setup(contentView, layoutSpec.adUnitSize, adSpec.metadata, eventListener, containerListener,
                        adSpec.replayable ? orchestratorListener : null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                layoutSpec.movieUnitArea.width, layoutSpec.movieUnitArea.height);
        // Margins place the movie inside the ad unit: left and top come from the movie area, and
        // right and bottom are the space left after the movie size. For example, a unit width of
        // 1080, area left 60 and movie width 960 give a right margin of 60.
        layoutParams.setMargins(
                layoutSpec.movieUnitArea.left,
                layoutSpec.movieUnitArea.top,
                layoutSpec.adUnitSize.width - layoutSpec.movieUnitArea.left - layoutSpec.movieSize.width,
                layoutSpec.adUnitSize.height - layoutSpec.movieUnitArea.top - layoutSpec.movieSize.height);
        container.addView(contentView, layoutParams);
        container.addComponents(contentView.getCurrentPosition(), false);
        addView(container, new FrameLayout.LayoutParams(
                container.getViewWidth(FiveAdState.LOADED),
                container.getViewHeight(FiveAdState.LOADED),
                Gravity.CENTER));
        setupViews();
    }

    @Override
    final void clearViews() {
        // Empties the container, which also detaches the player added to it in onAttach.
        container.removeAllViews();
    }

    /**
     * Maps a video tap through pauseResumeAction, and null means no action. REDIRECT passes
     * redirectEnabled to updateProgress.
     */
    @Override
    final void onPrimaryAction() {
        Ad.AdPolicy.AdTypeInfo action = adSpec.pauseResumeAction;
        if (action == null) {
            return;
        }
        switch (action) {
            case PAUSE_RESUME:
                this.controller.togglePlayPause();
                break;
            case REDIRECT:
                this.controller.updateProgress(adSpec.redirectEnabled);
                break;
            case DISPLAY_ELEMENTS:
                AdViewUtils.showTapViews(viewActions, this, adSpec.stickyOverlay);
        }
    }

    /**
     * Applies the same mapping to blank-space taps, driven by clickAction and reached through the
     * layout click handler.
     */
    @Override
    final void onSecondaryAction() {
        Ad.AdPolicy.AdEventSpec action = adSpec.clickAction;
        if (action == null) {
            return;
        }
        switch (action) {
            case PAUSE_RESUME:
                this.controller.togglePlayPause();
                break;
            case REDIRECT:
                this.controller.updateProgress(adSpec.redirectEnabled);
                break;
            case DISPLAY_ELEMENTS:
                AdViewUtils.showTapViews(viewActions, this, adSpec.stickyOverlay);
        }
    }

    @Override
    final void onPause() {
        // Detaches all tracked overlay views. They return through onRefresh or a size change.
        AdViewUtils.removeViews(viewActions.keySet());
    }

    @Override
    final void onRefresh() {
        setupViews();
    }

    /**
     * Gives record and variant settings one shared type for VideoAdLayout. Both constructors copy
     * fields as they are, with no conversion.
     */
    static final class AdLayoutData {
        @NonNull
        final Ad.AdPolicy.AdKind kind;
        @NonNull
        final Boolean replayable;
        @NonNull
        final Boolean redirectEnabled;
        @Nullable
        final Ad.AdPolicy.AdTypeInfo pauseResumeAction;
        @Nullable
        final Ad.AdPolicy.AdEventSpec clickAction;
        @Nullable
        final Ad.AdPolicy.AdStickyOverlay stickyOverlay;
        // Buttons
        @Nullable
        final Ad.AdPolicy.AdCloseButton closeButton;
        @Nullable
        final Ad.AdPolicy.AdActionButton redirectButton;
        @Nullable
        final Ad.AdPolicy.AdToggleButtons toggleButtons;
        @Nullable
        final Ad.AdPolicy.AdSeekBarSpec seekBar;
        @NonNull
        final Ad.AdCreative.CustomLayoutConfig metadata;

        /**
         * Copies every setting from the record, including its sound toggle buttons.
         */
        AdLayoutData(final Ad.AdPolicy.AdLayoutRecord record) {
            this.kind = record.orientationType;
            this.replayable = record.swipable;
            this.redirectEnabled = record.exitFullScreenAfterRedirect;
            this.pauseResumeAction = record.videoClickType;
            this.clickAction = record.blankSpaceClickType;
            this.stickyOverlay = record.tapControlConfig;
            // Buttons
            this.closeButton = record.exitButtonConfig;
            this.redirectButton = record.redirectButtonConfig;
            this.toggleButtons = record.toggleSoundButtonConfig;
            this.seekBar = record.seekBarConfig;

            this.metadata = record.customLayoutConfig;
        }

        /**
         * Copies the variant's settings one to one, except that toggleButtons is set to null, so
         * no sound toggle is ever built.
         */
        AdLayoutData(final Ad.AdPolicy.AdLayoutVariant variant) {
            this.kind = variant.orientationType;
            this.replayable = variant.swipable;
            this.redirectEnabled = variant.exitFullScreenAfterRedirect;
            this.pauseResumeAction = variant.videoClickType;
            this.clickAction = variant.blankSpaceClickType;
            this.stickyOverlay = variant.tapControlConfig;
            // Buttons
            this.closeButton = variant.exitButtonConfig;
            this.redirectButton = variant.redirectButtonConfig;
            this.toggleButtons = null;
            this.seekBar = variant.seekBarConfig;

            this.metadata = variant.customLayoutConfig;
        }
    }
}
