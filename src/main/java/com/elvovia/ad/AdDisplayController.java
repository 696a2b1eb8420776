/*
 * Shows one interstitial ad, in a portrait or landscape format, as a full-screen Dialog over the
 * host Activity. loadAd takes an ad for this format and slot from the ad store, checks its
 * creative config, works out pixel sizes for the ad unit and movie, and hands the resulting
 * SizedAd to the controller. show returns false unless getState() reports LOADED; it then locks
 * the screen orientation, builds the background, popup, touch blocker, dialog and AdPlayer, and
 * starts an optional pre-movie animation before telling the controller the player is ready. The
 * anonymous AdController subclass reads and clears the same view fields, so its onClose tears down
 * whatever show built and restores the saved orientation. SizeMath supplies layout units for
 * landscape movies framed inside a portrait interstitial.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Implements FiveAdInterface by delegating state, sound, slot id and ad parameter to an
 * AdController subclass, while owning the Android views that display the ad.
 */
class AdDisplayController implements FiveAdInterface {
    private static final String TAG = AdDisplayController.class.toString();
    /**
     * Shared services used here: the ad store, request helpers, device info and app config.
     */
    private final AdComponents components;
    private final FiveAdFormat format;
    /**
     * Anonymous AdController subclass whose lifecycle callbacks close the dialog and add or remove
     * the popup frame on this object's view fields.
     */
    private final AdController controller;

    /**
     * Set by show and released and cleared by onClose, so it is non-null only while the ad is on
     * screen.
     */
    @Nullable
    private AdPlayer adView;

    /**
     * Tracks only the popup added by onUpdate or showPopup. show builds its first popup in a local
     * variable, so this field is not set by show.
     */
    @Nullable
    private FrameLayout popupLayout;

    @Nullable
    private FrameLayout dialogLayout;

    @Nullable
    private RelativeLayout touchBlocker;

    @Nullable
    private Dialog dialog;

    /**
     * Created once in the constructor and reused for every show: it holds the background, popup
     * and player, and is emptied on close.
     */
    private final FrameLayout contentLayout;

    private final Activity activity;

    @Nullable
    private FiveAdListener listener = null;

