package com.veltanex;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Screen facts for sizing the ad thumbnails.
 */
public class DisplayHelper {

    /**
     * The screen's width and height in pixels, in its current orientation.
     */
    public static Point getScreenSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
