package com.elvovia.ad;

import android.content.res.Configuration;

/**
 * Screen orientations as DeviceInfo.getOrientation returns them; 0 means unknown.
 */
final class Orientation {
    static final int PORTRAIT = Configuration.ORIENTATION_PORTRAIT;
    static final int LANDSCAPE = Configuration.ORIENTATION_LANDSCAPE;

    private Orientation() {
    }
}