    /**
     * Requested orientation from before show locked the screen; onClose puts it back.
     */
    private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    AdDisplayController(
            @NonNull FiveAdFormat format, @NonNull Activity activity, @NonNull String slotId,
            @NonNull AdComponents components) {
        this.format = format;
        this.components = components;

        this.activity = activity;
        // Must exist before the controller is built, because the controller takes it as a
        // constructor argument.
        this.contentLayout = new FrameLayout(this.activity);

        this.controller = new AdController(
                this.activity, slotId, this.contentLayout,
                this.components.adStore, this.components.urlBuilder,
                this.components.requestSender, this.components.networkError,
                this.components.networkChecked) {
            @Override
            public final void onClick(int viewabilityPercentage) {
                super.onClick(viewabilityPercentage);

                // exceptionally prevent auto-close only for certain apps
                if (!components.config.appId.equals("5259") && !components.config.appId.equals("6353")) {
                    // Passing the same value on means a click both records the click in the parent
                    // and then closes the ad.
                    onClose(viewabilityPercentage);
                }
            }

            @Override
            public final void onError(@NonNull FiveAdListener.ErrorCode errorCode,
                             @Nullable String internalErrorDescription) {
                super.onError(errorCode, internalErrorDescription);
                // While loading, or before show has built anything, all four fields are null, so
                // an error there reports the failure without touching the UI.
                if (touchBlocker != null || adView != null ||
                        dialogLayout != null || dialog != null) {
                    // close the ad if it is being shown
                    onClose(0);
                }
            }

            // Teardown order: touch blocker, player, content, dialog layout, dialog, then
            // orientation. super.onClose runs last, so listeners are notified only after the
            // screen is restored.
            @Override
            public final void onClose(int viewabilityPercentage) {

                // tear down the views and restore the screen orientation
                AdViewFactory.removeFromParent(touchBlocker);
                touchBlocker = null;
                if (adView != null) {
                    adView.release();
                    adView = null;
                }
                // Clears the background, popup and player views so the next show starts from an
                // empty content layout.
                contentLayout.removeAllViews();

                if (dialogLayout != null) {
                    // This also detaches contentLayout from dialogLayout. Without it, the next
                    // show's addView of contentLayout would fail, because a View may have only one
                    // parent.
                    dialogLayout.removeAllViews();
                    AdViewFactory.removeFromParent(dialogLayout);
                    dialogLayout = null;
                }

                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                // Undoes the orientation lock applied in show.
                activity.setRequestedOrientation(savedOrientation);
                
                super.onClose(viewabilityPercentage);
            }

            // Adds a clickable popup once the update value passes redirect.enablePlaytimeMs for a
            // REDIRECT click config. For example, with 3000 the popup appears on the first update
            // above 3000 and not before.
            @Override
            public final void onUpdate(int viewabilityPercentage) {
                super.onUpdate(viewabilityPercentage);

                // Ad isn't wrapped in popup frame. Once the redirect delay has passed,
                // dynamically wrap the ad in popup frame.
                // (This applies to landscape ad shown inside portrait interstitial)
                Ad.AdCreative config = AdDisplayController.this.controller.getAdCreative();
                if (config != null && config.interstitialPortraitConfig != null
                        && config.interstitialPortraitConfig.clickConfig != null) {
                    Ad.AdCreative.Redirect redirect = config.interstitialPortraitConfig.clickConfig;
                    if (redirect.clickType == Ad.AdCreative.AdType.REDIRECT &&
                            viewabilityPercentage > redirect.enablePlaytimeMs) {
                        // The null check keeps repeated updates from adding a second popup while
                        // one is attached.
                        if (popupLayout == null) {

                            SizedAd sized = AdDisplayController.this.controller.getSizedAd();

                            // createPopupLayout returns null for a landscape format or a portrait
                            // movie, so this adds nothing in those cases.
                            popupLayout = createPopupLayout(true, sized);
                            if (popupLayout != null) {
                                contentLayout.addView(popupLayout);
                            }
                        }
                    }
                }
            }

            // The popup is attached before super.showPopup runs, so it is already in the layout
            // when the parent handles the call.
            @Override
            public final void showPopup(int viewabilityPercentage) {

                // Ad isn't wrapped in popup frame. Dynamically wrap the ad in popup frame.
                // (This applies to landscape ad shown inside portrait interstitial)
                if (popupLayout == null) {

                    SizedAd sized = AdDisplayController.this.controller.getSizedAd();

                    popupLayout = createPopupLayout(true, sized);
                    if (popupLayout != null) {
                        contentLayout.addView(popupLayout);
                    }
                }

                super.showPopup(viewabilityPercentage);
            }

            // Clearing the field after removal lets a later onUpdate or showPopup build a fresh
            // popup.
            @Override
            public final void hidePopup(int viewabilityPercentage) {

                // Dynamically unwrap the ad that was wrapped in popup frame
                AdViewFactory.removeFromParent(popupLayout);
                popupLayout = null;

                super.hidePopup(viewabilityPercentage);
            }
        };

    }

