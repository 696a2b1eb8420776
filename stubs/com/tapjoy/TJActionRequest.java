/* Stand-in for the Tapjoy SDK (not to be had here): only what com.jalreza's TapJoy adapter calls. */
package com.tapjoy;

public class TJActionRequest {
}
