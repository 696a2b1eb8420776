/* Stand-in for the Tapjoy SDK (not to be had here): only what com.jalreza's TapJoy adapter calls. */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
