/*
 * Converts pixels to density-independent pixels by dividing by the screen density and dropping the
 * fraction.
 */
package com.socdm.d.adgeneration.utils;

import android.content.res.Resources;

public class DisplayUtils {

    /** Pixels in density-independent pixels. */
    public static int getDip(Resources resources, int px) {
        return (int) (px / resources.getDisplayMetrics().density);
    }
}
