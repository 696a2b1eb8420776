package com.socdm.d.adgeneration.utils;

public class NumberUtils {

    /** The width of the largest w:h box that fits a slot of slotWidth x slotHeight. */
    public static int getWidth(int w, int h, int slotWidth, int slotHeight) {
        return Math.min(slotWidth, slotHeight * w / h);
    }
}
