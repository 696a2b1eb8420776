/*
 * Describes one ad placed in a given format with its pixel geometry: ad unit size, the movie's
 * area inside the unit, movie size and crop area of the movie. Geometry and the impression time
 * can change after construction, while ad, format and the content-delivery flag are fixed.
 * findSizeFor picks the control button settings for the ad's format out of a creative.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

class SizedAd {

    private static String TAG = SizedAd.class.getName();
    final Ad ad;
    final FiveAdFormat adFormat;
    /**
     * Not final, so these four geometry values can be replaced after construction.
     */
    SizePx adUnitSize;
    AreaPx movieUnitArea;
    SizePx movieSize;
    AreaPx cropArea;
    final boolean isContentDelivery;
    /**
     * Starts at zero; neither constructor sets it.
     */
    long impressionTimestampMs = 0L;

    SizedAd(Ad ad,
                   FiveAdFormat adFormat,
                   SizePx adUnitSize,
                   AreaPx movieUnitArea,
                   SizePx movieSize,
                   AreaPx cropArea) {
        // Delegates with a zero byte; the byte parameter is never read.
        this(ad, adFormat, adUnitSize, movieUnitArea, movieSize, cropArea, (byte) 0);
    }

    SizedAd(Ad ad,
                   FiveAdFormat adFormat,
                   SizePx adUnitSize,
                   AreaPx movieUnitArea,
                   SizePx movieSize,
                   AreaPx cropArea,
                   byte __) {
        this.ad = ad;
        this.adFormat = adFormat;
        this.adUnitSize = adUnitSize;
        this.movieUnitArea = movieUnitArea;
        this.movieSize = movieSize;
        this.cropArea = cropArea;
        // Both constructors end here, so isContentDelivery is always false.
        this.isContentDelivery = false;
    }

    /**
     * Returns the controlButtonConfig of the creative's config for this ad's format, or null when
     * the creative or that config is missing, e.g. W300_H250 with a null w300H250Config gives
     * null.
     */
    @Nullable
    public final Ad.AdCreative.AdSettings findSizeFor(@Nullable Ad.AdCreative adCreative) {
        if (adCreative == null) {
            return null;
        }

        switch (adFormat) {
            case INTERSTITIAL_LANDSCAPE:
                return adCreative.interstitialLandscapeConfig != null ?
                    adCreative.interstitialLandscapeConfig.controlButtonConfig : null;
            case INTERSTITIAL_PORTRAIT:
                return adCreative.interstitialPortraitConfig != null ?
                    adCreative.interstitialPortraitConfig.controlButtonConfig : null;
            case IN_FEED:
                return adCreative.inFeedConfig != null ?
                    adCreative.inFeedConfig.controlButtonConfig : null;
            case BOUNCE:
                return adCreative.bounceConfig != null ?
                    adCreative.bounceConfig.controlButtonConfig : null;
            case W320_H180:
                return adCreative.w320H180Config != null ?
                    adCreative.w320H180Config.controlButtonConfig : null;
            case W300_H250:
                return adCreative.w300H250Config != null ?
                    adCreative.w300H250Config.controlButtonConfig : null;
            // Any format not listed above also yields null.
            default:
                return null;
        }

    }

    @Override
    public String toString() {
        return "SizedAd{" +
                "ad=" + this.ad +
                ", adFormat=" + this.adFormat +
                ", adUnitSizePx=" + this.adUnitSize +
                ", movieUnitAreaPx=" + this.movieUnitArea +
                ", movieSizePx=" + this.movieSize +
                ", cropAreaOfMoviePx=" + this.cropArea +
                ", isContentDelivery=" + this.isContentDelivery +
                ", impressionTimestampMs=" + this.impressionTimestampMs +
                "}";
    }

    /**
     * Immutable width and height in pixels.
     */
    static final class SizePx {
        final int width;
        final int height;

        SizePx(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public final String toString() {
            return "SizePx{" +
                    "width=" + this.width +
                    ", height=" + this.height +
                    '}';
        }
    }

    /**
     * Immutable pixel rectangle; toString prints left and top as x and y.
     */
    static final class AreaPx {
        final int left;
        final int top;
        final int width;
        final int height;

        AreaPx(int left, int top, int width, int height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        @Override
        public final String toString() {
            return "AreaPx{" +
                    "x=" + this.left +
                    ", y=" + this.top +
                    ", width=" + this.width +
                    ", height=" + this.height +
                    '}';
        }

    }

}
