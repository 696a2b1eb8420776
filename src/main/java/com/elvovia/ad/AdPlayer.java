/*
 * Plays one sized ad's movie inside a frame layout and reacts to each playback event through
 * nested callback classes that all read and change the same player fields and its shared
 * AdController. The start and play callbacks rebuild the info icon and countdown overlays at the
 * corners the creative's mid-movie config asks for. The start callback also drops the preview
 * image and, on the first start only, moves the controller from LOADED to SHOWING and sends the
 * impression. Pause, play, error and restart callbacks report events through the controller's
 * request sender, beacons and listener dispatcher. Progress and click callbacks decide between
 * play and pause under pauseLock and call play() or pause() only after releasing it, while
 * completion may hand the view to a post-movie presenter.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Video view for one sized ad. The nested callback classes OnStart to OnRestart each hold an
 * AdPlayer and act on its start, pause, play, progress, click, completion, error and restart events.
 */
class AdPlayer extends VideoPlayerView {
    static final String TAG = AdPlayer.class.getName();
    /**
     * Receives the scale and touch listener besides this view; it is this view itself when the
     * constructor got null, so it is never null after construction.
     */
    final FrameLayout rootLayout;
    /**
     * Passed on unchanged to any post-movie presenter created in OnComplete.
     */
    final FrameLayout overlayLayout;

    /**
     * Shared controller whose state, refs, request sender and listener dispatcher every callback
     * reads or updates.
     */
    final @NonNull AdController controller;
    // context object to use to create a child view.
    final @NonNull Context context;

    /**
     * Fixed at construction; callbacks read its movie size and unit area for overlay layout and
     * its format for click and completion handling, while event reports use controller.sizedAdRef
     * instead.
     */
    final SizedAd sizedAd;
    // used for updating the countdown time view in progress callback
    @Nullable TextView countdownText;
    // used to display an icon at a corner of the ad view.
    @Nullable ImageView iconImage;
    // background image shown over the ad view until playback starts.
    @Nullable ImageView backgroundImage;

    // lock for paused and suspended.
    final Object pauseLock = new Object();

    // toggled by the pause/resume click action. reset to false by reset() and at startCallback.
    boolean paused = false;
    // set by setSuspended(). reset to false by reset() and at startCallback.
    boolean suspended = false;
    // true until the first startCallback has been handled.
    boolean firstStart = true;

    // listener notified on every start after the first one.
    final AtomicReference<OnAdEventListener> listenerRef = new AtomicReference<>();

    /**
     * Builds the view with the movie source and geometry, then adds the preview image, if the ad
     * has one, so it covers the video until the first start callback removes it.
     */
    public AdPlayer(
            @NonNull final Context context,
            @NonNull final SizedAd sizedAd,
            @Nullable final FrameLayout rootLayout, // rootLayout == null => use this as root.

            @NonNull final FrameLayout overlayLayout,
            @NonNull final AdController controller) {
        // Content delivery plays the stream URL and other ads play the file URL. Passed are the
        // movie size, the crop area's offset and the unit area's size.
        super(context,
                sizedAd.isContentDelivery ? sizedAd.ad.movie.url : sizedAd.ad.movie.localPath,
                sizedAd.movieSize.width, sizedAd.movieSize.height,
                sizedAd.cropArea.left, sizedAd.cropArea.top,
                sizedAd.movieUnitArea.width, sizedAd.movieUnitArea.height);
        this.context = context;
        this.sizedAd = sizedAd;
        // With no root passed, this view acts as the root, so the scale and touch listener calls
        // on rootLayout reach this view a second time.
        this.rootLayout = rootLayout != null ? rootLayout : this;
        this.overlayLayout = overlayLayout;
        this.controller = controller;

        if (this.sizedAd.ad.previewImage != null) {
            // load background bitmap from its file.
            final Bitmap bmp = BitmapFactory.decodeFile(this.sizedAd.ad.previewImage.localPath);
            // Sized to the same movie width and height passed to the super constructor, so the
            // image matches the video area.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    this.sizedAd.movieSize.width, this.sizedAd.movieSize.height);
            this.backgroundImage = new ImageView(this.context);
            this.backgroundImage.setImageBitmap(bmp);
            // Goes through the overridden addView, and touchListener is still null at this point
            // in construction.
            this.addView(this.backgroundImage, params);
        } else {
            // no background image is provided, so checks related to the background view are null checks.
            this.backgroundImage = null;
        }
    }