    /**
     * Returns null unless the format is INTERSTITIAL_PORTRAIT, sized is present, the slot's
     * creative has a portrait popup config, the movie is landscape, and the button image has a
     * local file. showRedirectButton selects the clickable or non-clickable image and text colour,
     * and decides whether a tap on the image counts as a click.
     */
    @Nullable
    private FrameLayout createPopupLayout(boolean showRedirectButton,
                                          @Nullable SizedAd sized) {
        if (this.format != FiveAdFormat.INTERSTITIAL_PORTRAIT) {
            return null;
        }

        if (sized == null) {
            return null;
        }

        // Looks up the creative from the ad and slot id rather than from the controller, so it
        // also works before show has run.
        Ad.AdCreative adCreative = AdLookup.findByCcId(sized.ad, getSlotId());
        if (adCreative == null) {
            return null;
        }

        if (adCreative.interstitialPortraitConfig == null) {
            return null;
        }

        if (adCreative.interstitialPortraitConfig.popupInterstitialConfig == null) {
            return null;
        }

        // Each size switch below throws IllegalArgumentException for any size type other than the
        // four it lists, so non-landscape movies are turned away here first.
        if (!sized.ad.movieSize.isLandscape()) {
            return null;
        }

        Ad.AdCreative.PopupConfig popupConfig = adCreative.interstitialPortraitConfig.popupInterstitialConfig;

        // Create UI views
        FrameLayout layout = new FrameLayout(this.activity);
        ImageView bg = new ImageView(this.activity);

        // Add background image to popupLayout
        String cid =
                (showRedirectButton ? popupConfig.clickableButtonImageUrl : popupConfig.notClickableButtonImageUrl);

        // The image URL is matched to downloaded metadata. If it is not cached, no popup is built
        // and the caller falls back.
        Ad.AdMeta meta = sized.ad.findMetaByUrl(cid);
        if (meta == null) {
            return null;
        }

        // decodeFile returns null when the file cannot be decoded, which leaves the ImageView
        // blank rather than failing.
        bg.setImageBitmap(BitmapFactory.decodeFile(meta.localPath));
        layout.addView(bg);

        // Add button text
        TextView label = new TextView(this.activity);
        label.setText(popupConfig.buttonText);
        if (showRedirectButton) {
            label.setTextColor(AdViewFactory.parseColor(popupConfig.clickableButtonTextColor));
        } else {
            label.setTextColor(AdViewFactory.parseColor(popupConfig.notClickableButtonTextColor));
        }
        // The text is 40% of the scaled unit height. For W640_H360 with an ad unit 1320 px wide,
        // the scale is 2.0, so the popup is 200 px tall and the text is 80 px.
        label.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                (int) (SizeMath.unitHeight(sized.ad.movieSize) * SizeMath.scaleFor(sized) * 0.4));
        label.setIncludeFontPadding(false);
        label.setGravity(Gravity.CENTER);

        layout.addView(label);

