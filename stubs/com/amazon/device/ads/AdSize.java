/* Stand-in for the Amazon Mobile Ads SDK (not to be had here): only what ADG's AmazonMediation calls. */
package com.amazon.device.ads;

/** A banner size in dip. */
public class AdSize {
    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
