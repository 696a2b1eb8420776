/*
 * Drives one ad slot from load to close: start() moves the state from NOT_LOADED to LOADING,
 * onLoad() stores the SizedAd, collects its trackers and moves to LOADED, onPlayerReady() attaches
 * the player and its overlay buttons, and onClose() releases the player and moves to CLOSED, while
 * onError() sets ERROR from any state. Player events arriving through onUpdate(), onViewThrough(),
 * onClick() and the overlay or full-screen callbacks become requests through requestSender and
 * beacons from the collected trackers, with flags keeping one-time events from repeating. Most
 * methods read sizedAdRef first and return or report INTERNAL_ERROR when it is null, so onLoad()
 * has to run before playback callbacks. Full-screen playback wraps the same player in a
 * FullScreenAdView, and MoatEventType events are dispatched by reflection on the main looper only
 * once moatTracker has been created by the playback start task.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.elvovia.ad.Ad.AdCreative;
import com.elvovia.ad.Ad.AdCreative.AdCorner;
import com.elvovia.ad.Ad.AdCreative.AdSettings;
import com.elvovia.ad.Ad.AdCreative.AdTrackingMode;
import com.elvovia.ad.Ad.AdCreative.CustomLayoutClickConfig;
import com.elvovia.ad.Ad.AdCreative.ReplayMode;
import com.elvovia.ad.Ad.BeaconType;
import com.elvovia.ad.Ad.NewFullScreenConfig;
import com.elvovia.ad.Ad.ImpressionTiming;
import com.elvovia.ad.Ad.MacroEntry;
import com.elvovia.ad.Ad.BridgeInfo;
import com.elvovia.ad.Ad.RedirectMode;
import com.elvovia.ad.Ad.SoundState;
import com.elvovia.ad.Ad.Tracker;
import com.elvovia.ad.Ad.TrackingInfo;
import com.elvovia.ad.Ad.TrackingInfo.TrackingTrigger;
import com.elvovia.ad.MoatAdapter.MoatEventType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Controls loading, playback and tracking of the ad of one slot.
 */
class AdController {
    /**
     * Prefix of the messages passed to onError() when sizedAdRef is unexpectedly null.
     */
    static final String TAG = AdController.class.getName();

    /**
     * Sends tracking requests and beacons.
     */
    final RequestSender requestSender;
    /**
     * Player of the ad; set once the player is ready and released on close.
     */
    final AtomicReference<AdPlayer> playerRef = new AtomicReference<>(null);
    /**
     * Listener notified of ad events.
     */
    final AtomicReference<AdEventDispatcher> listenerRef = new AtomicReference<>(null);
    /**
     * Whether or not sound is on for the current ad.
     */
    final AtomicBoolean soundOn = new AtomicBoolean(true);
    /**
     * The currently loaded ad. Its value is 'null' before onLoad() is called.
     */
    final AtomicReference<SizedAd> sizedAdRef = new AtomicReference<>(null);
    /**
     * Guards the state and the overlay views.
     */
    final Object lock = new Object();
    /**
     * Used to start activities for clicks and URLs and to build the overlay and full-screen views.
     */
    private final Context context;
    /**
     * Extra tracking beacons of the loaded ad and of its vast info, appended in onLoad() and
     * scanned by fireBeacons(type) and onPlayProgress() to match each tracker's event type.
     */
    private final List<Tracker> trackers = new ArrayList<>();
    /**
     * Click, rewind, pause and resume beacons are sent on every occurrence; any other type goes
     * through sentBeacons, so each URL of that type is sent once.
     */
    private final Set<BeaconType> immediateBeacons = new HashSet<>(
            Arrays.asList(BeaconType.CLICK_BEACON, BeaconType.REWIND, BeaconType.PAUSE,
                    BeaconType.RESUME));
    /**
     * Passed with every tracking request and error report, substituted for {{SLOT_ID}} in tracker
     * metadata, and used as the key for stored click intents in intent store mode.
     */
    final String slotId;
    /**
     * Hosts the player and the overlay views; emptied by AdViewFactory.clear() in onClose().
     */
    private final FrameLayout container;

    /**
     * Shared error code: when set it replaces the code given to onError(), makes start() fail at
     * once, and is reported by onUpdate() while the state is not yet ERROR.
     */
    private final AtomicReference<FiveAdListener.ErrorCode> errorRef;
    final AdStore adStore;
    /**
     * URLs already sent per beacon type; a set is created on the first beacon of its type, and
     * HashSet.add() returning false for a repeated URL suppresses the resend.
     */
    private EnumMap<BeaconType, Set<String>> sentBeacons = new EnumMap<>(BeaconType.class);
    /**
     * Set by trackingParams() when it adds the "pp" parameter; it also stops onPlayProgress() from
     * sending the AT_MS play time request more than once.
     */
    private boolean playTimeSent = false;
    /**
     * Keeps the VIEW_THROUGH request and VT_100 beacons to the first view-through; doReplay() does
     * not reset it.
     */
    private boolean viewThroughSent = false;
    /**
     * Keeps the VIMP request to the first update that reaches vimpMs.
     */
    private boolean vimpSent = false;
    /**
     * Indexed by quartile number 1 to 3 in onUpdate(); index 0 is not used there.
     */
    private final boolean[] playTimeQuartileSent = new boolean[NUM_OF_QUARTILES];
    /**
     * Builds the click redirect URL in onClick().
     */
    private final UrlBuilder urlBuilder;
    /**
     * When true, onClick() puts the click intent into AdSdk pendingIntents under slotId instead of
     * starting it, outside the branch for the literal app id.
     */
    private final boolean intentStoreMode;
    /**
     * The current state of this Ad Controller. Either NOT_LOADED, LOADING, LOADED, ERROR, SHOWING, CLOSED.
     */
    FiveAdState state = FiveAdState.NOT_LOADED;
    AtomicInteger recoveryCount = new AtomicInteger(0);
    /**
     * Cleared by AdControllerRecoveryTask as soon as it runs.
     */
    AtomicBoolean recoveryPending = new AtomicBoolean(false);
    /**
     * Bound to the main looper whatever thread builds the controller; moves MoatEventType dispatch
     * and click handling onto the main thread, and AdControllerPlaybackTask posts onUpdate()
     * through it.
     */
    final Handler mainHandler;

    /**
     * Created by the task from createPlaybackStartTask(); while it is null, isMoatEnabled() is
     * false and the tracker events and calls in this class are skipped.
     */
    MoatAdapter.MoatVideoTracker moatTracker = null;

    /**
     * Each of these three flags lets its quartile event go out once, on the first progress update
     * past that quarter of the movie.
     */
    private boolean firstQuartileSent = false;
    private boolean midPointSent = false;
    private boolean thirdQuartileSent = false;

    /**
     * Replay button overlay; non-null while attached to container, and reset to null by
     * removeOverlays() so showOverlays() can add it again after a replay.
     */
    @Nullable
    private View topLeftView = null;
    /**
     * Close button overlay, added and removed the same way as topLeftView.
     */
    @Nullable
    private View topRightView = null;
    /**
     * Holder of the sound button; redrawn by applySound() when no presenter is set.
     */
    @Nullable
    private FrameLayout bottomRightLayout = null;