    // stops the player and clears the pause and suspend state.
    public final void resetState() {
        // Flags are cleared without taking pauseLock, unlike setSuspended; firstStart is left as
        // it is, so once the player has started, a later start callback goes to the onReady
        // listener instead of notifying the controller again.
        reset();
        paused = false;
        suspended = false;
        setStartTask(null);
    }

    /**
     * The scale goes to this view and to the root layout, which is this same view when no root was
     * passed.
     */
    final void setVideoScale(final float videoScale) {
        AdViewFactory.setScale(this, videoScale);
        if (rootLayout != null) {
            AdViewFactory.setScale(rootLayout, videoScale);
        }
    }

    /**
     * Kept so that addView can give each child added later the same listener.
     */
    private View.OnTouchListener touchListener = null;
    /**
     * Applies the listener to this view and the root layout and stores it so that addView applies
     * it to children added afterwards.
     */
    final void setTouchListener(@Nullable View.OnTouchListener tl) {
        touchListener = tl;
        AdViewFactory.setTouchListener(this, touchListener);
        if (rootLayout != null) {
            AdViewFactory.setTouchListener(rootLayout, touchListener);
        }
    }

    /**
     * Setting the value it already has does nothing. The flag is written under pauseLock, but play()
     * or pause() runs after the lock is released.
     */
    public final void setSuspended(boolean suspended_) {
        boolean doPlay = false;
        synchronized (this.pauseLock) {
            if (this.suspended == suspended_) {
                // early return. no change.
                return;
            }
            this.suspended = suspended_;
            // Resuming needs both flags false, so unsuspending a player the user paused by click
            // takes the else branch and calls pause() rather than play().
            if (!this.suspended && !this.paused) {
                doPlay = true;
            }
        }
        if (doPlay) {
            this.play();
        } else {
            this.pause();
        }
    }

    @Override
    public void addView(@NonNull View v, ViewGroup.LayoutParams params) {
        super.addView(v, params);
        AdViewFactory.setTouchListener(v, this.touchListener);
    }

    // returns whether playback is suspended.
    public final boolean isSuspended() {
        // Read under pauseLock, the same lock setSuspended writes under.
        synchronized (this.pauseLock) {
            return this.suspended;
        }
    }

    /**
     * Set through listenerRef and called from OnStart with the player on each start callback after
     * the first one.
     */
    interface OnAdEventListener {
        void onReady(AdPlayer adPlayer);
    }

    // startCallback
    static final class OnStart implements VideoPlayerView.StartCallback {

        final AdPlayer adPlayer;
        OnStart(AdPlayer adPlayer) {
            this.adPlayer = adPlayer;
        }

