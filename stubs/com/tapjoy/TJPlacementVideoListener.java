/* Stand-in for the Tapjoy SDK (not to be had here): only what com.jalreza's TapJoy adapter calls. */
package com.tapjoy;

public interface TJPlacementVideoListener {
    void onVideoStart(TJPlacement placement);

    void onVideoError(TJPlacement placement, String errorMessage);

    void onVideoComplete(TJPlacement placement);
}
