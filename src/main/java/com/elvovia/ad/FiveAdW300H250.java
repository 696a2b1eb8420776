/*
 * Provides a fixed-size rectangle ad view that drives its own AdController. The constructor fixes
 * the pixel size once: width from the argument or 300 times the screen density, height 250/300 of
 * that, set as layout params. loadAd asks the shared ad store for an ad for this format and slot
 * and checks that it has a W300_H250 creative for the slot. It then wraps the ad in a SizedAd and
 * hands it, with a new player, to the controller. The listener is wrapped in an AdEventDispatcher
 * bound to this view, and the other interface methods delegate to the controller.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

/**
 * An ad view in rectangle (W300 H250) format. The aspect ratio of the view is fixed at 6:5.
 */
public class FiveAdW300H250 extends FrameLayout implements FiveAdInterface {
    private static final FiveAdFormat format = FiveAdFormat.W300_H250;
    private static final String tag = FiveAdW300H250.class.toString();
    private final AdController controller;
    private final int width;
    private final int height;

    private final Context context;
    private final AdComponents slotConfig;
    /**
     * Kept only to answer getListener; events reach it through the dispatcher built in
     * setListener.
     */
    private @Nullable FiveAdListener listener = null;

    /**
     * Not supported; always throws {@link IllegalArgumentException}.
     * @param context
     */
    public FiveAdW300H250(Context context) {
        super(context);
        throw new IllegalArgumentException("please use other constructor.");
    }

    /**
     * A view constructor. The width is derived from the screen density of the device.
     * @param context
     * @param slotId
     */
    public FiveAdW300H250(Context context, String slotId) {
        this(context, slotId, 0);
    }

    /**
     * A view constructor with specified width on the screen.
     * @param context
     * @param slotId
     * @param width The width of the view in pixels, or 0 to derive it from the screen density.
     */
    public FiveAdW300H250(Context context, String slotId, int width) {
        // Takes its components from the AdSdk singleton.
        this(context, slotId, width, AdSdk.getInstance().components);
    }

    private FiveAdW300H250(Context context, String slotId, int width, AdComponents slotConfig) {
        super(context);
        this.context = context;
        this.slotConfig = slotConfig;
        // Example: width 0 on a density of 2.0 gives 600 px, and the next line makes the height
        // 500.
        this.width = width == 0 ? (int)(300 * this.slotConfig.deviceInfo.getScreenDensity()) : width;
        // Integer division rounds down, so width 601 also gives height 500.
        this.height = this.width * 250 / 300;
        // The controller gets this view plus the shared store, URL builder, request sender and
        // network state from slotConfig.
        this.controller = new AdController(context, slotId, this,
                this.slotConfig.adStore, this.slotConfig.urlBuilder, this.slotConfig.requestSender, this.slotConfig.networkError, this.slotConfig.networkChecked);
        this.setLayoutParams(new LayoutParams(this.width, this.height));
    }

    @Override
    public void loadAd() {
        // Nothing happens when the controller's start returns false.
        if (controller.start()) {
            Either maybeSelectedAd = this.slotConfig.adStore.get(format, getSlotId());
            // Left holds the store's error code, which is passed on unchanged with no message.
            if (maybeSelectedAd.isLeft()) {
                controller.onError((FiveAdListener.ErrorCode) maybeSelectedAd.left, null);
                return;
            }
            Ad ad = (Ad) maybeSelectedAd.right;
            // A right side without an ad is reported as a corrupt config.
            if (ad == null) {
                controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, tag + ": selectToShow(" + format + ", " + getSlotId() + ") chose ad" + ad + ", but config is corrupted.");
                return;
            }
            Ad.AdCreative ccAd = AdLookup.findByCcId(ad, this.getSlotId());
            if (ccAd == null || ccAd.w300H250Config == null) {
                controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, tag + ": selectToShow(" + format + ", " + getSlotId() + ") chose ad" + ad + ", but config is corrupted.");
                return;
            }
            // The view area is the whole view; the movie area spans the full width at the movie's
            // aspect ratio, so a 640x360 movie at width 600 gets height 337.
            SizedAd sizedAd = new SizedAd(ad, format,
                    new SizedAd.SizePx(this.width, this.height),
                    new SizedAd.AreaPx(0, 0, this.width, this.height),
                    new SizedAd.SizePx(this.width, this.width * ad.movieSize.height / ad.movieSize.width),
                    new SizedAd.AreaPx(0, 0, this.width, this.width * ad.movieSize.height / ad.movieSize.width));
            // The controller receives the sized ad before the player is created and reported
            // ready.
            this.controller.onLoad(sizedAd);
            AdPlayer videoView = new AdPlayer(this.context, sizedAd, null, this, this.controller);
            controller.onPlayerReady(videoView);
        }
    }

    @Override
    public FiveAdListener getListener() {
        return this.listener;
    }

    @Override
    public void setListener(@Nullable FiveAdListener listener) {
        this.listener = listener;
        // A new dispatcher is built on each call, so even a null listener is wrapped.
        this.controller.setListener(new AdEventDispatcher(this, this.listener));
    }

    @Override
    public String getSlotId() {
        return this.controller.slotId;
    }

    @Override
    public FiveAdState getState() {
        return this.controller.getState();
    }

    @Override
    public void enableSound(boolean enabled) {
        this.controller.enableSound(enabled);
    }

    @Override
    public boolean isSoundEnabled() {
        return this.controller.soundOn.get();
    }

    @Override
    public String getAdParameter() {
        return this.controller.getAdParameter();
    }
}