    /**
     * When set, its sound button layout is redrawn instead of bottomRightLayout; doReplay()
     * destroys it and clears the field.
     */
    @Nullable
    AdPresenter presenter = null;
    /**
     * onUpdate() checks quartiles 1 to NUM_OF_QUARTILES - 1, so play time requests go out at 25%,
     * 50% and 75%.
     */
    private final static int NUM_OF_QUARTILES = 4;
    /**
     * Callback passed to openFullScreen(), run by the playback task.
     */
    @Nullable
    private Runnable fullScreenCallback;
    /**
     * Non-null once openFullScreen() has built the full-screen view; isFullScreen() and
     * getPlaybackMode() test it, and later openFullScreen() calls only refresh its layout.
     */
    @Nullable
    FullScreenAdView fullScreenView = null;

    /**
     * mainHandler is bound explicitly to the main looper here, so the controller can be
     * constructed on a thread without a looper.
     */
    AdController(Context context, String slotId, FrameLayout container, AdStore adStore,
                 UrlBuilder urlBuilder, RequestSender requestSender,
                 AtomicReference<FiveAdListener.ErrorCode> errorRef, boolean intentStoreMode) {
        this.context = context;
        this.slotId = slotId;
        this.container = container;
        this.adStore = adStore;
        this.urlBuilder = urlBuilder;
        this.requestSender = requestSender;
        this.errorRef = errorRef;
        this.intentStoreMode = intentStoreMode;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * expand macros
     *
     * @param str string containing macros to expand
     * @return string containing expanded macros
     */
    private static String expandMacros(AdController controller, String str) {
        // Strings without "{{" are returned as they are before sizedAdRef is read; all others need
        // a loaded ad. Example: "id={{SLOT_ID}}" for slot "s1" becomes "id=s1", while unknown
        // macros are left in place.
        if (!str.contains("{{")) {
            return str;
        }
        final SizedAd sizedAd = controller.sizedAdRef.get();
        str = str.replace("{{CAMPAIGN_ID}}", Integer.toString(sizedAd.ad.ccId.campaignId));
        str = str.replace("{{CREATIVE_ID}}", Integer.toString(sizedAd.ad.ccId.creativeId));
        str = str.replace("{{APP_ID}}", AdSdk.getInstance().components.config.appId);
        str = str.replace("{{SLOT_ID}}", controller.slotId);
        return str;
    }

    /**
     * Starts an activity with the specified intent
     *
     * @param intent intent to start
     */
    private void startIntent(final Intent intent) {
        // Both callers build intents with FLAG_ACTIVITY_NEW_TASK, which Android needs when the
        // context is not an activity.
        context.startActivity(intent);
    }

    @Nullable
    final Runnable getFullScreenCallback() {
        return fullScreenCallback;
    }

    /**
     * Fires the beacons of all trackers of the given type.
     *
     * @param type the type of beacon we'd like to fire
     */
    public final void fireBeacons(BeaconType type) {
        // Does nothing before an ad is loaded; each tracker whose event type matches goes to the
        // per-URL overload, so two trackers sharing a URL and a deduplicated type send once.
        SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            return;
        }
        for (final Tracker tracker : trackers) {
            if (tracker.extraTrackingEventType == type) {
                fireBeacons(type, tracker.url);
            }
        }
    }

    /**
     * Sends a beacon. Types in immediateBeacons are sent every time, other types are sent
     * only once per URL.
     *
     * @param type beacon type
     * @param url  beacon URL
     */
    private void fireBeacons(BeaconType type, String url) {
        // Example: a VT_25 tracker matched on every progress update past 25% is sent only on the
        // first, while a PAUSE beacon would be sent on each call.
        if (immediateBeacons.contains(type)) {
            requestSender.sendBeacon(url);
        } else {
            if (!sentBeacons.containsKey(type)) {
                sentBeacons.put(type, new HashSet<String>());
            }
            if (sentBeacons.get(type).add(url)) {
                requestSender.sendBeacon(url);
            }
        }
    }

