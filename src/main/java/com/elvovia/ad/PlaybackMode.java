/*
 * Playback modes whose int code is sent as the sm request parameter.
 */
package com.elvovia.ad;

enum PlaybackMode {
    NORMAL(0),
    FULL_SCREEN(1),
    ;

    final int code;

    PlaybackMode(int code) {
        this.code = code;
    }

}