        // if we show redirect button, tap on the bg is handled as a click
        if (showRedirectButton) {
            // A tap goes through the overridden controller.onClick with the current playback
            // position, so it can also close the ad.
            bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {

                    int currentTime = 0;
                    if (adView != null) {
                        currentTime = adView.getCurrentPosition();
                    }

                    // Position is 0 if the player has already been released.
                    controller.onClick(currentTime);
                }
            });
        }

        // center-align the popup box
        int popupNormalWidth;
        // Unscaled popup width per size type, converted to pixels by scaleFor below.
        switch (sized.ad.movieSize.sizeType) {
            case W640_H360:
                popupNormalWidth = 600;
                break;
            case W320_H180:
                popupNormalWidth = 300;
                break;
            case W600_H500:
                popupNormalWidth = 600;
                break;
            case W300_H250:
                popupNormalWidth = 300;
                break;
            default:
                throw new IllegalArgumentException("MovieSize must be landscape");
        }
        // With scale 2.0 on W640_H360: width 600 × 2.0 = 1200 px, height 100 × 2.0 = 200 px.
        int popupWidth = (int) (popupNormalWidth * SizeMath.scaleFor(sized));
        int popupHeight = (int) (SizeMath.unitHeight(sized.ad.movieSize) * SizeMath.scaleFor(sized));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(popupWidth, popupHeight);
        // Left and right margins use the same leftOffset, so with horizontal centering the popup
        // sits in the middle.
        int popupLeftMargin = (int) (SizeMath.leftOffset(sized.ad.movieSize) * SizeMath.scaleFor(sized));
        // Unscaled distance from the top of the frame to the bottom of the movie. For W640_H360
        // with a movie height of 360, this is 120 + 360 = 480.
        int popupTopOffset = SizeMath.topOffset(sized.ad.movieSize) + sized.ad.movieSize.height;
        int popupTopMargin;
        switch (sized.ad.movieSize.sizeType) {
            case W640_H360:
                popupTopMargin = 40;
                break;
            case W320_H180:
                popupTopMargin = 20;
                break;
            case W600_H500:
                popupTopMargin = 20;
                break;
            case W300_H250:
                popupTopMargin = 10;
                break;
            default:
                throw new IllegalArgumentException("MovieSize must be landscape");
        }
        // the popup sits below the top offset and the movie, plus a margin
        int scaledPopupTopMargin = (int) ((popupTopMargin + popupTopOffset) * SizeMath.scaleFor(sized));
        int popupRightMargin = (int) (SizeMath.leftOffset(sized.ad.movieSize) * SizeMath.scaleFor(sized));
        int popupBottomMargin;
        switch (sized.ad.movieSize.sizeType) {
            case W640_H360:
                popupBottomMargin = 60;  // 60 margin
                break;
            case W320_H180:
                popupBottomMargin = 30; // 30 margin
                break;
            case W600_H500:
                popupBottomMargin = 20;  // 20 margin
                break;
            case W300_H250:
                popupBottomMargin = 10; // 10 margin
                break;
            default:
                throw new IllegalArgumentException("MovieSize must be landscape");
        }
        // The compound assignment multiplies by a double and truncates back to int. For example,
        // 30 × 1.5 gives 45, and 10 × 1.25 gives 12.
        popupBottomMargin *= SizeMath.scaleFor(sized);
        params.setMargins(popupLeftMargin, scaledPopupTopMargin, popupRightMargin,
                popupBottomMargin);
        // Horizontal centering combined with the margins above places the popup under the movie.
        params.gravity = Gravity.CENTER_HORIZONTAL;

        layout.setLayoutParams(params);

        return layout;
    }

    /**
     * Returns false with no side effects when the ad is not LOADED, has no SizedAd, or the device
     * orientation does not match the format. Missing configs are reported as INTERNAL_ERROR. Once
     * the orientation is locked, each failure path restores it. Returns true after the dialog is
     * shown.
     */
    public final boolean show() {
        if (getState() != FiveAdState.LOADED) {
            return false;
        }
        SizedAd sized = this.controller.getSizedAd();

        if (sized == null) {
            return false;
        }
        int targetOrientation = this.components.deviceInfo.getOrientation();

        Ad.AdCreative config = this.controller.getAdCreative();
        // config must be NON-NULL
        if (config != null) {

            // error checks
            if (this.format == FiveAdFormat.INTERSTITIAL_PORTRAIT) {
                // A mismatched device orientation just refuses to show; no error callback is
                // raised.
                if (targetOrientation != Orientation.PORTRAIT) {
                    return false;
                }

                if (config.interstitialPortraitConfig == null) {
                    this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                            TAG + " " + this.format +
                                    ": config.interstitialPortraitConfig == null in show()");
                    return false;
                }

                // A landscape movie in a portrait interstitial needs the popup config, because the
                // layout below depends on it.
                if (sized.ad.movieSize.isLandscape()) {
                    if (config.interstitialPortraitConfig.popupInterstitialConfig == null) {
                        this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                                TAG + " " + this.format +
                                        ": sized.ad.movieSize.isLandscape() && " +
                                        "config.interstitialPortraitConfig.popupInterstitialConfig == null in show()");

                        return false;
                    }
                }
            }

            if (this.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE) {
                if (targetOrientation != Orientation.LANDSCAPE) {
                    return false;
                }

                if (config.interstitialLandscapeConfig == null) {
                    this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                            TAG + " " + this.format +
                                    ": config.interstitialLandscapeConfig == null in show()");
                    return false;
                }
            }


            // lock screen orientation
            int currentOrientation = this.activity.getRequestedOrientation();
            // Maps the current rotation to a fixed orientation so the screen cannot rotate while
            // the ad is up. ROTATION_90 gives LANDSCAPE, 270 gives REVERSE_LANDSCAPE, 180 gives
            // REVERSE_PORTRAIT, and 0 or any other value gives PORTRAIT.
            int currentRotation = ((WindowManager) this.activity
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay()
                    .getRotation();
            int rotation;
            switch (currentRotation) {
                case Surface.ROTATION_90:
                    rotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    rotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    rotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }

            this.activity.setRequestedOrientation(rotation);

            // save screen orientation
            this.savedOrientation = currentOrientation;


            // A landscape movie in a portrait frame gets a full-size background image with the
            // popup box under the movie.
            if (this.format == FiveAdFormat.INTERSTITIAL_PORTRAIT) {
                if (sized.ad.movieSize.isLandscape()) {
                    Ad.AdCreative.Redirect redirect = config.interstitialPortraitConfig.clickConfig;
                    Ad.AdCreative.PopupConfig popupConfig = config.interstitialPortraitConfig.popupInterstitialConfig;

                    // create bg
                    ImageView bg = new ImageView(this.activity);

                    Ad.AdMeta backgroundMeta = sized.ad.findMetaByUrl(popupConfig.backgroundImageUrl);
                    if (backgroundMeta == null) {
                        // The orientation lock is undone on this early exit; the content layout
                        // has not been touched yet.
                        this.activity.setRequestedOrientation(currentOrientation);
                        return false;
                    }

                    bg.setImageBitmap(BitmapFactory.decodeFile(backgroundMeta.localPath));

                    // Add background image to contentLayout
                    int bgWidth = sized.adUnitSize.width;
                    int bgHeight = sized.adUnitSize.height;
                    // The background is sized to the whole ad unit computed in loadAd.
                    this.contentLayout.addView(bg, new FrameLayout.LayoutParams(bgWidth, bgHeight));

                    boolean defaultPopupStatus;
                    // The popup starts clickable only for a REDIRECT click with enablePlaytimeMs
                    // 0. Otherwise it starts non-clickable, and onUpdate or showPopup can add a
                    // clickable one later.
                    if (redirect != null &&
                            redirect.clickType == Ad.AdCreative.AdType.REDIRECT &&
                            redirect.enablePlaytimeMs == 0) {
                        defaultPopupStatus = true;
                    } else {
                        defaultPopupStatus = false;
                    }

                    FrameLayout popupLayout = createPopupLayout(defaultPopupStatus, sized);
                    if (popupLayout == null) {
                        // Removes the background just added, so a later show starts with an empty
                        // content layout.
                        this.contentLayout.removeAllViews();
                        this.activity.setRequestedOrientation(currentOrientation);
                        return false;
                    }

                    this.contentLayout.addView(popupLayout);
                }
            }

            // save activity window flags
            int windowFlags = this.activity.getWindow().getAttributes().flags;

            // prepare dialog
            this.touchBlocker = new RelativeLayout(this.activity) {
                // Consumes every touch that reaches it, so taps outside the ad content never reach
                // the Activity behind the dialog.
                @Override
                public final boolean onTouchEvent(MotionEvent ev) {
                    return true;
                }
            };

            // Back press closes the ad through the controller with the playback position, rather
            // than only dismissing the dialog, so the teardown in onClose runs.
            this.dialog = new Dialog(this.activity) {
                @Override
                public final void onBackPressed() {
                    int currentTime = 0;
                    if (adView != null) {
                        currentTime = adView.getCurrentPosition();
                    }

                    controller.onClose(currentTime);
                }
            };

            this.dialogLayout = new FrameLayout(this.activity);

            // the HTML prompt goes into the dialog layout only for a portrait movie
            // in a portrait interstitial with HTML prompt
            FrameLayout promptInClient;
            // Only a portrait movie in a portrait interstitial with an HTML post-movie prompt gets
            // the dialog layout as its prompt container; every other case passes null.
            if (config.postMovieConfig != null &&
                    config.postMovieConfig.postMovieLayoutType == Ad.AdCreative.PromptType.HTML_PROMPT &&
                    this.format == FiveAdFormat.INTERSTITIAL_PORTRAIT &&
                    sized.ad.movieSize.isPortrait()) {
                promptInClient = this.dialogLayout;
            } else {
                promptInClient = null;
            }

            // The player gets the shared content layout and the controller, so playback events
            // come back through the overridden callbacks above.
            this.adView = new AdPlayer(this.activity, sized, promptInClient, this.contentLayout, this.controller);

            // configure backgrounds
            this.adView.setBackgroundColor(Color.BLACK);

            // The touch blocker covers the whole dialog with this colour behind the centred ad.
            this.touchBlocker.setBackgroundColor(AdViewFactory.BACKGROUND_COLOR);

            // add the touch blocker to the dialog layout
            this.dialogLayout.addView(
                    this.touchBlocker, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));

            // Android requires window features to be requested before setContentView, or it
            // throws.
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(this.dialogLayout);

            Window dialogWin = this.dialog.getWindow();
            // Copying the Activity's window flags keeps settings such as fullscreen the same while
            // the dialog is up.
            dialogWin.addFlags(windowFlags);
            dialogWin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            WindowManager.LayoutParams params = dialogWin.getAttributes();
            // The dialog fills the screen with a transparent window background and no dimming, so
            // only the touch blocker colour shows.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.dimAmount = 0f;
            dialogWin.setAttributes(params);

            // display dialog
            this.dialog.show();

            // The content is sized to the computed ad unit and centred in the full-screen dialog
            // layout.
            FrameLayout.LayoutParams contentParams =
                    new FrameLayout.LayoutParams(sized.adUnitSize.width, sized.adUnitSize.height); // width and height
            contentParams.gravity = Gravity.CENTER;

            this.dialogLayout.addView(this.contentLayout, contentParams);

            // The pre-movie animation spec comes from whichever format config applies; the checks
            // above guarantee that config is non-null.
            Ad.AdCreative.AnimationSpec animConfig = null;
            if (this.format == FiveAdFormat.INTERSTITIAL_PORTRAIT) {
                animConfig = config.interstitialPortraitConfig.preMovieConfig;
            }

            if (this.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE) {
                animConfig = config.interstitialLandscapeConfig.preMovieConfig;
            }

            if (animConfig != null) {
                Animation anim = AdViewFactory.createAnimation(animConfig);
                if (anim != null) {
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public final void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public final void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public final void onAnimationEnd(Animation arg0) {
                            // The ad may have been closed during the animation, which clears
                            // adView, so readiness is reported only if the player still exists.
                            if (adView != null) {
                                controller.onPlayerReady(adView);
                            }
                        }
                    });
                    this.contentLayout.startAnimation(anim);
                } else if (this.adView != null) {
                    this.controller.onPlayerReady(this.adView);
                }
            } else if (this.adView != null) {
                this.controller.onPlayerReady(this.adView);
            }

            return true;
        }

        // Reached only when the controller has no creative for this ad.
        this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                TAG + ": config == null in show()");
        return false;
    }

    @Override
    public void enableSound(boolean sound) {
        this.controller.setSoundOn(sound);
    }

    @Override
    @Nullable
    public String getAdParameter() {
        return this.controller.getAdParameter();
    }

    @Override
    @Nullable
    public FiveAdListener getListener() {
        return this.listener;
    }

    @Override
    @NonNull
    public String getSlotId() {
        return this.controller.slotId;
    }

    @Override
    @NonNull
    public FiveAdState getState() {
        return this.controller.getState();
    }

    @Override
    public boolean isSoundEnabled() {
        return this.controller.soundOn.get();
    }

    /**
     * Nothing happens unless controller.start() returns true. Each failure ends in onError without
     * a SizedAd; only a fully checked ad that fits on screen reaches onLoad.
     */
    @Override
    public void loadAd() {
        // Kept at 360 only for W320_H180 and W300_H250 in a portrait interstitial; every other
        // path overwrites it.
        int frameHeight = 360;
        if (this.controller.start()) {
            Either selection = this.components.adStore.get(this.format, getSlotId());
            // The store's Either carries an error code on the left or the chosen ad on the right.
            if (selection.isLeft()) {
                this.controller.onError((FiveAdListener.ErrorCode) selection.left, null);
            } else {
                Ad ad = (Ad) selection.right;
                if (ad == null) {
                    this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                            TAG + ": selectToShow(" + this.format + ", " + getSlotId()
                                    + ") chose ad, but config is corrupted." + ad);
                } else {
                    Ad.AdCreative config = AdLookup.findByCcId(ad, getSlotId());
                    if (config == null) {
                        this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                                TAG + ": selectToShow(" + this.format + ", " + getSlotId()
                                        + ") chose ad, but config is corrupted." + ad);
                    } else {
                        if (this.format == FiveAdFormat.INTERSTITIAL_PORTRAIT) {
                            if (config.interstitialPortraitConfig == null) {
                                this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                                        TAG + ": selectToShow(" + this.format + ", " + getSlotId()
                                                + ") chose ad, but config.interstitialPortraitConfig is empty." + ad);
                                // Returning here, instead of only raising the error, keeps the
                                // landscape check below from running on a bad config.
                                return;
                            }
                            if (ad.movieSize.isLandscape()
                                    && config.interstitialPortraitConfig.popupInterstitialConfig == null) {
                                this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                                        TAG + ": selectToShow(" + this.format + ", " + getSlotId()
                                                + ") chose ad, but config.interstitialPortraitConfig.popupInterstitialConfig is empty."
                                                + ad);
                                return;
                            }
                        }
                        if (this.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE
                                && config.interstitialLandscapeConfig == null) {
                            this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                                    TAG + ": selectToShow(" + this.format + ", " + getSlotId()
                                            + ") chose ad, but config.interstitialLandscapeConfig is empty." + ad);
                        } else {
                            DeviceInfo displayInfo = this.components.deviceInfo;
                            int orientation = displayInfo.getOrientation();
                            SizedAd sized;
                            // An orientation of 0 cannot be matched to a format, so loading fails
                            // with an error.
                            if (orientation == 0) {
                                this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                                        TAG + ": cannot determine current screen orientation.");
                                sized = null;
                            } else {
                                // screen size as seen in the orientation of the ad format
                                int screenWidth;
                                int screenHeight;
                                // Swaps width and height when the device and format orientations
                                // differ. A landscape format on a 1080×1920 portrait screen uses
                                // width 1920 and height 1080.
                                if (orientation == Orientation.PORTRAIT && this.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE
                                        || orientation == Orientation.LANDSCAPE && this.format == FiveAdFormat.INTERSTITIAL_PORTRAIT) {
                                    screenWidth = displayInfo.getScreenHeight();
                                    screenHeight = displayInfo.getScreenWidth();
                                } else {
                                    screenWidth = displayInfo.getScreenWidth();
                                    screenHeight = displayInfo.getScreenHeight();
                                }
                                int frameWidth;
                                // A landscape movie in a portrait interstitial is sized by its
                                // whole frame: the unit width plus a frame height of 720 for the
                                // large sizes, or 360 for the small ones.
                                if (this.format == FiveAdFormat.INTERSTITIAL_PORTRAIT && ad.movieSize.isLandscape()) {
                                    frameWidth = SizeMath.unitWidth(ad.movieSize);
                                    switch (ad.movieSize.sizeType) {
                                        case W320_H180:
                                        case W300_H250:
                                            break;
                                        case W640_H360:
                                            frameHeight = 720;
                                            break;
                                        case W600_H500:
                                            frameHeight = 720;
                                            break;
                                        default:
                                            throw new IllegalArgumentException("MovieSize must be landscape");
                                    }
                                } else {
                                    frameWidth = ad.movieSize.width;
                                    frameHeight = ad.movieSize.height;
                                }
                                int adWidth;
                                int adHeight;
                                // Compares aspect ratios by cross-multiplying instead of dividing.
                                // With a 660×720 frame on a 1080×1920 screen, 1,267,200 > 777,600,
                                // so width limits. With screenRatio 1.0, adWidth is 1080 and
                                // adHeight is 720 × 1080 / 660 = 1178 after integer division.
                                if (frameWidth * screenHeight > frameHeight * screenWidth) {
                                    adWidth = (int) (screenWidth * ad.screenRatio);
                                    adHeight = frameHeight * adWidth / frameWidth;
                                } else {
                                    adHeight = (int) (screenHeight * ad.screenRatio);
                                    adWidth = frameWidth * adHeight / frameHeight;
                                }
                                // A screenRatio above 1 can make the ad larger than the screen,
                                // which fails loading.
                                if (adHeight <= screenHeight && adWidth <= screenWidth) {
                                    int movieAreaWidth;
                                    int movieAreaTop;
                                    int movieAreaLeft;
                                    int movieAreaHeight;
                                    if (this.format == FiveAdFormat.INTERSTITIAL_PORTRAIT && ad.movieSize.isLandscape()) {
                                        // Scale from frame units to pixels. For 1080 px across 660
                                        // units this is about 1.636, so a margin of 10 becomes 16
                                        // px and a top offset of 120 becomes 196 px.
                                        double scale = (double) adWidth / SizeMath.unitWidth(ad.movieSize);
                                        int horizontalMargin;
                                        switch (ad.movieSize.sizeType) {
                                            case W320_H180:
                                                horizontalMargin = 5;
                                                break;
                                            case W640_H360:
                                                horizontalMargin = 10;
                                                break;
                                            case W300_H250:
                                                horizontalMargin = 15;
                                                break;
                                            case W600_H500:
                                                horizontalMargin = 30;
                                                break;
                                            default:
                                                throw new IllegalArgumentException("MovieSize must be landscape");
                                        }
                                        movieAreaLeft = (int) (horizontalMargin * scale);
                                        movieAreaTop = (int) (SizeMath.topOffset(ad.movieSize) * scale);
                                        movieAreaWidth = (int) (ad.movieSize.width * scale);
                                        movieAreaHeight = (int) (scale * ad.movieSize.height);
                                    } else {
                                        // In every other case the movie area is the whole ad unit.
                                        movieAreaHeight = adHeight;
                                        movieAreaWidth = adWidth;
                                        movieAreaTop = 0;
                                        movieAreaLeft = 0;
                                    }
                                    // fit the movie into the movie area keeping its aspect ratio
                                    int movieWidth = ad.movieSize.width;
                                    int movieHeight = ad.movieSize.height;
                                    int fittedHeight;
                                    int fittedWidth;
                                    // Fits the movie inside its area, keeping its aspect ratio. A
                                    // 640×360 movie in a 1080×1178 area is width-limited (753,920
                                    // > 388,800), so it becomes 1080 × 607.
                                    if (movieWidth * movieAreaHeight > movieHeight * movieAreaWidth) {
                                        fittedHeight = movieHeight * movieAreaWidth / movieWidth;
                                        fittedWidth = movieAreaWidth;
                                    } else {
                                        fittedWidth = movieWidth * movieAreaHeight / movieHeight;
                                        fittedHeight = movieAreaHeight;
                                    }
                                    // Holds the ad unit size, the movie area inside it, the fitted
                                    // movie size, and the movie's own area starting at the origin.
                                    sized = new SizedAd(ad, this.format, new SizedAd.SizePx(adWidth, adHeight),
                                            new SizedAd.AreaPx(movieAreaLeft, movieAreaTop, movieAreaWidth, movieAreaHeight),
                                            new SizedAd.SizePx(fittedWidth, fittedHeight),
                                            new SizedAd.AreaPx(0, 0, fittedWidth, fittedHeight));
                                } else {
                                    this.controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR,
                                            TAG + ": ad is larger than screen");
                                    sized = null;
                                }
                            }
                            if (sized != null) {
                                this.controller.onLoad(sized);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call replaces the controller's dispatcher with a new one wrapping this object and the
     * given listener; a null listener is wrapped in the same way.
     */
    @Override
    public void setListener(FiveAdListener listener) {
        this.listener = listener;
        this.controller.setListener(new AdEventDispatcher(this, this.listener));
    }

    /**
     * Unscaled layout units for the four landscape size types used in the portrait popup frame.
     * Any other size type throws IllegalArgumentException.
     */
    static final class SizeMath {
        static int unitWidth(@NonNull MovieSize size) {
            switch (size.sizeType) {
                case W640_H360:
                    return 660;
                case W320_H180:
                    return 330;
                case W600_H500:
                    return 660;
                case W300_H250:
                    return 330;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }

        static int unitHeight(@NonNull MovieSize size) {
            switch (size.sizeType) {
                case W640_H360:
                    return 100;
                case W320_H180:
                    return 50;
                case W600_H500:
                    return 100;
                case W300_H250:
                    return 50;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }

        /**
         * Pixels per unit: the ad unit width divided by the unit width. For example, 1320 / 660 =
         * 2.0. Callers must pass a landscape movie, or unitWidth throws.
         */
        static double scaleFor(@NonNull SizedAd sized) {
            return ((double) sized.adUnitSize.width) / (double) unitWidth(sized.ad.movieSize);
        }

        /**
         * Unscaled horizontal inset of the popup on each side, in the same units as unitWidth.
         */
        static int leftOffset(@NonNull MovieSize size) {
            switch (size.sizeType) {
                case W640_H360:
                    return 30;
                case W320_H180:
                    return 15;
                case W600_H500:
                    return 30;
                case W300_H250:
                    return 15;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }

        /**
         * Unscaled distance from the frame top to the movie top. Used both for the movie area in
         * loadAd and for the popup position.
         */
        static int topOffset(@NonNull MovieSize size) {
            switch (size.sizeType) {
                case W640_H360:
                    return 120;
                case W320_H180:
                    return 60;
                case W600_H500:
                    return 80;
                case W300_H250:
                    return 40;
                default:
                    throw new IllegalArgumentException("MovieSize must be landscape");
            }
        }
    }
}
