package com.jalreza.common;

import android.content.Context;

/**
 * Converts between density-independent pixels and pixels of the display.
 */
public class Dip {

    public static int dipToPx(Context context, int dip) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDip(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
