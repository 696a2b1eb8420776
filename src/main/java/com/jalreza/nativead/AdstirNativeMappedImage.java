package com.jalreza.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.formats.NativeAd;

/**
 * A downloaded icon or main image of a native ad, in the form the host ad SDK's mapper takes.
 */
public class AdstirNativeMappedImage extends NativeAd.Image {
    private final Drawable drawable;
    private final Uri uri;
    private final double scale;

    public AdstirNativeMappedImage(Drawable drawable, Uri uri, double scale) {
        this.drawable = drawable;
        this.uri = uri;
        this.scale = scale;
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public double getScale() {
        return scale;
    }
}
