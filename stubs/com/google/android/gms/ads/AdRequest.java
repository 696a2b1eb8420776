/* Stand-in for the Google Mobile Ads SDK (not to be had here), the host that loads com.jalreza as a custom event: only what com.jalreza calls. */
package com.google.android.gms.ads;

/** The load error codes that a custom event reports. */
public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }
}
