/* Stand-in for the Google Mobile Ads SDK (not to be had here), the host that loads com.jalreza as a custom event: only what com.jalreza calls. */
package com.google.android.gms.ads;

/** A banner's size in dp. */
public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
