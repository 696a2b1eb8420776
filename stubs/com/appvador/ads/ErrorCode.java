/* Stand-in for the AppVador SDK (not to be had here): only what ADG's AppVador adapters call. */
package com.appvador.ads;

public enum ErrorCode {
    INVALID_PLACEMENT_ID
}