        /**
         * Runs on each start: creates any missing corner overlays, drops the preview image, clears
         * pause and suspend, then either reports the first start to the controller or tells the
         * ready listener.
         */
        @Override
        public final void onEvent() {
            final Ad.AdCreative creative = adPlayer.controller.getAdCreative();
            // number of views already placed at each corner.
            int[] cornerCounts = new int[5];
            // With no creative or no mid-movie config, no overlays are added, but the rest of the
            // start handling still runs.
            if (creative != null && creative.midMovieConfig != null) {
                final Ad.AdCreative.MidMovieConfig corners = creative.midMovieConfig;
                // size of the elements placed at the corners.
                final int INLAY_IMAGE_DIM = AdViewFactory.getCornerOffset(
                        adPlayer.sizedAd.movieUnitArea.width, adPlayer.sizedAd.movieUnitArea.height);
                // size of the area where the ad is displayed.
                final int CONTENT_WIDTH = adPlayer.sizedAd.movieSize.width;
                final int CONTENT_HEIGHT = adPlayer.sizedAd.movieSize.height;
                // add iconImage layout on starting the play.
                if (corners.infoIconPosition != Ad.AdCreative.AdCorner.NONE) {
                    // A view is created only if none exists or the existing one was detached, so a
                    // repeated start keeps overlays that are already shown.
                    if (adPlayer.iconImage == null || adPlayer.iconImage.getParent() == null) {
                        adPlayer.iconImage = AdViewFactory.createImageView(adPlayer.context);
                        // cornerCounts is indexed by the corner's code and the post-increment
                        // passes the view's index at that corner; e.g. icon and countdown at the
                        // same corner get 0 and 1 when both are created here.
                        final FrameLayout.LayoutParams params = AdViewFactory.createCornerParams(
                                                        corners.infoIconPosition, INLAY_IMAGE_DIM,
                                                        cornerCounts[corners.infoIconPosition.code]++,
                                                        CONTENT_WIDTH, CONTENT_HEIGHT);
                        adPlayer.addView(adPlayer.iconImage, params);
                    }
                }

                // add countdown text on starting the play.
                if (corners.countDownPosition != Ad.AdCreative.AdCorner.NONE) {
                    // Same create-only-if-missing rule as the icon; the text view also gets the
                    // content size.
                    if (adPlayer.countdownText == null || adPlayer.countdownText.getParent() == null) {
                        adPlayer.countdownText = AdViewFactory.createTextView(adPlayer.context,
                                CONTENT_WIDTH, CONTENT_HEIGHT);
                        final FrameLayout.LayoutParams params = AdViewFactory.createCornerParams(
                                                        corners.countDownPosition, INLAY_IMAGE_DIM,
                                                        cornerCounts[corners.countDownPosition.code]++,
                                                        CONTENT_WIDTH, CONTENT_HEIGHT);
                        adPlayer.addView(adPlayer.countdownText, params);
                    }
                }
            }

            // Runs whether or not overlays were added; the field is then nulled, so the preview
            // image is dropped only once.
            AdViewFactory.removeFromParent(adPlayer.backgroundImage);
            adPlayer.backgroundImage = null;
            // Starting playback clears user pause and suspension, here without taking pauseLock.
            adPlayer.paused = false;
            adPlayer.suspended = false;

            // firstStart is set false after the labelled block even when the block breaks out on
            // an error, so the controller path runs at most once per player.
            if (adPlayer.firstStart) {
                // only the first start notifies the controller that the video has started.
                final AdController controller = adPlayer.controller;

                notifyStart:
                {
                    // The state check and the change to SHOWING happen together under
                    // controller.lock, so only a LOADED controller moves to SHOWING; any other
                    // state reports INVALID_STATE and skips the impression.
                    synchronized (controller.lock) {
                        if (controller.state != FiveAdState.LOADED) {
                            controller.onError(FiveAdListener.ErrorCode.INVALID_STATE, null);
                            break notifyStart;
                        }
                        else {
                            controller.state = FiveAdState.SHOWING;
                        }
                    }
                    // Reporting below uses the controller's current sized ad rather than
                    // adPlayer.sizedAd.
                    final SizedAd sizedAd = controller.sizedAdRef.get();
                    if (sizedAd == null) {
                        controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                                AdController.TAG + ": sizedAd is null on onStart()");
                        break notifyStart;
                    }

                    // The impression time stored here is sent with each later event request from
                    // these callbacks: pause, resume, stalled and recovered.
                    sizedAd.impressionTimestampMs = System.currentTimeMillis();

                    final Ad.TrackingInfo trackingInfo = sizedAd.ad.vast;
                    // build the parameter used for building the beacon.
                    final Map<String, String> beaconParams = controller.trackingParams(trackingInfo,
                            trackingInfo != null && trackingInfo.paymentInfo != null && trackingInfo.paymentInfo.paymentBeaconType == Ad.TrackingInfo.TrackingTrigger.IMPRESSION);
                    // Play position 0 is reported because this is the start of playback.
                    controller.requestSender.sendRequest(
                            sizedAd.ad, sizedAd.adFormat, controller.slotId, sizedAd.impressionTimestampMs, controller.soundOn.get(),
                            0, AdEventType.IMPRESSION,
                            controller.getPlaybackMode(), beaconParams);

                    controller.fireBeacons(Ad.BeaconType.IMPRESSION);

                    // Ad store handling applies only when not content delivery: with tracking info
                    // the ad's entry is removed, otherwise a START frequency cap keeps it, and
                    // release() on the sender follows in both cases.
                    if (!sizedAd.isContentDelivery) {
                        if (trackingInfo != null) { // if trackingInfo exists
                            controller.adStore.remove(sizedAd.ad.ccId);
                        } else if (sizedAd.ad.frequencyCapType == ImpressionType.START) {
                            controller.adStore.keepForever(sizedAd.ad.ccId);
                        }
                        controller.requestSender.release();
                    }
                    // The listener is not called here; a runnable is posted to the dispatcher's
                    // handler, and a null dispatcher skips the notice.
                    final AdEventDispatcher dispatcher = controller.listenerRef.get();
                    if (dispatcher != null) {
                        dispatcher.handler.post(new AdStartRunnable(dispatcher));
                    }
                    // Runs only when MoatAdapter is STARTED and the ad carries a moatAdConfig:
                    // with Impression timing a playback start task is posted to the main handler
                    // if no tracker exists yet, otherwise a start event is dispatched now with no
                    // position.
                    if (MoatAdapter.getState() == BridgeMode.STARTED && sizedAd.ad.thirdPartyAdFeature!= null && sizedAd.ad.thirdPartyAdFeature.moatAdConfig != null) {
                        if (sizedAd.ad.thirdPartyAdFeature.moatAdConfig.moatTrackingStartTiming == Ad.ImpressionTiming.Impression) {
                            if (controller.moatTracker == null) {
                                controller.mainHandler.post(controller.createPlaybackStartTask());
                            }
                        } else {
                            controller.dispatchMoat(MoatAdapter.MoatEventType.AD_EVT_START, null); // position = 0
                        }
                    }
                }

                adPlayer.firstStart = false;
            } else {

                // if the start event is not the first one, notify the listener that this video is ready.
                final AdPlayer.OnAdEventListener listener = adPlayer.listenerRef.get();
                if (listener != null) {
                    listener.onReady(adPlayer);
                }
            }
        }
    }

    // pauseCallback;
    static final class OnPause implements VideoPlayerView.PauseCallback {

        final AdPlayer adPlayer;

        OnPause(AdPlayer adPlayer) {
            this.adPlayer = adPlayer;
        }

        /**
         * Reports a pause at the current position to the request sender, beacons, dispatchMoat and
         * the listener dispatcher, or reports INTERNAL_ERROR if the controller holds no sized ad.
         */
        @Override
        public final void onEvent() {
            final AdController controller = adPlayer.controller;
            // The position is read once so every report of this pause carries the same value.
            final int p = adPlayer.getCurrentPosition();

            final SizedAd sa = controller.sizedAdRef.get();
            if (sa == null) {
                controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                        AdController.TAG + ": sizedAd is null on onPause()");
            } else {
                controller.requestSender.sendRequest(
                        sa.ad, sa.adFormat, controller.slotId, sa.impressionTimestampMs, controller.soundOn.get(),
                        p, // meaning of playtime is calculated from the playPosition.
                        AdEventType.PAUSE,
                        controller.getPlaybackMode(), null);

                controller.fireBeacons(Ad.BeaconType.PAUSE);

                controller.dispatchMoat(MoatAdapter.MoatEventType.AD_EVT_PAUSED, p);

                final AdEventDispatcher dispatcher = controller.listenerRef.get();
                if (dispatcher != null) {
                    dispatcher.handler.post(new AdPauseRunnable(dispatcher));
                }
            }
        }
    }

    // playCallback;
    static final class OnPlay implements VideoPlayerView.PlayCallback {

        final AdPlayer adPlayer;

        OnPlay(AdPlayer adPlayer) {
            this.adPlayer = adPlayer;
        }

        /**
         * Runs on each play: removes and recreates the corner overlays, then reports a RESUME at
         * the current position in the same four ways OnPause reports a pause.
         */
        @Override
        public final void onEvent() {
            // Nulling both views makes the null checks below always true, so the overlays are
            // rebuilt fresh on every play.
            AdViewFactory.removeFromParent(adPlayer.iconImage);
            adPlayer.iconImage = null;
            AdViewFactory.removeFromParent(adPlayer.countdownText);
            adPlayer.countdownText = null;

            // add iconImage and countdownText layout on starting the play.
            // Per-corner positions start at 0 again because all corner views were just removed.
            final Ad.AdCreative creative = adPlayer.controller.getAdCreative();
            // number of views already placed at each corner.
            int[] cornerCounts = new int[5];
            if (creative != null && creative.midMovieConfig != null) {
                final Ad.AdCreative.MidMovieConfig corners = creative.midMovieConfig;
                    // size of the elements placed at the corners.
                    final int INLAY_IMAGE_DIM = AdViewFactory.getCornerOffset(
                            adPlayer.sizedAd.movieUnitArea.width, adPlayer.sizedAd.movieUnitArea.height);
                    // size of the area where the ad is displayed.
                    final int CONTENT_WIDTH = adPlayer.sizedAd.movieSize.width;
                    final int CONTENT_HEIGHT = adPlayer.sizedAd.movieSize.height;
                    if (corners.infoIconPosition != Ad.AdCreative.AdCorner.NONE) {
                        if (adPlayer.iconImage == null || adPlayer.iconImage.getParent() == null) {
                            adPlayer.iconImage = AdViewFactory.createImageView(adPlayer.context);
                            final FrameLayout.LayoutParams params = AdViewFactory.createCornerParams(
                                                            corners.infoIconPosition, INLAY_IMAGE_DIM,
                                    cornerCounts[corners.infoIconPosition.code]++,
                                                            CONTENT_WIDTH, CONTENT_HEIGHT);
                            adPlayer.addView(adPlayer.iconImage, params);
                        }
                    }
                    if (corners.countDownPosition != Ad.AdCreative.AdCorner.NONE) {
                        if (adPlayer.countdownText == null || adPlayer.countdownText.getParent() == null) {
                            adPlayer.countdownText = AdViewFactory.createTextView(adPlayer.context,
                                    CONTENT_WIDTH, CONTENT_HEIGHT);

                            final FrameLayout.LayoutParams params = AdViewFactory.createCornerParams(
                                                            corners.countDownPosition, INLAY_IMAGE_DIM,
                                    cornerCounts[corners.countDownPosition.code]++,
                                                            CONTENT_WIDTH, CONTENT_HEIGHT);
                            adPlayer.addView(adPlayer.countdownText, params);
                        }
                    }
            }

            final AdController controller = adPlayer.controller;
            // Read after the overlays are rebuilt and used for the request, the beacon-side Moat
            // event and nothing else.
            final int p = adPlayer.getCurrentPosition();

            final SizedAd sa = controller.sizedAdRef.get();
            // A missing sized ad reports INTERNAL_ERROR and skips all resume reporting, but the
            // overlays above have already been rebuilt.
            if (sa == null) {
                controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                        AdController.TAG + ": sizedAd is null on onResume()");
            } else {
                controller.requestSender.sendRequest(
                        sa.ad, sa.adFormat, controller.slotId, sa.impressionTimestampMs,
                        controller.soundOn.get(), p, // meaning of playtime is calculated from the playPosition.
                        AdEventType.RESUME,
                        controller.getPlaybackMode(), null);

                controller.fireBeacons(Ad.BeaconType.RESUME);

                controller.dispatchMoat(MoatAdapter.MoatEventType.AD_EVT_PLAYING, p);

                final AdEventDispatcher dispatcher = controller.listenerRef.get();
                if (dispatcher != null) {
                    dispatcher.handler.post(new AdResumeRunnable(dispatcher));
                }
            }
        }
    }

    // progressCallback;
    static final class OnProgress implements VideoPlayerView.ProgressCallback {

        final AdPlayer adPlayer;

        OnProgress(AdPlayer adPlayer) {
            this.adPlayer = adPlayer;
        }

        /**
         * Called during playback: updates the countdown, plays or pauses by visibility, then
         * passes the position to controller.onUpdate.
         */
        @Override
        public final void onEvent() {
            // update countdownText
            final int p = adPlayer.getCurrentPosition();
            // An IllegalStateException from the countdown update is swallowed so the visibility
            // check and onUpdate still run.
            try {
                final int remainingMs = adPlayer.duration - p;
                if (adPlayer.countdownText != null) {
                    String text = "";
                    // Text shows only in the last five seconds and counts up by one: remainingMs
                    // 4200 shows 5, 999 shows 1 and exactly 5000 shows 6; above 5000 the text is
                    // set empty.
                    if (remainingMs <= 5000) {
                        final int sec = remainingMs / 1000 + 1;
                        text = String.valueOf(sec);
                    }
                    adPlayer.countdownText.setText(text);
                }
            } catch (IllegalStateException e) {
                // ignored; the countdown is simply not updated.
            }

            // play when the view is visible and nothing holds the player back, pause when it is not visible.
            boolean doPlay = false;
            boolean doPause = false;
            // The decision is made under pauseLock, and play() or pause() runs after the lock is released.
            // Playback resumes only when the view is visible, not completed, not paused by the user
            // and not suspended.
            synchronized (adPlayer.pauseLock) {
                // Both visibility checks must pass to play; failing either one pauses a playing
                // player without setting the user paused flag, so it can resume once visible
                // again.
                if (adPlayer.isVisibleOnScreen() && adPlayer.isMostlyVisibleArea()) {
                    // isPlayingSync keeps play() from being called on a running player, and a
                    // completed player is never restarted from here.
                    if (!adPlayer.isPlayingSync() && !adPlayer.isCompleted() && !adPlayer.paused && !adPlayer.suspended) {
                        doPlay = true;
                    }
                } else {
                    if (adPlayer.isPlayingSync()) {
                        doPause = true;
                    }
                }
            }
            if (doPlay) {
                adPlayer.play();
            } else {
                if (doPause) {
                    adPlayer.pause();
                }
            }
            // notify to the controller state.
            adPlayer.controller.onUpdate(p);
        }
    }

    // clickCallback;
    static final class OnClick implements VideoPlayerView.ClickCallback {

        final AdPlayer adPlayer;

        OnClick(AdPlayer adPlayer) {
            this.adPlayer = adPlayer;
        }

        /**
         * Looks up the click config for the ad's format and, once playback has passed its enable
         * time, performs the configured action.
         */
        @Override
        public final void onEvent() {
            final Ad.AdCreative creative = adPlayer.controller.getAdCreative();
            if (creative != null) {
                final Ad.AdCreative.Redirect redirect;

                final int p = adPlayer.getCurrentPosition();
                // Formats whose config is null return without action; CUSTOM_LAYOUT only passes
                // the position to onUpdate when the controller has a sized ad, and any other
                // format is ignored.
                switch (adPlayer.sizedAd.adFormat) {
                    case INTERSTITIAL_LANDSCAPE:
                        if (creative.interstitialLandscapeConfig == null) {
                            return;
                        }
                        redirect = creative.interstitialLandscapeConfig.clickConfig;
                        break;
                    case INTERSTITIAL_PORTRAIT:
                        if (creative.interstitialPortraitConfig == null) {
                            return;
                        }
                        redirect = creative.interstitialPortraitConfig.clickConfig;
                        break;
                    case IN_FEED:
                        if (creative.inFeedConfig == null) {
                            return;
                        }
                        redirect = creative.inFeedConfig.clickConfig;
                        break;
                    case BOUNCE:
                        if (creative.bounceConfig == null) {
                            return;
                        }
                        redirect = creative.bounceConfig.clickConfig;
                        break;
                    case W320_H180:
                        if (creative.w320H180Config == null) {
                            return;
                        }
                        redirect = creative.w320H180Config.clickConfig;
                        break;
                    case W300_H250:
                        if (creative.w300H250Config == null) {
                            return;
                        }
                        redirect = creative.w300H250Config.clickConfig;
                        break;
                    case CUSTOM_LAYOUT:
                        if (adPlayer.controller.getSizedAd() != null) {
                            adPlayer.controller.onUpdate(p);
                        }
                        return;
                    default:
                        return;
                }
                // Clicks before enablePlaytimeMs are ignored; e.g. with 3000 a click at 2500 ms
                // does nothing and one at 3000 ms acts.
                if (redirect != null && p >= redirect.enablePlaytimeMs) {
                    boolean doPlay = false;
                    boolean doPause = false;
                    switch (redirect.clickType) {
                        case REDIRECT:
                            adPlayer.controller.onClick(p);
                            break;
                        case PLAY_IN_FULLSCREEN:
                            adPlayer.controller.openFullScreen(p, null);
                            break;
                        case TOGGLE_SOUND:
                            // Flips the controller's current sound setting.
                            boolean soundOn = adPlayer.controller.soundOn.get();
                            adPlayer.controller.setSoundOn(!soundOn);
                            break;
                        case PAUSE_RESUME:
                            synchronized (adPlayer.pauseLock) {
                                // Toggling applies only between start and completion; clicks
                                // outside that window change nothing.
                                if (adPlayer.isStarted() && !adPlayer.isCompleted()) {
                                    // resume or pause the play. actual pause or resume will occur later in this function.
                                    if (!adPlayer.paused == adPlayer.isPlayingSync()) {
                                        adPlayer.paused = !adPlayer.paused;
                                        if (adPlayer.isPlayingSync()) {
                                            doPause = true;
                                        } else {
                                            doPlay = true;
                                        }
                                    }
                                }
                            }
                            // Called outside pauseLock, like the other play and pause calls.
                            if (doPlay) {
                                adPlayer.play();
                            } else {
                                if (doPause) {
                                    adPlayer.pause();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // completeCallback;
    static final class OnComplete implements VideoPlayerView.CompleteCallback {

        final AdPlayer adPlayer;

        OnComplete(AdPlayer adPlayer) {
            this.adPlayer = adPlayer;
        }

        /**
         * Removes overlays, may start a post-movie presenter, then reports view-through at the
         * final position.
         */
        @Override
        public final void onEvent() {
            AdViewFactory.removeFromParent(adPlayer.iconImage);
            adPlayer.iconImage = null;
            AdViewFactory.removeFromParent(adPlayer.countdownText);
            adPlayer.countdownText = null;

            AdPresenter presenter = null;
            final Ad.AdCreative creative = adPlayer.controller.getAdCreative();
            if (creative != null && creative.postMovieConfig != null) {
                final Ad.AdCreative.PostMovieConfig replayConfig = creative.postMovieConfig;
                // A presenter is considered only when the post-movie event type is neither of the
                // two replay modes.
                if (replayConfig.postMovieEventType != Ad.AdCreative.ReplayMode.REPLAY_WITH_BEACON &&
                        replayConfig.postMovieEventType != Ad.AdCreative.ReplayMode.REPLAY_WITHOUT_BEACON) {
                    // The listed formats share one layout switch; any other format, such as
                    // CUSTOM_LAYOUT, gets no presenter.
                    switch (adPlayer.sizedAd.adFormat) {
                        case BOUNCE:
                        case W320_H180:
                        case W300_H250:
                        case IN_FEED:
                        case INTERSTITIAL_LANDSCAPE:
                        case INTERSTITIAL_PORTRAIT:
                            // Each layout type builds its presenter only if its own config is
                            // present, and each receives the same player, layouts and controller.
                            switch (replayConfig.postMovieLayoutType) {
                                case OS_PROMPT:
                                    if (replayConfig.osPrompt != null) {
                                        presenter = new InstallDialogPresenter(adPlayer.context, adPlayer.sizedAd, adPlayer, adPlayer.rootLayout, adPlayer.overlayLayout, adPlayer.controller, replayConfig.osPrompt);
                                    }
                                    break;
                                case HTML_PROMPT:
                                    if (replayConfig.htmlPrompt != null) {
                                        presenter = new HtmlBinder(adPlayer.context, adPlayer.sizedAd, adPlayer, adPlayer.rootLayout, adPlayer.overlayLayout, adPlayer.controller, replayConfig.htmlPrompt);
                                    }
                                    break;
                                case LAST_FRAME:
                                    if (replayConfig.lastFrame != null) {
                                        presenter = new NativeAdLayout(adPlayer.context, adPlayer.sizedAd, adPlayer, adPlayer.rootLayout, adPlayer.overlayLayout, adPlayer.controller, replayConfig.lastFrame);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        default:
                            break;
                    }
                }
            }
            // Stored on the controller before prepare() and start() run, in that order.
            if (presenter != null) {
                adPlayer.controller.presenter = presenter;
                presenter.prepare();
                presenter.start();
            }
            final int p = adPlayer.getCurrentPosition();
            // View-through is reported whether or not a presenter started.
            adPlayer.controller.onViewThrough(p);
        }
    }

    // errorCallback;
    static final class OnError implements VideoPlayerView.ErrorCallback {

        final AdPlayer adPlayer;

        OnError(AdPlayer adPlayer) {
            this.adPlayer = adPlayer;
        }

        /**
         * Non-content-delivery ads, or a missing controller player or sized ad, end in
         * INTERNAL_ERROR with the error codes in the message; content delivery instead schedules a
         * delayed recovery.
         */
        @Override
        public final void onEvent(int what, int extra) {
            final AdController controller = adPlayer.controller;
            final int p = adPlayer.getCurrentPosition();
            final long errorTs = System.currentTimeMillis();

            final AdPlayer player = controller.playerRef.get();
            final SizedAd sizedAd = controller.sizedAdRef.get();
            // The controller's current player, not adPlayer, is the one handed to the recovery
            // task.
            if (player == null || sizedAd == null || !sizedAd.isContentDelivery) {
                controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                        AdController.TAG + ": what = " + what + ", extra=" + extra);
                return;
            }

            // Only the call that flips recoveryPending from false to true goes on; errors arriving
            // while a recovery is pending return here.
            if (!controller.recoveryPending.compareAndSet(false, true)) {
                return;
            }

            // recoveryCount is the attempt index; OnRestart sets it back to 0 when a restart
            // follows a recovery.
            final int aTry = controller.recoveryCount.getAndIncrement();

            // Five attempts are allowed, indexes 0 to 4; the sixth error in a row clears
            // recoveryPending and reports NETWORK_ERROR.
            if (aTry < 5) {

                // STALLED and the stalled notice go out only on the first attempt, not on each
                // retry.
                if (aTry==0) {
                    // first try
                    controller.requestSender.sendRequest(
                            sizedAd.ad, sizedAd.adFormat, controller.slotId, sizedAd.impressionTimestampMs, controller.soundOn.get(),
                            p, // meaning of playtime is calculated from the playPosition.
                            AdEventType.STALLED,
                            controller.getPlaybackMode(), null);

                    final AdEventDispatcher dispatcher = controller.listenerRef.get();
                    if (dispatcher != null) {
                        dispatcher.handler.post(new ContentStalledRunnable(dispatcher));
                    }
                }

                // retry with exponential backoff.
                controller.mainHandler.postDelayed(new AdControllerRecoveryTask(controller, player, aTry, what, extra, errorTs),
                        (long) (1000. * Math.pow(2., aTry+1)));
            } else {
                controller.recoveryPending.set(false);
                controller.onError(FiveAdListener.ErrorCode.NETWORK_ERROR, null);
            }
        }
    }

    // restartCallback;
    static final class OnRestart implements VideoPlayerView.RestartCallback {

        final AdPlayer adPlayer;

        OnRestart(AdPlayer adPlayer) {
            this.adPlayer = adPlayer;
        }

        /**
         * On restart, reports RECOVERED and notifies the dispatcher if any recovery had been
         * counted.
         */
        @Override
        public final void onEvent() {

            final AdController controller = adPlayer.controller;
            final int p = adPlayer.getCurrentPosition();

            final SizedAd sa = controller.getSizedAd();
            // report recovery only if a recovery was attempted.
            if (controller.recoveryCount.getAndSet(0) > 0 && sa != null) {
                controller.requestSender.sendRequest(
                        sa.ad, sa.adFormat, controller.slotId, sa.impressionTimestampMs, controller.soundOn.get(),
                        p, // meaning of playtime is calculated from the playPosition.
                        AdEventType.RECOVERED,
                        controller.getPlaybackMode(), null);

                final AdEventDispatcher dispatcher = controller.listenerRef.get();
                if (dispatcher != null) {
                    dispatcher.handler.post(new ContentRecoveredRunnable(dispatcher));
                }
            }
        }
    }
}
