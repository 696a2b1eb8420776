/* Stand-in for the Audience Network SDK (not to be had here): only what ADG's AudienceNetwork adapters call. */
package com.facebook.ads;

/** A banner size in dip; a width of -1 fills the width. */
public class AdSize {
    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
