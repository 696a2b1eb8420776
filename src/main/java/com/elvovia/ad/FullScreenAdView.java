/*
 * Runs a video ad in a full-screen dialog: it finds the host activity, keeps a black container for
 * its layouts, and swaps between a mid-playback layout and an after-playback layout chosen from
 * the ad's config. Each setup method tears down both layouts, applies the new layout's screen
 * orientation at once and posts the layout's prepare() and insertion to the main thread. A 200 ms
 * main-thread loop feeds screen size changes and playback position to whichever layout exists.
 * Swipe dismissal, the back button and dialog dismissal all lead into close(), which runs once,
 * restores the player and the activity's orientation, and hands playback back to the controller.
 * ShowDialog sizes the video and shows the dialog, and CloseOnDismiss links dismissal to close().
 */
package com.elvovia.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

// Controller for full screen UX.
class FullScreenAdView {
    private static final String logTag = FullScreenAdView.class.getName();

    /**
     * Taken from the given context, or found by reflection when the context is not an Activity;
     * orientation requests and the dialog both use it.
     */
    final Activity activity;
    final AdPlayer videoPlayer;
    final AdController controller;
    final SizedAd adSession;
    final Ad.NewFullScreenConfig adConfig;
    /**
     * Every layout is added here on the main thread, and every setup method empties it first.
     */
    final FrameLayout container;
    final DeviceInfo screenInfo;
    // Used to move views on the UI thread.
    final Handler handler;
    /**
     * Whether it is showing decides if the periodic update loop started in the constructor keeps
     * rescheduling itself.
     */
    final Dialog dialog;
    /**
     * The requested orientation at construction, restored by close() after the layouts have
     * imposed their own.
     */
    private final int originalOrientation;
    /**
     * True when the player was not paused at construction; close() uses it as the sound state for
     * the CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN exit setting.
     */
    private final boolean continuePlaying;

    /**
     * When null, a CUSTOM_LAYOUT_CONFIG mid layout is not built at all, so no primary layout
     * exists.
     */
    @Nullable
    private final CustomLayoutView.ItemClickListener viewListener;
    @Nullable
    private final HtmlBinder.ClickCallback eventListener;

    /**
     * Shared by the touch handler and the custom layouts, so a swipe moves or cancels whichever
     * layout exists and a completed dismiss swipe closes the view.
     */
    private final TouchHandler.SwipeCallback gestureCallback;

    /**
     * Set by setupPrimaryLayout; at most one of primaryLayout and secondaryLayout is non-null,
     * since each setup method nulls the other.
     */
    @Nullable FullScreenLayout primaryLayout;
    /**
     * Last screen size passed to the layouts; the update loop compares against it so updateSize
     * runs only on a change.
     */
    int screenWidth;
    int screenHeight;

    @Nullable FullScreenLayout secondaryLayout;
    /**
     * Created on first need and then reused by both setup methods; it is installed on the player
     * only when the placement config is swipable.
     */
    @Nullable private TouchHandler gestureDetector;

    /**
     * Lets close() run its body once, even when the back button, a swipe dismiss, dialog dismissal
     * and the foreground check all call it.
     */
    private AtomicBoolean closing = new AtomicBoolean(false);

    FullScreenAdView(Context context, AdPlayer videoPlayer, AdController controller, SizedAd adSession, Ad.NewFullScreenConfig adConfig, @Nullable HtmlBinder.ClickCallback eventListener, @Nullable CustomLayoutView.ItemClickListener viewListener) {
        // A non-Activity context falls back to reflection, and if that finds nothing the
        // constructor throws, so no instance exists without an activity.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        } else {
            this.activity = findActivity();
            if (this.activity == null) {
                throw new RuntimeException("Activity not found!");
            }
        }
        this.videoPlayer = videoPlayer;
        this.controller = controller;
        this.adSession = adSession;
        this.adConfig = adConfig;
        this.eventListener = eventListener;
        this.viewListener = viewListener;

        this.screenInfo = new DeviceInfoImpl(this.activity);

        this.dialog = new Dialog(this.activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            /**
             * The back button closes the full screen view.
             */
            @Override
            public final void onBackPressed() { FullScreenAdView.this.close(); }
        };