    /**
     * Reports the click as a REDIRECT request at the given position; used by the BEACON redirect
     * mode and before opening an app URL.
     */
    private void sendRedirectBeacon(int pos) {
        SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                    TAG + ": sizedAd is null on sendRedirectBeacon()");
        } else {
            requestSender.sendRequest(sizedAd.ad, sizedAd.adFormat, slotId,
                    sizedAd.impressionTimestampMs, soundOn.get(), pos,
                    AdEventType.REDIRECT, getPlaybackMode(), null);
        }
    }

    /**
     * Adds each overlay that is not attached yet and whose display mode is ALL_TIME or
     * BEFORE_VIEW_THROUGH; needs both a loaded ad and a ready player, since the replay and close
     * views are built around the player.
     */
    private void showOverlays(SizedAd sizedAd) {
        AdPlayer player = playerRef.get();
        if (sizedAd == null || player == null) {
            return;
        }
        AdCreative curAdCreative = AdLookup.findByCcId(sizedAd.ad, slotId);
        AdSettings adSettings = sizedAd.findSizeFor(curAdCreative);
        if (topLeftView == null && adSettings != null &&
                (adSettings.showReplayButtonType == AdTrackingMode.ALL_TIME ||
                        adSettings.showReplayButtonType == AdTrackingMode.BEFORE_VIEW_THROUGH)) {
            // Button size is the ad unit width times the ratio, truncated to int: a 320 px unit
            // with ratio 0.1 gives 32 px.
            int size = (int) (sizedAd.adUnitSize.width * adSettings.replayButtonRatio);
            synchronized (lock) {
                topLeftView = AdViewFactory.createTopLeftView(context, player, this);
                container.addView(topLeftView,
                        AdViewFactory.createCornerParams(AdCorner.TOP_LEFT, size, 0, sizedAd.adUnitSize.width, sizedAd.adUnitSize.height));
            }
        }
        if (topRightView == null && adSettings != null &&
                (adSettings.showCloseButtonType == AdTrackingMode.ALL_TIME ||
                        adSettings.showCloseButtonType == AdTrackingMode.BEFORE_VIEW_THROUGH)) {
            int size = (int) (sizedAd.adUnitSize.width * adSettings.closeButtonRatio);
            synchronized (lock) {
                topRightView = AdViewFactory.createTopRightView(context, player, this);
                container.addView(topRightView,
                        AdViewFactory.createCornerParams(AdCorner.TOP_RIGHT, size, 0, sizedAd.adUnitSize.width, sizedAd.adUnitSize.height));
            }
        }
        if (bottomRightLayout == null && adSettings != null &&
                (adSettings.showSoundButtonType == AdTrackingMode.ALL_TIME ||
                        adSettings.showSoundButtonType == AdTrackingMode.BEFORE_VIEW_THROUGH)) {
            int size = (int) (sizedAd.adUnitSize.width * adSettings.soundButtonRatio);
            // The sound button holder is built and drawn outside the lock and only its attachment
            // is guarded; its corner params take the movie's right and bottom edges (area left
            // plus movie width, area top plus movie height) instead of the ad unit size.
            bottomRightLayout = new FrameLayout(context);
            AdViewFactory.updateSoundButton(context, bottomRightLayout, this);
            synchronized (lock) {
                container.addView(bottomRightLayout,
                        AdViewFactory.createCornerParams(AdCorner.BOTTOM_RIGHT, size, 0, sizedAd.movieUnitArea.left + sizedAd.movieSize.width, sizedAd.movieUnitArea.top + sizedAd.movieSize.height));
            }
        }
    }

    /**
     * Shared by both setSoundOn overloads: records the flag, sets the player volume when one is
     * attached, redraws the given sound button, and reports the new volume to moatTracker.
     */
    private void applySound(final boolean isSoundOn, @Nullable FrameLayout currentBottomRightLayout) {
        final AdPlayer player = playerRef.get();
        soundOn.set(isSoundOn);
        if (player != null) {
            player.setVolumeOn(isSoundOn);
        }
        if (currentBottomRightLayout != null) {
            AdViewFactory.updateSoundButton(context, currentBottomRightLayout, this);
        }
        if (isMoatEnabled()) {
            // The tracker receives volume ONE for sound on and ZERO for off; setPlayerVolume is
            // looked up by reflection, and any failure is rethrown as ReflectionException for
            // runSafely().
            final Double volume = isSoundOn ? MoatAdapter.MoatAdEvent.ONE : MoatAdapter.MoatAdEvent.ZERO;
            MoatAdapter.runSafely("sound toggle to: " + volume, new MoatAdapter.ThrowingRunnable() {
                @Override
                public void run() throws ReflectionException {
                    MoatAdapter.MoatVideoTracker tracker = AdController.this.moatTracker;
                    try {
                        tracker.tracker.getClass().getMethod("setPlayerVolume", Double.class)
                                .invoke(tracker.tracker, volume);
                    } catch (Throwable t) {
                        throw new ReflectionException(t);
                    }
                }
            });
        }
    }

    /**
     * Called from onUpdate() with each position; sends the payment play time request, then the
     * position-based beacons and quartile events.
     */
    private void onPlayProgress(int pos) {
        SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            return;
        }
        final Ad ad = sizedAd.ad;
        if (ad.vast != null) {
            final TrackingInfo tracking = ad.vast;
            if (tracking.paymentInfo != null) {
                final TrackingTrigger trigger = tracking.paymentInfo.paymentBeaconType;
                // With an AT_MS trigger the PLAY_TIME request goes out on the first update
                // strictly past timeInMs, carrying "pp"; trackingParams() sets playTimeSent, so
                // later updates skip it.
                if (trigger == TrackingTrigger.AT_MS && !playTimeSent &&
                        tracking.paymentInfo.timeInMs != null && pos > tracking.paymentInfo.timeInMs) {
                    Map<String, String> extraParams = trackingParams(tracking, true);
                    requestSender.sendRequest(sizedAd.ad, sizedAd.adFormat, slotId,
                            sizedAd.impressionTimestampMs, soundOn.get(), pos, AdEventType.PLAY_TIME,
                            getPlaybackMode(), extraParams);
                }
            }
        }
        // Thresholds use integer division: for a 10000 ms movie VT_25, VT_50 and VT_75 match past
        // 2500, 5000 and 7500 ms. They match again on every later update, and sentBeacons keeps
        // each URL to one send because these types are not immediate.
        for (final Tracker tracker : trackers) {
            if (tracker.extraTrackingEventType == BeaconType.VT_25 && pos > ad.movieLengthMs * 1 / 4 ||
                    tracker.extraTrackingEventType == BeaconType.VT_50 && pos > ad.movieLengthMs * 2 / 4 ||
                    tracker.extraTrackingEventType == BeaconType.VT_75 && pos > ad.movieLengthMs * 3 / 4 ||
                    (tracker.extraTrackingEventType == BeaconType.TIME_IN_MS && tracker.timeInMs != null &&
                            pos > tracker.timeInMs)) {
                fireBeacons(tracker.extraTrackingEventType, tracker.url);
            }
        }
        // The flags make each quartile event go out once even though every later position also
        // passes the threshold.
        if (isMoatEnabled()) {
            if (pos > ad.movieLengthMs * 1 / 4 && !firstQuartileSent) {
                firstQuartileSent = true;
                dispatchMoat(MoatEventType.AD_EVT_FIRST_QUARTILE, pos);
            }
            if (pos > ad.movieLengthMs * 2 / 4 && !midPointSent) {
                midPointSent = true;
                dispatchMoat(MoatEventType.AD_EVT_MID_POINT, pos);
            }
            if (pos > ad.movieLengthMs * 3 / 4 && !thirdQuartileSent) {
                thirdQuartileSent = true;
                dispatchMoat(MoatEventType.AD_EVT_THIRD_QUARTILE, pos);
            }
        }
    }

    /**
     * No-op without a loaded ad and a player; each overlay is detached and its field cleared so
     * showOverlays() will recreate it on a replay.
     */
    private void removeOverlays() {
        final SizedAd sizedAd = sizedAdRef.get();
        final AdPlayer player = playerRef.get();
        if (sizedAd == null || player == null) {
            return;
        }
        synchronized (lock) {
            if (topLeftView != null) {
                container.removeView(topLeftView);
                topLeftView = null;
            }
        }
        synchronized (lock) {
            if (topRightView != null) {
                container.removeView(topRightView);
                topRightView = null;
            }
        }
        synchronized (lock) {
            if (bottomRightLayout != null) {
                container.removeView(bottomRightLayout);
                bottomRightLayout = null;
            }
        }
    }

    private boolean isMoatEnabled() {
        return moatTracker != null;
    }

    /**
     * Getter method for 'sizedAdRef', the object associated with the current controller
     *
     * @return the SizedAd instance associated with this controller
     */
    @Nullable
    final SizedAd getSizedAd() {
        return sizedAdRef.get();
    }

    /**
     * Generate the extra parameters of a tracking request. The "pp" parameter is added only
     * once, to the first request made with setPlayTime set.
     *
     * @param trackingInfo holds click destination type
     * @param setPlayTime  whether or not the extra "pp" parameter may be added
     * @return params a key-value store that sits inside each URL query params
     */
    @NonNull
    final Map<String, String> trackingParams(@Nullable TrackingInfo trackingInfo,
                                             boolean setPlayTime) {
        // Returns a new mutable map, which callers extend with their own keys. Example: the first
        // call with setPlayTime true and payment info returns {pp=payload} and sets playTimeSent;
        // every later call returns an empty map.
        Map<String, String> params = new HashMap<>();
        if (trackingInfo != null && !playTimeSent && trackingInfo.paymentInfo != null && setPlayTime) {
            playTimeSent = true;
            params.put("pp", trackingInfo.paymentInfo.paymentPayload);
        }
        return params;
    }

    /**
     * The function that kicks in when the user taps on the click area.
     *
     * @param videoPosition current playback position
     */
    public void onClick(final int videoPosition) {
        // Click beacons go out on the calling thread; building the redirect URL and choosing what
        // to do with it happen on a new thread, and listener calls are posted to the main thread
        // except in intent store mode, where postAdClick() runs on that new thread.
        SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                    TAG + ": sizedAd is null on onClick()");
            return;
        }
        sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                    TAG + ": sizedAd is null on onClick()");
            return;
        }
        final AdEventDispatcher listener = listenerRef.get();
        final boolean soundOn = this.soundOn.get();
        final String finalSlotId = this.slotId;
        final TrackingInfo tracking = sizedAd.ad.vast;
        // CLICK_BEACON is an immediate type, so each click sends the click beacons again.
        fireBeacons(BeaconType.CLICK_BEACON);
        final SizedAd finalSizedAd = sizedAd;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // "pp" is added only when the payment trigger is CLICK and the parameter has not
                // been sent yet.
                Map<String, String> params = trackingParams(tracking,
                        tracking != null && tracking.paymentInfo != null &&
                                tracking.paymentInfo.paymentBeaconType == TrackingTrigger.CLICK);
                if (tracking != null) {
                    // For a vast ad without a click-through target nothing is opened and the
                    // listener is not told of the click; non-vast ads go on without the "to"
                    // parameter.
                    if (tracking.clickThrough == null) {
                        return;
                    }
                    params.put("to", tracking.clickThrough);
                }
                // tp marks the event as REDIRECT and sm gives the playback mode, both as numeric
                // codes; the resulting bc URL is the target of the view intent.
                params.put("tp", AdEventType.REDIRECT.code + "");
                params.put("sm", getPlaybackMode().code + "");
                String url = urlBuilder.buildUrl("bc", finalSizedAd.ad, finalSizedAd.adFormat, finalSlotId,
                        finalSizedAd.impressionTimestampMs, soundOn, videoPosition, params);
                Uri uri = Uri.parse(url);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // When the configured app id equals this literal, the intent is handed to
                // AdSdk.post() and the listener is notified and the current intent cleared on the
                // main thread; redirect modes and intent store mode are not consulted.
                if (AdSdk.getInstance().components.config.appId.equals("APP_ID_PLACEHOLDER")) {
                    AdSdk.getInstance().post(new StartActivityRunnable(context, intent));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.postAdClick();
                            }
                            AdSdk.getInstance().setCurrentIntent(null);
                        }
                    });
                } else {
                    // In intent store mode the intent is kept in pendingIntents under the slot id
                    // and not started here.
                    if (intentStoreMode) {
                        AdSdk.getInstance().pendingIntents.put(finalSlotId, intent);
                        if (listener != null) {
                            listener.postAdClick();
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Redirect mode decides the action: REDIRECT_IN_BROWSER starts the
                                // bc URL intent, REDIRECT_IN_WEBVIEW does nothing, BEACON only
                                // sends a REDIRECT request, and REDIRECT_TO_APP opens appUrl,
                                // falling back to the bc URL intent when appUrl is null or cannot
                                // be started. The listener is notified after any of these
                                // branches.
                                RedirectMode redirectMode = finalSizedAd.ad.sdkRedirectType;
                                if (redirectMode == RedirectMode.REDIRECT_IN_BROWSER) {
                                    startIntent(intent);
                                } else if (redirectMode == RedirectMode.REDIRECT_IN_WEBVIEW) {
                                    // do nothing
                                } else if (redirectMode == RedirectMode.BEACON) {
                                    sendRedirectBeacon(videoPosition);
                                } else if (redirectMode == RedirectMode.REDIRECT_TO_APP) {
                                    String appUrl = finalSizedAd.ad.appUrl;
                                    if (appUrl == null) {
                                        startIntent(intent);
                                    } else {
                                        sendRedirectBeacon(videoPosition);
                                        try {
                                            // appUrl is parsed as an intent URI, limited to the
                                            // BROWSABLE category, stripped of explicit component
                                            // and selector, and has its URI grant flags cleared,
                                            // so it resolves like a link rather than naming a
                                            // component or carrying URI access. A parse or start
                                            // failure falls back to the bc URL intent.
                                            Intent urlIntent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
                                            urlIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                            urlIntent.setComponent(null);
                                            urlIntent.setSelector(null);
                                            urlIntent.setFlags(urlIntent.getFlags()
                                                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                                            context.startActivity(urlIntent);
                                        } catch (Throwable t) {
                                            startIntent(intent);
                                        }
                                    }
                                }
                                if (listener != null) {
                                    listener.postAdClick();
                                }
                            }
                        });
                    }
                }
            }
        })).start();
    }

    /**
     * Sends a QUESTIONNAIRE request with the chosen answer id as "ch".
     */
    public final void onAnswer(int videoPosition, int choiceId) {
        SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                    TAG + ": sizedAd is null on onAnswer()");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("ch", String.valueOf(choiceId));
        requestSender.sendRequest(sizedAd.ad, sizedAd.adFormat, slotId, sizedAd.impressionTimestampMs,
                soundOn.get(), videoPosition, AdEventType.QUESTIONNAIRE, getPlaybackMode(), params);
    }

    /**
     * The first call builds the full-screen view around the current player; while that view
     * exists, further calls only refresh the layout that matches the video's completion. The
     * callback is stored before the checks, so it is kept even when the call returns early for a
     * missing player, ad, creative or full-screen config.
     */
    public final void openFullScreen(final int videoPosition, @Nullable final Runnable callback) {
        if (fullScreenView == null) {
            this.fullScreenCallback = callback;
            final AdPlayer currentPlayer = playerRef.get();
            final SizedAd currentSizedAd = sizedAdRef.get();
            final AdCreative currentAdCreative = getAdCreative();
            if (currentPlayer == null || currentSizedAd == null || currentAdCreative == null || currentAdCreative.newFullScreenConfig == null) {
                return;
            }
            final HtmlBinder.ClickCallback newsListener;
            // An HTML click callback is built only if the mid or post custom layout holds HTML; it
            // routes clicks, answers and close to this controller at the player's current position
            // and reports errors as INTERNAL_ERROR.
            if ((currentAdCreative.newFullScreenConfig.midConfig.midCustomLayoutConfig != null && HtmlContentChecker.containsHtml(currentAdCreative.newFullScreenConfig.midConfig.midCustomLayoutConfig.customLayoutConfig)) || (currentAdCreative.newFullScreenConfig.postConfig.layoutVariant != null && HtmlContentChecker.containsHtml(currentAdCreative.newFullScreenConfig.postConfig.layoutVariant.customLayoutConfig))) {
                newsListener = new HtmlBinder.ClickCallback() {
                    @Override
                    public void onClick() {
                        AdController.this.onClick(currentPlayer.getCurrentPosition());
                    }

                    @Override
                    public void onAnswer(int choiceId) {
                        AdController.this.onAnswer(currentPlayer.getCurrentPosition(), choiceId);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        AdController.this.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                                Log.getStackTraceString(throwable));
                    }

                    @Override
                    public void onClose() {
                        AdController.this.onClose(currentPlayer.getCurrentPosition());
                    }
                };
            } else {
                newsListener = null;
            }
            final CustomLayoutView.ItemClickListener listener;
            // A component listener is needed when either custom layout is configured, with or
            // without HTML.
            if (currentAdCreative.newFullScreenConfig.midConfig.midCustomLayoutConfig != null || currentAdCreative.newFullScreenConfig.postConfig.layoutVariant != null) {
                listener = new CustomLayoutView.ItemClickListener() {
                    @Override
                    public void onComponentClick(CustomLayoutClickConfig clickConfig, int pos) {
                        // PAUSE_RESUME toggles by the player's paused flag, PLAY_IN_FULLSCREEN
                        // calls openFullScreen() again, which only refreshes while fullScreenView
                        // is set, TOGGLE_SOUND flips and stores the sound setting, and unknown
                        // types are ignored.
                        switch (clickConfig.clickType) {
                            case PAUSE_RESUME:
                                if (currentPlayer.paused) {
                                    AdController.this.resumeVideo();
                                } else {
                                    AdController.this.pauseVideo();
                                }
                                break;
                            case REDIRECT:
                                if (fullScreenView != null) {
                                    // The closeOnRedirect setting of the page shown is
                                    // used.
                                    final boolean closeOnRedirect = fullScreenView.hasSecondaryLayout() ?
                                            currentAdCreative.newFullScreenConfig.postConfig.layoutVariant.exitFullScreenAfterRedirect :
                                            currentAdCreative.newFullScreenConfig.midConfig.midCustomLayoutConfig.exitFullScreenAfterRedirect;
                                    fullScreenView.updateProgress(closeOnRedirect);
                                }
                                break;
                            case PLAY_IN_FULLSCREEN:
                                openFullScreen(pos, null);
                                break;
                            case TOGGLE_SOUND:
                                setSoundOn(!soundOn.get(), null);
                                break;
                            case REPLAY:
                                if (fullScreenView != null) {
                                    fullScreenView.replay();
                                }
                                break;
                            case CLOSE:
                                onClose(pos);
                                break;
                            case OPEN_URL:
                                if (clickConfig.url != null) {
                                    openUrl(pos, clickConfig.url);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                };
            } else {
                listener = null;
            }
            // Overlays and the player's current parent are removed first, because an Android view
            // can have only one parent and FullScreenAdView takes the player.
            removeOverlays();
            AdViewFactory.removeFromParent(currentPlayer);
            fullScreenView = new FullScreenAdView(context, currentPlayer, this, currentSizedAd,
                    currentAdCreative.newFullScreenConfig, newsListener, listener);
            FullScreenAdView fullscreen = fullScreenView;
            fullscreen.videoPlayer.setUseContentLayout(false);
            Ad.AdPolicy.SoundPolicy behavior = fullscreen.adConfig.enterConfig;
            // Without continuePlaying the video starts again from position 0 on entering full
            // screen.
            if (!behavior.continuePlaying) {
                fullscreen.seekTo(0);
            }
            // ENABLE and DISABLE force the sound and store the choice through the view's
            // controller; other values keep the current sound.
            switch (behavior.soundConfig) {
                case ENABLE:
                    fullscreen.controller.setSoundOn(true);
                    break;
                case DISABLE:
                    fullscreen.controller.setSoundOn(false);
                    break;
                default:
                    break;
            }
            // Android requires requestWindowFeature() before setContentView(), so these calls must
            // stay in this order.
            fullscreen.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            fullscreen.dialog.setContentView(fullscreen.container);
            fullscreen.dialog.setOnDismissListener(new FullScreenAdView.CloseOnDismiss(fullscreen));
            // A finished video opens on the secondary layout, otherwise on the primary one.
            if (fullscreen.videoPlayer.isCompleted()) {
                fullscreen.setupSecondaryLayout();
            } else {
                fullscreen.setupPrimaryLayout();
            }
            // The container is attached only once the dialog shows, so this goes through the main handler.
            fullscreen.handler.post(new FullScreenAdView.ShowDialog(fullscreen));
            // Sent after fullScreenView is set, so getPlaybackMode() reports FULL_SCREEN for this
            // request.
            requestSender.sendRequest(
                    currentSizedAd.ad, currentSizedAd.adFormat, slotId, currentSizedAd.impressionTimestampMs,
                    soundOn.get(), videoPosition, AdEventType.ENTER_FULL_SCREEN, getPlaybackMode(),
                    null);
            dispatchMoat(MoatEventType.AD_EVT_ENTER_FULLSCREEN, videoPosition);
        } else {
            // Already full screen: the matching layout is refreshed and no request is sent.
            FullScreenAdView fullscreen = fullScreenView;
            if (fullscreen.videoPlayer.isCompleted()) {
                if (fullscreen.secondaryLayout != null) {
                    fullscreen.secondaryLayout.refresh();
                }
            } else {
                if (fullscreen.primaryLayout != null) {
                    fullscreen.primaryLayout.refresh();
                }
            }
        }
    }

    /**
     * Sends an OPEN_URL request and opens the url passed from a fullscreen trigger.
     *
     * @param videoPosition where the video was stopped to make this request
     * @param url           to open in a browser
     */
    public final void openUrl(int videoPosition, String url) {
        // Expects a loaded ad; the OPEN_URL request carries the url as "to" before the browser
        // intent is started.
        SizedAd sizedAd = sizedAdRef.get();
        Map<String, String> params = new HashMap<>();
        params.put("to", url);
        requestSender.sendRequest(sizedAd.ad, sizedAd.adFormat, slotId, sizedAd.impressionTimestampMs,
                soundOn.get(), videoPosition, AdEventType.OPEN_URL, getPlaybackMode(), params);
        Uri uri = Uri.parse(url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent(intent);
    }

    /**
     * The state becomes ERROR whatever it was, and a code waiting in errorRef replaces the given
     * one. Vast ads that are not content delivery are dropped from adStore, and the listener
     * learns of the error on its handler. Callers already inside synchronized (lock) can call this
     * because Java monitors are reentrant.
     */
    public void onError(FiveAdListener.ErrorCode code, @Nullable String msg) {
        synchronized (lock) {
            state = FiveAdState.ERROR;
        }
        FiveAdListener.ErrorCode initialErrorCode = errorRef.get();
        if (initialErrorCode != null) {
            code = initialErrorCode;
        }
        requestSender.reportError(slotId, code, msg);
        // ERROR is not an immediate type, so repeated errors send each ERROR beacon URL once.
        fireBeacons(BeaconType.ERROR);
        SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd != null && sizedAd.ad.vast != null && !sizedAd.isContentDelivery) {
            adStore.remove(sizedAd.ad.ccId);
        }
        final AdEventDispatcher listener = listenerRef.get();
        if (listener != null) {
            listener.handler.post(new AdErrorRunnable(listener, code));
        }
    }

    public final void setListener(AdEventDispatcher listener) {
        listenerRef.set(listener);
    }

    /**
     * Boxes the position for the nullable overload, where null means an event without a position.
     */
    final void dispatchMoat(final MoatEventType moatEventType, int pos) {
        dispatchMoat(moatEventType, Integer.valueOf(pos));
    }

    /**
     * Calls off the main thread are reposted to mainHandler and rerun there, so events are
     * dispatched only on the main looper; nothing happens while moatTracker is null.
     */
    final void dispatchMoat(final MoatEventType moatEventType, @Nullable final Integer pos) {
        if (moatTracker == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                final MoatAdapter.MoatAdEvent ev;
                if (pos != null) {
                    ev = new MoatAdapter.MoatAdEvent(moatEventType, pos);
                } else {
                    ev = new MoatAdapter.MoatAdEvent(moatEventType);
                }
                MoatAdapter.MoatVideoTracker tracker = this.moatTracker;
                try {
                    // dispatchEvent is looked up by reflection with the event class supplied by
                    // MoatAdapter, and the built event is passed to it.
                    tracker.tracker.getClass().getMethod("dispatchEvent", MoatAdapter.MoatAdEvent.loadClass())
                            .invoke(tracker.tracker, ev.build());
                } catch (Throwable t) {
                    throw new ReflectionException(t);
                }
            } catch (ReflectionException e) {
                // failed events are dropped
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchMoat(moatEventType, pos);
                }
            });
        }
    }

    /**
     * Notify the controller that the ad has been loaded and fire all the loaded beacons
     * associated with the ad. Only effective when the controller is in
     * LOADING state. Error otherwise.
     */
    public final void onLoad(SizedAd sizedAd) {
        // The ad and its trackers are stored before the state check, so even a load that ends in
        // INVALID_STATE leaves sizedAdRef set and the trackers appended. From LOADING it moves to
        // LOADED, then sends the LOAD request at position 0, fires LOADED beacons and notifies the
        // listener on its handler.
        sizedAdRef.set(sizedAd);
        if (sizedAd.ad.extraTrackingBeacons != null) {
            trackers.addAll(sizedAd.ad.extraTrackingBeacons);
        }
        if (sizedAd.ad.vast != null && sizedAd.ad.vast.extraTrackingBeacons != null) {
            trackers.addAll(sizedAd.ad.vast.extraTrackingBeacons);
        }
        synchronized (lock) {
            if (state != FiveAdState.LOADING) {
                onError(FiveAdListener.ErrorCode.INVALID_STATE, null);
                return;
            }
            state = FiveAdState.LOADED;
        }
        requestSender.sendRequest(sizedAd.ad, sizedAd.adFormat, slotId, sizedAd.impressionTimestampMs,
                soundOn.get(), 0, AdEventType.LOAD, getPlaybackMode(), null);
        // LOADED is not an immediate type, so each LOADED URL is sent once.
        fireBeacons(BeaconType.LOADED);
        final AdEventDispatcher listener = listenerRef.get();
        if (listener != null) {
            listener.handler.post(new AdLoadRunnable(listener));
        }
    }

    /**
     * Attaches the ready player to the container and sets its event handlers.
     */
    public final void onPlayerReady(final AdPlayer player) {
        // Does nothing before onLoad(). The margins place the movie inside the ad unit: for a
        // 320x180 unit with the movie area at left 10 and top 0 and a 300x180 movie, the margins
        // are 10, 0, 10, 0.
        SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            return;
        }
        playerRef.set(player);
        // The player starts with the current sound flag so its volume matches the sound button.
        player.setVolumeOn(soundOn.get());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(sizedAd.movieUnitArea.width,
                sizedAd.movieUnitArea.height);
        layoutParams.setMargins(sizedAd.movieUnitArea.left, sizedAd.movieUnitArea.top,
                sizedAd.adUnitSize.width - sizedAd.movieUnitArea.left - sizedAd.movieSize.width,
                sizedAd.adUnitSize.height - sizedAd.movieUnitArea.top - sizedAd.movieSize.height);
        container.addView(player, layoutParams);
        player.onProgressCallback.set(new AdPlayer.OnProgress(player));
        player.onClickCallback.set(new AdPlayer.OnClick(player));
        player.onStartCallback.set(new AdPlayer.OnStart(player));
        player.onCompleteCallback.set(new AdPlayer.OnComplete(player));
        player.onPlayCallback.set(new AdPlayer.OnPlay(player));
        player.onPauseCallback.set(new AdPlayer.OnPause(player));
        player.onErrorCallback.set(new AdPlayer.OnError(player));
        player.onRestartCallback.set(new AdPlayer.OnRestart(player));
        // A start task is given to the player only when the bridge state is READY, no tracker
        // exists yet, the ad has a moatAdConfig and its start timing is OnLoad; otherwise the
        // player gets null.
        player.setStartTask(MoatAdapter.getState() == BridgeMode.READY
                && moatTracker == null
                && sizedAd.ad.thirdPartyAdFeature != null
                && sizedAd.ad.thirdPartyAdFeature.moatAdConfig != null
                && sizedAd.ad.thirdPartyAdFeature.moatAdConfig.moatTrackingStartTiming == ImpressionTiming.OnLoad
                ? createPlaybackStartTask() : null);
        showOverlays(sizedAd);
    }

    /**
     * Applies the sound without writing the ad store setting, unlike enableSound() and the
     * two-argument overload; the sound button redrawn is the presenter's when a presenter is set.
     */
    public final void setSoundOn(final boolean isSoundOn) {
        applySound(isSoundOn, presenter != null ? presenter.getSoundButtonLayout() : bottomRightLayout);
    }

    /**
     * Sets sound on or off as the app asks, stores the choice and updates the shown sound button.
     */
    public final void enableSound(final boolean enabled) {
        setSoundOn(enabled, presenter != null ? presenter.getSoundButtonLayout() : bottomRightLayout);
    }

    /**
     * Sets sound on or off for the current session and stores the setting in the ad store.
     *
     * @param isSoundOn If true, player does not mute the video
     */
    public final void setSoundOn(final boolean isSoundOn, @Nullable FrameLayout currentBottomRightLayout) {
        // The stored setting is created when missing and written under the lock before the sound
        // is applied.
        synchronized (lock) {
            SoundSetting soundSetting = adStore.getSoundSetting();
            if (soundSetting == null) {
                soundSetting = new SoundSetting();
            }
            soundSetting.soundSetting = isSoundOn ? SoundState.ENABLED : SoundState.DISABLED;
            adStore.setSoundSetting(soundSetting);
        }
        applySound(isSoundOn, currentBottomRightLayout);
    }

    public final FiveAdState getState() {
        synchronized (lock) {
            return state;
        }
    }

    /**
     * Cancel ads and transition to CLOSED state.
     *
     * @param videoPosition where the video was stopped to make this request
     */
    public void onClose(int videoPosition) {
        // Only LOADED, SHOWING and ERROR may close; any other state, including a second close,
        // reports INVALID_STATE, which itself sets ERROR.
        synchronized (lock) {
            if (state != FiveAdState.LOADED && state != FiveAdState.SHOWING && state != FiveAdState.ERROR) {
                onError(FiveAdListener.ErrorCode.INVALID_STATE, null);
                return;
            }
            state = FiveAdState.CLOSED;
        }
        final SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                    TAG + ": sizedAd is null on onClose()");
            return;
        }
        requestSender.sendRequest(sizedAd.ad, sizedAd.adFormat, slotId, sizedAd.impressionTimestampMs, soundOn.get(),
                videoPosition, AdEventType.CLOSE, getPlaybackMode(), null);
        fireBeacons(BeaconType.CLOSE);
        dispatchMoat(MoatEventType.AD_EVT_STOPPED, videoPosition);
        // The player is taken out of playerRef before release, so pauseVideo() and resumeVideo()
        // become no-ops and the container can be emptied.
        AdPlayer player = playerRef.getAndSet(null);
        if (player != null) {
            player.release();
        }
        AdViewFactory.clear(container);
        AdEventDispatcher listener = listenerRef.get();
        if (listener != null) {
            listener.handler.post(new AdCloseRunnable(listener));
        }
        if (isMoatEnabled()) {
            // stopTracking is called by reflection last, with failures handed to runSafely().
            MoatAdapter.runSafely("stop tracking", new MoatAdapter.ThrowingRunnable() {
                @Override
                public void run() throws ReflectionException {
                    MoatAdapter.MoatVideoTracker tracker = AdController.this.moatTracker;
                    try {
                        tracker.tracker.getClass().getMethod("stopTracking").invoke(tracker.tracker);
                    } catch (Throwable t) {
                        throw new ReflectionException(t);
                    }
                }
            });
        }

    }

    /**
     * No-op when no player is attached, including after close.
     */
    public final void pauseVideo() {
        AdPlayer player = playerRef.get();
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Called with the current playback position. Reports a pending error, sends the VIMP and
     * play time requests once their time is reached and fires the progress beacons.
     */
    public void onUpdate(int currentTime) {
        SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                    TAG + ": sizedAd is null on onUpdate()");
            return;
        }
        FiveAdListener.ErrorCode initialErrorCode = errorRef.get();
        // A pending error is reported once, while the state is not yet ERROR; the update still
        // runs.
        if (initialErrorCode != null && getState() != FiveAdState.ERROR) {
            onError(initialErrorCode, null);
        }
        // VIMP needs a positive vimpMs and goes out once, at the first update at or past it: with
        // vimpMs 1000, an update at 1200 sends it with position 1200.
        if (sizedAd.ad.vimpMs != null && sizedAd.ad.vimpMs > 0 && currentTime >= sizedAd.ad.vimpMs && !vimpSent) {
            vimpSent = true;
            requestSender.sendRequest(sizedAd.ad, sizedAd.adFormat, slotId, sizedAd.impressionTimestampMs, soundOn.get(),
                    currentTime, AdEventType.VIMP, getPlaybackMode(), null);
            requestSender.release();
        }
        // Movies of 10000 ms or more also get quartile PLAY_TIME requests; one update past several
        // thresholds sends all of them with the same position. Example: 20000 ms gives thresholds
        // 5000, 10000 and 15000, and a first update at 16000 sends three requests.
        if (sizedAd.ad.movieLengthMs >= 10000) {
            for (int quartile = 1; quartile < NUM_OF_QUARTILES; quartile++) {
                if (currentTime >= sizedAd.ad.movieLengthMs * quartile / 4 && !playTimeQuartileSent[quartile]) {
                    playTimeQuartileSent[quartile] = true;
                    requestSender.sendRequest(sizedAd.ad, sizedAd.adFormat, slotId, sizedAd.impressionTimestampMs, soundOn.get(),
                            currentTime, AdEventType.PLAY_TIME, getPlaybackMode(), null);
                }
            }
        }
        onPlayProgress(currentTime);
    }

    public final void resumeVideo() {
        AdPlayer player = playerRef.get();
        if (player != null) {
            player.play();
        }
    }

    /**
     * Called when the video has been played to the end. Sends the VIEW_THROUGH request once,
     * removes the overlays and replays the ad if its creative asks for it.
     */
    public void onViewThrough(int videoPosition) {
        SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                    TAG + ": sizedAd is null on onViewThrough()");
            return;
        }
        final TrackingInfo tracking = sizedAd.ad.vast;
        // "pp" is included only for an unused VIEW_THROUGH payment trigger; it is computed before
        // the once-only check below.
        Map<String, String> params = trackingParams(tracking,
                tracking != null && tracking.paymentInfo != null &&
                        tracking.paymentInfo.paymentBeaconType == TrackingTrigger.VIEW_THROUGH);
        if (!viewThroughSent) {
            viewThroughSent = true;
            requestSender.sendRequest(sizedAd.ad, sizedAd.adFormat, slotId, sizedAd.impressionTimestampMs,
                    soundOn.get(), videoPosition, AdEventType.VIEW_THROUGH, getPlaybackMode(), params);
            // VT_100 beacons fire only together with the first VIEW_THROUGH request.
            fireBeacons(BeaconType.VT_100);
        }
        // Overlays come off on every view-through, so BEFORE_VIEW_THROUGH buttons disappear;
        // doReplay() adds them back.
        removeOverlays();
        playerRef.get();
        // Ads with no frequency cap type, NONE or VIEW_THROUGH are passed to adStore.keepForever()
        // unless delivered as content.
        if ((sizedAd.ad.frequencyCapType == null ||
                sizedAd.ad.frequencyCapType == ImpressionType.NONE ||
                sizedAd.ad.frequencyCapType == ImpressionType.VIEW_THROUGH) && !sizedAd.isContentDelivery) {
            adStore.keepForever(sizedAd.ad.ccId);
            requestSender.release();
        }
        // In full screen the view switches to its secondary layout.
        if (isFullScreen() && fullScreenView != null) {
            fullScreenView.setupSecondaryLayout();
        }
        AdEventDispatcher listener = listenerRef.get();
        if (listener != null) {
            listener.handler.post(new AdViewThroughRunnable(listener));
        }
        // Replay mode comes from the creative's post-movie config, NONE without one;
        // REPLAY_WITHOUT_BEACON restarts quietly while REPLAY_WITH_BEACON also sends REPLAY and
        // fires REWIND beacons.
        final ReplayMode replayMode;
        AdCreative adCreative = getAdCreative();
        if (adCreative == null || adCreative.postMovieConfig == null) {
            replayMode = ReplayMode.NONE;
        } else {
            replayMode = adCreative.postMovieConfig.postMovieEventType;
        }

        switch (replayMode) {
            case REPLAY_WITHOUT_BEACON:
                doReplay(videoPosition, false);
                break;
            case REPLAY_WITH_BEACON:
                replay(videoPosition);
                break;
            default:
                break;
        }
        // Completion is dispatched without a position, after any replay was started.
        dispatchMoat(MoatEventType.AD_EVT_COMPLETE, null);
    }

    /**
     * Without a player it still reports a replay at position 0. With one, the playing or paused
     * state is captured first and restored when the player calls its ready listener; the REPLAY
     * request carries the position from before the restart.
     */
    public final void replayFromStart() {
        AdPlayer player = playerRef.get();
        if (player == null) {
            replay(0);
            return;
        }
        final boolean isPlaying = player.isPlaying();
        player.listenerRef.set(new AdPlayer.OnAdEventListener() {
            @Override
            public void onReady(AdPlayer readyPlayer) {
                if (isPlaying) { readyPlayer.play(); } else { readyPlayer.pause(); }
            }
        });
        replay(player.getCurrentPosition());
    }

    /**
     * Shared by replay() and post-movie replays: drops the presenter, re-adds overlays removed at
     * view-through, optionally reports REPLAY with REWIND beacons, dispatches AD_EVT_PLAYING at 0,
     * restarts the player and notifies the listener.
     */
    private void doReplay(int videoPosition, boolean reportClick) {
        SizedAd sizedAd = sizedAdRef.get();
        if (sizedAd == null) {
            onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                    TAG + ": sizedAd is null on onReplay()");
            return;
        }
        if (presenter != null) {
            presenter.destroy();
        }
        presenter = null;

        showOverlays(sizedAd);
        if (reportClick) {
            requestSender.sendRequest(sizedAd.ad, sizedAd.adFormat, slotId, sizedAd.impressionTimestampMs,
                    soundOn.get(), videoPosition, AdEventType.REPLAY, getPlaybackMode(), null);
            // REWIND is an immediate type, so every reported replay sends these beacons.
            fireBeacons(BeaconType.REWIND);
        }
        dispatchMoat(MoatEventType.AD_EVT_PLAYING, 0);

        AdPlayer player = playerRef.get();
        if (player != null) {
            player.restart();
        }
        AdEventDispatcher listener = listenerRef.get();
        if (listener != null) {
            listener.handler.post(new AdReplayRunnable(listener));
        }
    }

    public void replay(int videoPosition) {
        doReplay(videoPosition, true);
    }

    /**
     * Marks loading started. Returns false if ad loading can't start for some reason.
     */
    public final boolean start() {
        // A stored error in errorRef fails start() before the state is looked at. Only NOT_LOADED
        // may start; the state is already LOADING during the OS check, so a failed check ends in
        // ERROR through onError().
        FiveAdListener.ErrorCode initialErrorCode = errorRef.get();
        if (initialErrorCode != null) {
            onError(initialErrorCode, null);
            return false;
        }
        synchronized (lock) {
            if (state != FiveAdState.NOT_LOADED) {
                onError(FiveAdListener.ErrorCode.INVALID_STATE, null);
                return false;
            }
            state = FiveAdState.LOADING;
        }

        // API level 14 or higher is required
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            onError(FiveAdListener.ErrorCode.UNSUPPORTED_OS_VERSION, null);
            return false;
        }

        // Set initial state of sound (on/off)
        setSoundOn(AdSdk.getInstance().isSoundEnabled());
        // The initial sound from AdSdk is applied without being stored, and true is returned only
        // after the state moved to LOADING.
        return true;

    }

    /**
     * FULL_SCREEN exactly while fullScreenView is set; its code is sent as sm with requests.
     */
    final PlaybackMode getPlaybackMode() {
        return isFullScreen() ? PlaybackMode.FULL_SCREEN : PlaybackMode.NORMAL;
    }

    /**
     * Return the content URL of the loaded ad.
     *
     * @return the content URL, or null if no ad is loaded.
     */
    public final String getContentUrl() {
        SizedAd sizedAd = sizedAdRef.get();
        return sizedAd == null ? null : sizedAd.ad.movie.url;
    }

    /**
     * Return the AdCreative object representing the current ad & content creative.
     *
     * @return The AdCreative object representing the current ad & content creative.
     */
    @Nullable
    public final AdCreative getAdCreative() {
        SizedAd sizedAd = sizedAdRef.get();
        // Looked up from the loaded ad by its ccId and this slot; null before onLoad().
        return sizedAd == null ? null : AdLookup.findByCcId(sizedAd.ad, slotId);
    }

    public final boolean isFullScreen() {
        return fullScreenView != null;
    }

    /**
     * The ad is captured when the task is made, not when it runs; the task returns without
     * creating a tracker while there is no player or the player has no surface.
     */
    final Runnable createPlaybackStartTask() {
        final SizedAd sizedAd = sizedAdRef.get();
        return new Runnable() {
            @Override
            public void run() {
                if (sizedAd.ad == null || sizedAd.ad.thirdPartyAdFeature == null || sizedAd.ad.thirdPartyAdFeature.moatAdConfig == null) {
                    return;
                }
                final AdPlayer player = playerRef.get();
                if (player == null) {
                    return;
                }
                if (player.getSurface() == null) {
                    return;
                }
                final BridgeInfo moatConfig = sizedAd.ad.thirdPartyAdFeature.moatAdConfig;
                try {
                    MoatAdapter.MoatFactory factory = MoatAdapter.MoatFactory.create();
                    // The tracker is created with the partner code before metadata is built.
                    moatTracker = factory.createTracker(new MoatAdapter.MoatReactiveVideoPlugin(moatConfig.partnerCode));
                    Map<String, String> metadata = new HashMap<>();
                    // Keys and values of each metadata entry have their macros expanded against
                    // the loaded ad and this slot.
                    for (MacroEntry entry : moatConfig.moatAdIds) {
                        metadata.put(expandMacros(AdController.this, entry.key),
                                expandMacros(AdController.this, entry.value));
                    }
                    // The player's duration is used when positive; with duration 0, an ad of 15000
                    // ms reports 15000.
                    Integer duration = (player.duration > 0) ? Integer.valueOf(player.duration) : sizedAd.ad.movieLengthMs;
                    moatTracker.trackVideoAd(metadata, duration, player);
                    // Only the Impression timing dispatches AD_EVT_START here.
                    if (moatConfig.moatTrackingStartTiming == ImpressionTiming.Impression) {
                        dispatchMoat(MoatEventType.AD_EVT_START, null);
                    }
                } catch (ReflectionException e) {
                    // tracking is skipped on failure
                }
            }
        };
    }

    /**
     * The loaded ad's parameter string, or null when no ad is loaded or it has none.
     */
    @Nullable
    public final String getAdParameter() {
        SizedAd sizedAd = sizedAdRef.get();
        return sizedAd == null ? null : sizedAd.ad.adParameter;
    }

    /**
     * Whether the custom layout's components count as skippable; this ad model has no such state.
     */
    boolean getComponentState() {
        return false;
    }

    /**
     * Hook for a custom layout after an error; does nothing here.
     */
    void handleErrorEvent(int errorEventId) {
    }

    /**
     * Hooks for wrapping the ad in a popup frame; they do nothing here.
     */
    void showPopup(int videoPosition) {
    }

    void hidePopup(int videoPosition) {
    }

    /**
     * The install prompt was declined; nothing is reported for it.
     */
    final void onCancel(int videoPosition) {
    }

    /**
     * Carries a context and intent so onClick() can hand the activity start to AdSdk.post().
     */
    private static final class StartActivityRunnable implements Runnable {
        private final Context context;
        private final Intent intent;

        StartActivityRunnable(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        public void run() {
            context.startActivity(intent);
        }
    }
}
