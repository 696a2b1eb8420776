/*
 * Hosts shared behavior for custom-layout ad views by pairing an AdController with a
 * CustomLayoutView. The constructor builds the controller as an anonymous subclass, so every
 * update or error event also redraws the view's components. loadAd stores the sized ad, looks up
 * the creative for the slot, creates the player, and wires HTML callbacks and component clicks
 * into the view. It then reports load and player readiness to the controller before the first
 * drawing. The public getters and setters delegate to the controller's state and sound flag, and
 * to the view for sizes that depend on state.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

class AdViewBase {
    private static final String TAG = CustomLayoutView.class.getName();
    protected final Context context;
    /**
     * The layout that loadAd sets up and that each controller update or error redraws through
     * addComponents.
     */
    protected final CustomLayoutView view;
    protected final RequestSender requestSender;
    /**
     * Built in the constructor as an anonymous AdController subclass; slot ID, sound flag and
     * state are all read from it.
     */
    protected final AdController controller;

    /**
     * Stays null until loadAd gets past its lookup; the HTML callbacks and the pause/resume click
     * check it before using it.
     */
    @Nullable
    protected AdPlayer videoView;
    /**
     * Set at the start of loadAd, before the lookup can fail; the error handler uses its default
     * event ID when it is set.
     */
    @Nullable
    protected SizedAd ad;

    /**
     * set listener for the ad view.
     *
     * @param listener AdEventDispatcher implementation.
     */
    public final void setListener(final AdEventDispatcher listener) {
        this.controller.setListener(listener);
    }

    protected final void loadAd(final SizedAd ad) {
        this.ad = ad;
        // Finds the creative for the controller's slot; without one, or without a custom layout
        // config, there is nothing to render.
        Ad.AdCreative vccAd = AdLookup.findByCcId(ad.ad, this.controller.slotId);
        if (this.ad == null || vccAd == null || vccAd.customLayoutConfig == null) {
            // The failure goes through the controller and loadAd stops, leaving videoView unset.
            this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, TAG + ": no ad found.");
            return;
        }
        // The player is given this view and the controller, so both are shared with the layout set
        // up below.
        this.videoView = new AdPlayer(this.context, this.ad, null, this.view, this.controller);

        // HTML layouts report clicks, answers and closes through this listener
        HtmlBinder.ClickCallback listener = HtmlContentChecker.containsHtml(vccAd.customLayoutConfig) ? new HtmlBinder.ClickCallback() {
            @Override
            public void onClick() {
                if (videoView == null) {
                    controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, "AdVideoView is null on click timing.");
                } else {
                    // HTML clicks pass the player's current position, while component clicks in
                    // controllerListener pass the component index instead.
                    controller.onClick(videoView.getCurrentPosition());
                }
            }

            @Override
            public void onAnswer(final int index) {
                if (videoView == null) {
                    controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, "AdVideoView is null on answer timing.");
                } else {
                    // The answer index comes from the HTML content and is sent together with the
                    // current playback position.
                    controller.onAnswer(videoView.getCurrentPosition(), index);
                }
            }

            @Override
            public void onError(final Throwable e) {
                // Any error raised by the HTML content becomes INTERNAL_ERROR, with the full stack
                // trace as the message.
                controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, Log.getStackTraceString(e));
            }

            @Override
            public void onClose() {
                if (videoView == null) {
                    controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, "AdVideoView is null on close timing.");
                } else {
                    controller.onClose(videoView.getCurrentPosition());
                }
            }
        } : null;

        // The HTML listener is null unless the layout holds an HTML component; controllerListener
        // handles clicks on the other components.
        this.view.setup(this.videoView, this.ad.adUnitSize, vccAd.customLayoutConfig, listener, this.controllerListener, null);

        // The order is load, then player ready, then the first drawing of components with event ID
        // 0.
        this.controller.onLoad(this.ad);
        this.controller.onPlayerReady(this.videoView);

        this.view.addComponents(0, this.controller.getComponentState());
    }

    /**
     * Maps each click type of a layout component to one controller action, passing on the index
     * given with the click.
     */
    protected final CustomLayoutView.ItemClickListener controllerListener
            = new CustomLayoutView.ItemClickListener() {
        @Override
        public final void onComponentClick(
                final Ad.AdCreative.CustomLayoutClickConfig item, final int index) {
            switch (item.clickType) {
                case PAUSE_RESUME:
                    // Toggles between pause and resume by the player's current state; does nothing
                    // before a player exists.
                    if (videoView != null) {
                        if (videoView.isPlaying()) {
                            controller.pauseVideo();
                        } else {
                            controller.resumeVideo();
                        }
                    }
                    break;
                case REDIRECT:
                    controller.onClick(index);
                    break;
                case PLAY_IN_FULLSCREEN:
                    // The runnable re-reads the creative for this slot and updates the view's
                    // layout info with its custom layout config.
                    controller.openFullScreen(index, new Runnable() {
                        @Override
                        public void run() {
                            Ad.AdCreative vccAd = AdLookup.findByCcId(ad.ad, getSlotId());
                            view.updateLayoutInfo(ad, vccAd.customLayoutConfig);
                        }
                    });
                    break;
                case TOGGLE_SOUND:
                    // Inverts the current sound flag rather than setting a fixed value.
                    controller.setSoundOn(!controller.soundOn.get(), null);
                    break;
                case REPLAY:
                    controller.replayFromStart();
                    break;
                case CLOSE:
                    controller.onClose(index);
                    break;
                case OPEN_URL:
                    // OPEN_URL items without a URL are ignored.
                    if (item.url != null) controller.openUrl(index, item.url);
                    break;
            }
        }
    };

    /**
     * The request sender and every controller dependency come from slotConfig.
     */
    AdViewBase(final Context context, final String slotId,
               final CustomLayoutView view, final AdComponents slotConfig) {
        this.context = context;
        this.view = view;
        this.requestSender = slotConfig.requestSender;

        this.controller = new AdController(context, slotId, view, slotConfig.adStore,
                slotConfig.urlBuilder, slotConfig.requestSender, slotConfig.networkError, slotConfig.networkChecked) {
            @Override
            public void onUpdate(int sourceEventId) {
                // The base update runs first, then the components are redrawn for the event that
                // caused it.
                super.onUpdate(sourceEventId);
                view.addComponents(sourceEventId, controller.getComponentState());
            }

            @Override
            public void handleErrorEvent(int errorEventId) {
                super.handleErrorEvent(errorEventId);
                // After an error, components are redrawn for the ad's default event when an ad is
                // set, otherwise for the error event itself.
                view.addComponents(
                        AdViewBase.this.ad != null ? AdViewBase.this.ad.ad.defaultEventId : errorEventId,
                        controller.getComponentState());
            }
        };
    }

    /**
     * Enables the sound of the ad. if the flag is true, sound will be played. if false, do not
     * play sound.
     *
     * @param flag the flag to enable sound
     */
    public final void enableSound(final boolean flag) {
        this.controller.setSoundOn(flag);
    }

    /**
     * Returns the slot ID of the ad.
     *
     * @return the slot ID of the ad.
     */
    public final String getSlotId() {
        return controller.slotId;
    }

    /**
     * Returns if sound is on.
     *
     * @return true if sound is enabled
     */
    public final boolean isSoundEnabled() {
        return this.controller.soundOn.get();
    }

    /**
     * Returns the state
     *
     * @return the state
     */
    public final FiveAdState getState() {
        return this.controller.getState();
    }

    /** Returns the view width of ad according to the state.
     *
     * @return view width
     */
    public final int getViewWidth() {
        // The width depends on the controller's current state, so it can differ between, for
        // example, loaded and showing.
        return this.view.getViewWidth(this.controller.getState());
    }

    /** Returns the view height of ad according to the state.
     *
     * @return view height
     */
    public final int getViewHeight() {
        return this.view.getViewHeight(this.controller.getState());
    }
}
