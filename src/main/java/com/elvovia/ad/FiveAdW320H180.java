package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

/**
 * An ad view in standard (W320 H180) format. The aspect ratio of the view is fixed at 16:9.
 */
public class FiveAdW320H180 extends FrameLayout implements FiveAdInterface {
    private static final FiveAdFormat format = FiveAdFormat.W320_H180;
    private final AdController controller;
    private final int width;
    private final int height;
    private static final String TAG = FiveAdW320H180.class.getName();

    private final @NonNull Context context;
    private final @NonNull AdComponents slotConfig;
    private @Nullable FiveAdListener listener = null;
    /**
     * This stays null until a load passes every check. getAdvertiserName reads it.
     */
    private @Nullable SizedAd ad;

    /**
     * Not supported; always throws {@link IllegalArgumentException}.
     * @param context
     */
    public FiveAdW320H180(Context context) {
        super(context);
        // A constructor must call super first. Creating this view with only a context therefore
        // always throws.
        throw new IllegalArgumentException("please use other constructor.");
    }

    /**
     * A view constructor. The width is derived from the screen density of the device.
     * @param context
     * @param slotId
     */
    public FiveAdW320H180(Context context, String slotId) {
        this(context, slotId, 0);
    }

    /**
     * A view constructor with specified width on the screen.
     * @param context
     * @param slotId
     * @param width The width of the view in pixels, or 0 to derive it from the screen density.
     */
    public FiveAdW320H180(Context context, String slotId, int width) {
        this(context, slotId, width, AdSdk.getInstance().components);
    }

    private FiveAdW320H180(@NonNull Context context, String slotId, int width, AdComponents slotConfig) {
        super(context);
        this.context = context;
        this.slotConfig = slotConfig;
        // A width of 0 means 320 density-independent pixels. For example, density 3.0 gives 960
        // px.
        this.width = width == 0 ? (int)(320 * this.slotConfig.deviceInfo.getScreenDensity()) : width;
        // Integer division truncates. 960 gives a height of 540, and 321 gives 180.
        this.height = this.width * 180 / 320;
        this.controller = new AdController(context, slotId, this,
                this.slotConfig.adStore, this.slotConfig.urlBuilder, this.slotConfig.requestSender, this.slotConfig.networkError, this.slotConfig.networkChecked);
        this.setLayoutParams(new LayoutParams(this.width, this.height));
    }

    @Override
    public void loadAd() {
        if (controller.start()) {
            Either result = this.slotConfig.adStore.get(format, getSlotId());
            if (result.isLeft()) {
                controller.onError((FiveAdListener.ErrorCode) result.left, null);
                return;
            }
            Ad selected = (Ad) result.right;
            if (selected == null) {
                controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, TAG + ": selectToShow(" + format + ", " + getSlotId() + ") chose ad" + selected + ", but config is corrupted.");
                return;
            }
            Ad.AdCreative ccAd = AdLookup.findByCcId(selected, this.getSlotId());
            // The chosen creative must carry a w320h180 entry. Otherwise the failure is reported
            // as INTERNAL_ERROR.
            if (ccAd == null || ccAd.w320H180Config == null) {
                controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, TAG + ": selectToShow(" + format + ", " + getSlotId() + ") chose ad" + selected + ", but config is corrupted.");
                return;
            }
            // The content size equals the view box. Unlike the 300x250 view, the content always
            // fills the 16:9 area whatever the ad's own size.
            this.ad = new SizedAd(selected, format,
                    new SizedAd.SizePx(this.width, this.height),
                    new SizedAd.AreaPx(0, 0, this.width, this.height),
                    new SizedAd.SizePx(this.width, this.height),
                    new SizedAd.AreaPx(0, 0, this.width, this.height));
            controller.onLoad(this.ad);
            AdPlayer videoView = new AdPlayer(context, this.ad, null, this, controller);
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

    /** Returns the view width, or the computed width while the view has no width yet and the ad is loaded.
     *
     * @return View width
     */
    public int getLogicalWidth() {
        // getWidth is 0 before the first layout pass. While LOADED, the computed width is returned
        // instead. In any other state the 0 is passed through.
        int ret = getWidth();
        if (ret == 0 && getState() == FiveAdState.LOADED) {
            ret = this.width;
        }
        return ret;
    }

    /** Returns the view height, or the computed height while the view has no height yet and the ad is loaded.
     *
     * @return View height
     */
    public int getLogicalHeight() {
        // Same rule as getLogicalWidth. A height of 0 is replaced by the computed height only
        // while LOADED.
        int ret = getHeight();
        if (ret == 0 && getState() == FiveAdState.LOADED) {
            ret = this.height;
        }
        return ret;
    }

    /** Returns the name provided by the advertiser
     *
     * @return advertiser name or an empty string
     */
    @NonNull
    public String getAdvertiserName() {
        // An empty string is returned before any successful load or when no name was given,
        // because the result must not be null.
        if (this.ad == null || this.ad.ad == null || this.ad.ad.advertiserName == null) return "";
        return this.ad.ad.advertiserName;
    }
}