        this.container = new FrameLayout(this.activity);
        this.container.setBackgroundColor(Color.BLACK);

        this.originalOrientation = this.activity.getRequestedOrientation();

        this.handler = new Handler(Looper.getMainLooper());

        this.continuePlaying = !this.videoPlayer.paused;

        // Each callback null-checks both layouts because at most one of them exists at a time.
        this.gestureCallback = new TouchHandler.SwipeCallback() {
            @Override
            public final void onMove() {
                if (FullScreenAdView.this.primaryLayout != null) {
                    FullScreenAdView.this.primaryLayout.onSwipeMove();
                }
                if (FullScreenAdView.this.secondaryLayout != null) {
                    FullScreenAdView.this.secondaryLayout.onSwipeMove();
                }
            }
            @Override
            public final void onCancel() {
                if (FullScreenAdView.this.primaryLayout != null) {
                    FullScreenAdView.this.primaryLayout.onSwipeCancel();
                }
                if (FullScreenAdView.this.secondaryLayout != null) {
                    FullScreenAdView.this.secondaryLayout.onSwipeCancel();
                }
            }
            @Override
            public final void onDismiss() {
                FullScreenAdView.this.close();
            }
        };

        // While the dialog is showing, periodically pass screen size changes and the
        // playback position to the layouts.
        this.handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                // The loop reschedules only while the dialog is showing, so a tick that finds it
                // hidden ends the loop for good.
                if (FullScreenAdView.this.dialog.isShowing()) {
                    FullScreenAdView view = FullScreenAdView.this;
                    int positionMs = view.videoPlayer.getCurrentPosition();
                    int width = view.screenInfo.getScreenWidth();
                    int height = view.screenInfo.getScreenHeight();
                    // Example: after rotating from 1080x1920 to 1920x1080, the next tick sees a
                    // new width, stores the size and calls updateSize before updateProgress.
                    if (width != view.screenWidth || height != view.screenHeight) {
                        view.screenWidth = width;
                        view.screenHeight = height;
                        if (view.primaryLayout != null) {
                            view.primaryLayout.updateSize(width, height);
                        }
                        if (view.secondaryLayout != null) {
                            view.secondaryLayout.updateSize(width, height);
                        }
                    }
                    if (view.primaryLayout != null) {
                        view.primaryLayout.updateProgress(positionMs);
                    }
                    if (view.secondaryLayout != null) {
                        view.secondaryLayout.updateProgress(positionMs);
                    }
                    FullScreenAdView.this.handler.postDelayed(this, 200L);
                }
            }
        }, 200L);
    }

    /**
     * Reads the framework's private ActivityThread activity map by reflection and returns the
     * first record whose paused flag is false, with map order deciding when several qualify. Any
     * exception or error is swallowed, and null is returned when nothing matches.
     */
    @SuppressWarnings("deprecation")
    private static Activity findActivity() {
        try {
            @SuppressLint("PrivateApi")
            final Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            final Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            final Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            for (Object value : ((Map<Object, Object>) activitiesField.get(activityThread)).values()) {
                Class<?> activityRecordClass = value.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(value)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity)activityField.get(value);
                    return activity;
                }
            }
        } catch (Throwable e) {}
        return null;
    }

    /**
     * Builds the mid-playback layout from midConfig after tearing down both layouts. If the type
     * is unhandled or its sub-config is null, primaryLayout stays null, the container stays empty
     * and the orientation is left unchanged.
     */
    final void setupPrimaryLayout() {
        // Remove the layouts from the container.
        this.container.removeAllViews();

        // An existing secondary layout is stopped, emptied and dropped before the primary layout
        // is rebuilt.
        if (this.secondaryLayout != null) {
            this.secondaryLayout.stop();
            this.secondaryLayout.removeAllViews();
            this.secondaryLayout = null;
        }
        if (this.primaryLayout != null) {
            this.primaryLayout.removeAllViews();
        }
        this.primaryLayout = null;

        switch (this.adConfig.midConfig.midType) {
            case BUTTON_PLACEMENT_CONFIG:
                if (this.adConfig.midConfig.midButtonPlacementConfig != null) {
                    if (this.adConfig.midConfig.midButtonPlacementConfig.swipable) {
                        // Reused if either setup method already created it.
                        if (this.gestureDetector == null) {
                            this.gestureDetector = new TouchHandler(this.videoPlayer, null, this.gestureCallback);
                        }
                        this.videoPlayer.setTouchListener(this.gestureDetector);
                    } else {
                        // A non-swipable placement removes any handler installed by an earlier
                        // setup.
                        this.videoPlayer.setTouchListener(null);
                    }
                    this.primaryLayout = new MinimalVideoAdLayout(this.activity, this.videoPlayer, this.adSession, this, this.adConfig.midConfig.midButtonPlacementConfig, this.screenInfo);
                }
                break;
            case CUSTOM_LAYOUT_CONFIG:
                if (this.adConfig.midConfig.midCustomLayoutConfig != null && this.viewListener != null) {
                    this.primaryLayout = new AdLayoutFromRecord(this.activity, this.videoPlayer, this.adSession, this, this.adConfig.midConfig.midCustomLayoutConfig, this.screenInfo, this.eventListener, this.viewListener, this.gestureCallback);
                }
                break;
        }

        if (this.primaryLayout != null) {
            int orientation = this.primaryLayout.getScreenOrientation();
            this.activity.setRequestedOrientation(orientation);

            // Captured so the posted runnable can compare it with the field when it runs.
            final FullScreenLayout layout = this.primaryLayout;
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Adds the layout created above only if it is still current when the runnable
                    // runs. If another setup runs first, nothing is added here.
                    if (FullScreenAdView.this.primaryLayout == layout) {
                        layout.prepare();
                        FullScreenAdView.this.container.addView(layout);
                    }
                }
            });
        }
    }

    /**
     * Mirrors setupPrimaryLayout for postConfig, tearing down the primary layout first.
     * EXIT_FULL_SCREEN and REPLAY build no layout here: the first closes the view, and the second
     * rebuilds the primary layout through replay().
     */
    final void setupSecondaryLayout() {
        // Remove the layouts from the container.
        this.container.removeAllViews();

        if (this.primaryLayout != null) {
            this.primaryLayout.stop();
            this.primaryLayout.removeAllViews();
            this.primaryLayout = null;
        }

        if (this.secondaryLayout != null) {
            this.secondaryLayout.removeAllViews();
        }
        this.secondaryLayout = null;

        switch (this.adConfig.postConfig.postType) {
            case CALL_TO_ACTION:
                if (this.adConfig.postConfig.callToActionButtonPlacementConfig != null) {
                    if (this.adConfig.postConfig.callToActionButtonPlacementConfig.swipable) {
                        if (this.gestureDetector == null) {
                            this.gestureDetector = new TouchHandler(this.videoPlayer, null, this.gestureCallback);
                        }
                        this.videoPlayer.setTouchListener(this.gestureDetector);
                    } else {
                        this.videoPlayer.setTouchListener(null);
                    }
                    this.secondaryLayout = new ImageAdLayout(this.activity, this.videoPlayer, this.adSession, this, this.adConfig.postConfig.callToActionButtonPlacementConfig, this.screenInfo);
                }
                break;
            case EXIT_FULL_SCREEN:
                this.close();
                break;
            case REPLAY:
                this.replay();
                break;
            case CUSTOM_LAYOUT:
                // Without a variant nothing is built and secondaryLayout stays null.
                if (this.adConfig.postConfig.layoutVariant != null) {
                    this.secondaryLayout = new AdLayoutFromVariant(this.activity, this.videoPlayer, this.adSession, this, this.adConfig.postConfig.layoutVariant, this.screenInfo, this.eventListener, this.viewListener, this.gestureCallback);
                }
                break;
        }
        if (this.secondaryLayout != null) {
            int orientation = this.secondaryLayout.getScreenOrientation();
            this.activity.setRequestedOrientation(orientation);

            final FullScreenLayout layout = this.secondaryLayout;
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Same identity guard as in setupPrimaryLayout: a newer setup in between turns
                    // this into a no-op.
                    if (FullScreenAdView.this.secondaryLayout == layout) {
                        layout.prepare();
                        FullScreenAdView.this.container.addView(layout);
                    }
                }
            });
        }
    }

    /**
     * Seeks the controller's current player, not necessarily this view's videoPlayer, and does
     * nothing unless both the player and the ad are still referenced.
     */
    final void seekTo(int posMs) {
        AdPlayer player = this.controller.playerRef.get();
        SizedAd session = this.controller.sizedAdRef.get();
        if (session != null && player != null) {
            // Read before seeking, so the SEEK event carries the starting position while st
            // carries the target; for example, seeking from 12000 to 3000 sends position 12000
            // with st=3000.
            int positionMs = player.getCurrentPosition();
            synchronized (player.lock) {
                // The target is always stored, so a deferred seek can resume from it.
                player.lastPosition = posMs;
                // Seek now if the player is ready, otherwise remember the seek for later.
                if (player.isReadyToPlay() && !player.resumeSeekPending) {
                    player.mediaPlayer.seekTo(posMs);
                } else {
                    // If a seek is already pending, the flag stays set and only lastPosition
                    // changes, so the latest target wins.
                    player.resumeSeekPending = true;
                }
            }
            Map<String, String> params = new HashMap<>();
            params.put("st", String.valueOf(posMs));
            this.controller.requestSender.sendRequest(session.ad, session.adFormat, this.controller.slotId, session.impressionTimestampMs, this.controller.soundOn.get(), positionMs, AdEventType.SEEK, this.controller.getPlaybackMode(), params);
        }
    }

    /**
     * Reports the current position to the controller's onClick. With allowExit, it then polls
     * every 200 ms whether the app process is still in the foreground and closes the view once it
     * is not.
     */
    final void updateProgress(boolean allowExit) {
        int positionMs = this.videoPlayer.getCurrentPosition();
        this.controller.onClick(positionMs);
        if (allowExit) {
            this.handler.post(new Runnable() {
                private final int timeoutMs = 5000;
                private int count = 0;
                @Override
                public final void run() {
                    // count runs from 0 through 25 (5000 / 200 = 25, compared with <=), giving at
                    // most 26 checks over about 5 seconds; after that, polling stops without
                    // closing.
                    if (this.count++ <= timeoutMs / 200) {
                        Context context = FullScreenAdView.this.activity;
                        List<ActivityManager.RunningAppProcessInfo> appProcesses = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
                        boolean foreground = false;

                        // Check whether the app's process is in the foreground.
                        if (appProcesses != null) {
                            final String packageName = context.getPackageName();
                            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                                // Only a process whose name equals the package name counts, so
                                // other processes of the app are ignored.
                                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                                    foreground = true;
                                    break;
                                }
                            }
                        }

                        // Close the full screen view once the app is no longer in the foreground.
                        if (!foreground) {
                            FullScreenAdView.this.close();
                        } else {
                            FullScreenAdView.this.handler.postDelayed(this, 200L);
                        }
                    }
                }
            });
        }
    }

    /**
     * Re-applies the post-playback behavior: both layout types rebuild through
     * setupSecondaryLayout, while EXIT_FULL_SCREEN and REPLAY act directly.
     */
    final void refresh() {
        switch (this.adConfig.postConfig.postType) {
            case CALL_TO_ACTION:
                this.setupSecondaryLayout();
                break;
            case EXIT_FULL_SCREEN:
                this.close();
                break;
            case REPLAY:
                this.replay();
                break;
            case CUSTOM_LAYOUT:
                this.setupSecondaryLayout();
                break;
        }
    }

    final void setSoundOn(boolean soundOn) {
        this.controller.setSoundOn(soundOn);
    }

    /**
     * Layouts stop and the player gets back its content layout, touch state and sound before the
     * dialog goes; the position is read after dismissal and reused for the hand-back and the
     * report. If a dismiss listener such as CloseOnDismiss is registered, its nested close()
     * returns at once on the closing flag.
     */
    final void close() {
        if (!this.closing.getAndSet(true)) {
            if (this.primaryLayout != null) {
                this.primaryLayout.stop();
            }
            if (this.secondaryLayout != null) {
                this.secondaryLayout.stop();
            }

            this.videoPlayer.setUseContentLayout(true);

            this.videoPlayer.setTouchListener(null);

            // Sound after exit is forced on, forced off, or on only if the player was not paused
            // when full screen opened.
            switch (this.adConfig.exitConfig.soundConfig) {
                case ENABLE:
                    controller.setSoundOn(true);
                    break;
                case DISABLE:
                    controller.setSoundOn(false);
                    break;
                case CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN:
                    controller.setSoundOn(this.continuePlaying);
            }

            this.dialog.dismiss();
            int posMs = this.videoPlayer.getCurrentPosition();

            // restore some states of the ad view.
            this.videoPlayer.setVideoScale(1.0f);

            this.videoPlayer.setSuspended(false);

            this.activity.setRequestedOrientation(this.originalOrientation);

            // The hand-back runs only while the controller still references both the player and
            // the ad; otherwise, only the state above is restored.
            AdPlayer player = this.controller.playerRef.get();
            SizedAd session = this.controller.sizedAdRef.get();
            if (session != null && player != null) {
                AdViewFactory.removeFromParent(player);
                // The player is detached from its parent, then playback continues from posMs
                // through a task on the controller's main handler.
                this.controller.mainHandler.post(new AdControllerPlaybackTask(this.controller, player, posMs));
                this.controller.fullScreenView = null;
                this.controller.requestSender.sendRequest(session.ad, session.adFormat, this.controller.slotId, session.impressionTimestampMs, this.controller.soundOn.get(), posMs, AdEventType.EXIT_FULL_SCREEN, this.controller.getPlaybackMode(), null);
                this.controller.dispatchMoat(MoatAdapter.MoatEventType.AD_EVT_EXIT_FULLSCREEN, posMs);
            }
        }
    }

    /**
     * Rebuilding the primary layout first also drops any secondary layout before the controller
     * restarts playback.
     */
    final void replay() {
        this.setupPrimaryLayout();
        this.controller.replayFromStart();
    }

    public final boolean hasSecondaryLayout() {
        return this.secondaryLayout != null;
    }

    final void togglePlayPause() {
        // Decides from the player's own state, not from the controller flag that isSoundOn()
        // returns.
        if (this.videoPlayer.isPlaying()) {
            this.controller.pauseVideo();
        } else {
            this.controller.resumeVideo();
        }
    }

    /**
     * Comes from the ad data in milliseconds, not from the media player.
     */
    final int getVideoDuration() {
        return this.videoPlayer.sizedAd.ad.movieLengthMs;
    }

    final boolean isSoundOn() {
        return this.controller.soundOn.get();
    }

    /**
     * Closes the full screen view when the dialog is dismissed.
     */
    static final class CloseOnDismiss
    implements DialogInterface.OnDismissListener {

        final FullScreenAdView fullScreenAdView;

        CloseOnDismiss(FullScreenAdView fullScreenAdView) { this.fullScreenAdView = fullScreenAdView; }

        @Override
        public final void onDismiss(DialogInterface i) {
            // Because close() ignores repeated calls, this has no further effect when close()
            // itself dismissed the dialog.
            this.fullScreenAdView.close();
        }
    }

    /**
     * Unsuspends the player, stores the screen size the update loop compares against, scales the
     * video to fit that size, shows the dialog and then widens its window to fill the screen.
     */
    static final class ShowDialog implements Runnable {
        final FullScreenAdView fullScreenAdView;

        ShowDialog(FullScreenAdView fullScreenAdView) { this.fullScreenAdView = fullScreenAdView; }

        @Override
        public final void run() {
            this.fullScreenAdView.videoPlayer.setSuspended(false);

            // Seeding the size here means a loop tick calls updateSize only if the screen changes
            // after showing.
            this.fullScreenAdView.screenWidth = this.fullScreenAdView.screenInfo.getScreenWidth();
            this.fullScreenAdView.screenHeight = this.fullScreenAdView.screenInfo.getScreenHeight();

            // Fit the video to the current screen size.
            float videoScale = AdViewUtils.fitScale(this.fullScreenAdView.adSession, this.fullScreenAdView.screenWidth, this.fullScreenAdView.screenHeight);

            this.fullScreenAdView.videoPlayer.setVideoScale(videoScale);
            this.fullScreenAdView.dialog.show();

            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Copies the current window attributes so that only the width and height change.
            lp.copyFrom(this.fullScreenAdView.dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.FILL_PARENT;
            lp.height = WindowManager.LayoutParams.FILL_PARENT;

            // Make the dialog fit the entire screen.
            this.fullScreenAdView.dialog.getWindow().setAttributes(lp);
        }
    }
}
