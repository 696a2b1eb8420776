/*
 * Lays out a native ad over a host player. prepare adds an optional image and a transparent click
 * area to the parent layout, scaled from the ad's own movie coordinates to the displayed movie
 * size, then adds close, replay and sound corner controls to the overlay layout as the format and
 * ad settings require. Clicks on the click area report the host's current playback position to the
 * controller. destroy detaches every view prepare may have created, and start does nothing.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 広告の情報に従ってImageViewをレイアウト（配置）する
 */
class NativeAdLayout implements AdPresenter {
    private final static String TAG = NativeAdLayout.class.getName();
    private final Context context;
    private final SizedAd adConfig;
    private final AdPlayer adHost;
    /**
     * Receives the image and the click area.
     */
    private final @NonNull FrameLayout parentLayout;
    /**
     * Receives the corner controls.
     */
    private final @NonNull FrameLayout overlayLayout;
    private final @NonNull AdController clickListener;
    /**
     * Supplies the image and click rectangles in the ad's movie coordinates.
     */
    private final Ad.AdCreative.AdData adData;

    @Nullable private ImageView imageView;
    @Nullable private View clickView;
    @Nullable private FrameLayout bottomRightView;
    @Nullable private View topLeftView;
    @Nullable private View topRightView;

    NativeAdLayout(
        Context context,
        SizedAd adConfig,
        AdPlayer adHost,
        @NonNull FrameLayout parentLayout,
        @NonNull FrameLayout overlayLayout,
        @NonNull AdController clickListener,
        Ad.AdCreative.AdData adData)
    {
        this.context = context;
        this.adConfig = adConfig;
        this.adHost = adHost;
        this.parentLayout = parentLayout;
        this.overlayLayout = overlayLayout;
        this.clickListener = clickListener;
        this.adData = adData;
    }
    @Override
    public void prepare() {
        // The image is added only when the ad has a postview image with a local file and the
        // creative defines an image area; otherwise only the click area and controls are added.
        if (adConfig.ad.postviewImage != null && adConfig.ad.postviewImage.localPath != null && adData.imageArea != null) {
            // ImageViewを作ってフレームに貼り付ける
            imageView = new ImageView(context);

            // 画像のサイズと位置を計算
            int image_w = adData.imageArea.width * adConfig.movieSize.width / adConfig.ad.movieSize.width;
            int image_h = adData.imageArea.height * adConfig.movieSize.height / adConfig.ad.movieSize.height;
            int image_x = adData.imageArea.x * adConfig.movieSize.width / adConfig.ad.movieSize.width;
            int image_y = adData.imageArea.y * adConfig.movieSize.height / adConfig.ad.movieSize.height;
            // 画像を読み込む
            Bitmap bitmap = BitmapFactory.decodeFile(adConfig.ad.postviewImage.localPath);
            // その画像をImageViewにセット
            imageView.setImageBitmap(bitmap);

            // 画像を表示
            FrameLayout.LayoutParams movieParams = new FrameLayout.LayoutParams(image_w, image_h);
            // Top and left margins place the view at the scaled offset inside the FrameLayout.
            movieParams.setMargins(image_x, image_y, 0, 0);

            // 画像を追加してクリックを登録
            parentLayout.addView(imageView, movieParams);
            // The empty listener makes the image clickable, so it takes taps on it without
            // notifying the controller.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        // 透明のViewを作ってフレームに貼り付ける
        clickView = new View(context);

        // clickViewのサイズと位置を計算
        int click_w = adData.clickArea.width * adConfig.movieSize.width / adConfig.ad.movieSize.width;
        // Coordinates scale by displayed size over the ad's movie size, multiplying before the
        // integer division; widths and x use the width ratio, heights and y the height ratio.
        // Example: x 100 in a 640-wide movie shown 320 wide gives 100 * 320 / 640 = 50. A zero ad
        // movie dimension throws ArithmeticException.
        int click_h = adData.clickArea.height * adConfig.movieSize.height / adConfig.ad.movieSize.height;
        int click_x = adData.clickArea.x * adConfig.movieSize.width / adConfig.ad.movieSize.width;
        int click_y = adData.clickArea.y * adConfig.movieSize.height / adConfig.ad.movieSize.height;

        // clickViewを表示
        FrameLayout.LayoutParams movieParams = new FrameLayout.LayoutParams(click_w, click_h);
        movieParams.setMargins(click_x, click_y, 0, 0);

        // clickViewにクリックイベントを登録
        parentLayout.addView(clickView, movieParams);
        // Added after the image, so it sits above it and receives taps where the two overlap; each
        // click passes the host's current position to the controller.
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClick(adHost.getCurrentPosition());
            }
        });

        // adSettings may be null; then only interstitial formats get the close control, and the
        // replay and sound controls are left out.
        Ad.AdCreative.AdSettings adSettings = adConfig.findSizeFor(clickListener.getAdCreative());
        // All three corner views are created even when they are not attached; getSoundButtonLayout
        // returns the bottom-right one either way.
        topRightView = AdViewFactory.createTopRightView(context, adHost, clickListener);
        topLeftView = AdViewFactory.createTopLeftView(context, adHost, clickListener);
        bottomRightView = AdViewFactory.createBottomRightView(context, clickListener);

        // Interstitial formats always get the close control; other formats get it when the
        // settings ask for it after view-through or at all times.
        boolean hasTopRightView = adConfig.adFormat == FiveAdFormat.INTERSTITIAL_LANDSCAPE || adConfig.adFormat == FiveAdFormat.INTERSTITIAL_PORTRAIT;
        if (adSettings != null) {
            hasTopRightView = hasTopRightView || adSettings.showCloseButtonType == Ad.AdCreative.AdTrackingMode.AFTER_VIEW_THROUGH || adSettings.showCloseButtonType == Ad.AdCreative.AdTrackingMode.ALL_TIME;
        }
        boolean hasTopLeftView = adSettings != null && (adSettings.showReplayButtonType == Ad.AdCreative.AdTrackingMode.AFTER_VIEW_THROUGH || adSettings.showReplayButtonType == Ad.AdCreative.AdTrackingMode.ALL_TIME);
        boolean hasBottomRightView = adSettings != null && (adSettings.showSoundButtonType == Ad.AdCreative.AdTrackingMode.AFTER_VIEW_THROUGH || adSettings.showSoundButtonType == Ad.AdCreative.AdTrackingMode.ALL_TIME);

        if(hasTopRightView) {
            // Without settings a fixed default ratio is used; the control's side is the ad unit
            // width times the ratio. Example: a unit 640 wide and a ratio of 0.1 give a side of
            // 64.
            double topRightRatio = adSettings != null ? adSettings.closeButtonRatio : 0.09375;
            int len = (int) ((double) adConfig.adUnitSize.width * topRightRatio);
            overlayLayout.addView(
                    topRightView,
                    AdViewFactory.createCornerParams(
                            Ad.AdCreative.AdCorner.TOP_RIGHT, len, 0, adConfig.adUnitSize.width, adConfig.adUnitSize.height));
        }
        if(hasTopLeftView) {
            // adSettings is non-null here because hasTopLeftView requires it.
            int len = (int)((double)adConfig.adUnitSize.width * adSettings.replayButtonRatio);
            overlayLayout.addView(
                topLeftView,
                AdViewFactory.createCornerParams(
                    Ad.AdCreative.AdCorner.TOP_LEFT, len, 0, adConfig.adUnitSize.width, adConfig.adUnitSize.height));
        }
        if (hasBottomRightView) {
            // Unlike the top corners, bottom-right is placed against the movie's right and bottom
            // edges rather than the ad unit size.
            int len = (int)((double)adConfig.adUnitSize.width * adSettings.soundButtonRatio);
            overlayLayout.addView(
                bottomRightView,
                AdViewFactory.createCornerParams(
                    Ad.AdCreative.AdCorner.BOTTOM_RIGHT,
                    len,
                    0,
                    adConfig.movieUnitArea.left + adConfig.movieSize.width,
                    adConfig.movieUnitArea.top + adConfig.movieSize.height));
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void destroy() {
        // Views that prepare did not create are still null here and are passed as they are.
        AdViewFactory.removeFromParent(imageView);
        AdViewFactory.removeFromParent(clickView);
        AdViewFactory.removeFromParent(topRightView);
        AdViewFactory.removeFromParent(topLeftView);
        AdViewFactory.removeFromParent(bottomRightView);
    }

    /**
     * Returns the bottom-right view once prepare has run, attached or not; null before that.
     */
    @Override public FrameLayout getSoundButtonLayout(){ return bottomRightView;}
}
