/* Stand-in for the Google Mobile Ads SDK (not to be had here), the host that loads com.jalreza as a custom event: only what com.jalreza calls. */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class NativeAd {

    /** An image asset of a native ad. */
    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();

        public abstract double getScale();
    }
}
