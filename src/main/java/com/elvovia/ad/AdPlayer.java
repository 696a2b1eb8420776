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

import java.util.concurrent.atomic.AtomicReference;

/**
 * Video view for one sized ad. The callback classes AdPlayer$1 to AdPlayer$8 each hold an AdPlayer
 * and act on its start, pause, play, progress, click, completion, error and restart events.
 */
class AdPlayer extends VideoPlayerView {
    static final String TAG4 = AdPlayer.class.getName();
    final FrameLayout rootLayout;
    final FrameLayout overlayLayout;

    final @NonNull AdController controller;
    // context object to use to create a child view.
    final @NonNull Context context2;

    final SizedAd sizedAd;
    // used for updating the countdown time view in progress callback
    @Nullable TextView countdownText;
    // used to display an icon at a corner of the ad view.
    @Nullable ImageView iconImage;
    // background image shown over the ad view until playback starts.
    @Nullable ImageView backgroundImage;

    // lock for paused and suspended.
    final Object lock2 = new Object();

    // toggled by the pause/resume click action. reset to false by reset() and at startCallback.
    boolean paused = false;
    // set by setSuspended(). reset to false by reset() and at startCallback.
    boolean suspended = false;
    // true until the first startCallback has been handled.
    boolean firstStart = true;

    // listener notified on every start after the first one.
    final AtomicReference<OnAdEventListener> listenerRef = new AtomicReference<>();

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
        this.context2 = context;
        this.sizedAd = sizedAd;
        // With no root layout given, this view is its own root, so rootLayout is never null after
        // construction.
        this.rootLayout = rootLayout != null ? rootLayout : this;
        this.overlayLayout = overlayLayout;
        this.controller = controller;

        // The background covers the full movie size and stays over the video until a start
        // callback releases it.
        if (this.sizedAd.ad.previewImage != null) {
            // load background bitmap from its file.
            final Bitmap bmp = BitmapFactory.decodeFile(this.sizedAd.ad.previewImage.localPath);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    this.sizedAd.movieSize.width, this.sizedAd.movieSize.height);
            this.backgroundImage = new ImageView(this.context2);
            this.backgroundImage.setImageBitmap(bmp);
            this.addView(this.backgroundImage, params);
        } else {
            // no background image is provided, so checks related to the background view are null checks.
            this.backgroundImage = null;
        }
    }

    // stops the player and clears the pause and suspend state.
    public final void resetState() {
        reset();
        paused = false;
        suspended = false;
        // The pending task is cleared along with the pause and suspend flags, after the player
        // itself is reset.
        setStartTask(null);
    }

    /**
     * Alpha goes to this view and to the root layout, which is this same view when no root was
     * passed.
     */
    final void setVideoAlpha(final float videoAlpha) {
        AdViewFactory.setAlpha(this, videoAlpha);
        if (rootLayout != null) {
            AdViewFactory.setAlpha(rootLayout, videoAlpha);
        }
    }

    private View.OnTouchListener touchListener = null;
    /**
     * The listener is kept in a field so addView can attach it to children added later.
     */
    final void setTouchListener(@Nullable View.OnTouchListener tl) {
        touchListener = tl;
        AdViewFactory.setTouchListener(this, touchListener);
        if (rootLayout != null) {
            AdViewFactory.setTouchListener(rootLayout, touchListener);
        }
    }

    /**
     * Setting the value it already has does nothing. The flag is written under lock2, but play()
     * or pause() runs after the lock is released.
     */
    public final void setSuspended(boolean suspended_) {
        boolean doPlay = false;
        synchronized (this.lock2) {
            if (this.suspended == suspended_) {
                // early return. no change.
                return;
            }
            this.suspended = suspended_;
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
        // Read under lock2, the same lock setSuspended writes under.
        synchronized (this.lock2) {
            return this.suspended;
        }
    }

    /**
     * Set through listenerRef. onReady fires on every start except the first.
     */
    interface OnAdEventListener {
        void onReady(AdPlayer adPlayer);
    }
}
