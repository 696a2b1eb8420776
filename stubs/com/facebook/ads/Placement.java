/* Stand-in for the Audience Network SDK (not to be had here): only what ADG's AudienceNetwork adapters call. */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/** Loads a placement's ad at once on the main thread: an empty placement id is an error. */
final class Placement {
    static final Handler handler = new Handler(Looper.getMainLooper());

    private Placement() {
    }

    /** Posts the load's result: onLoaded, or the listener's onError. */
    static void load(final Ad ad, String placementId, final AdListener listener, Runnable onLoaded) {
        final boolean valid = placementId != null && !placementId.isEmpty();
        handler.post(() -> {
            if (valid) {
                onLoaded.run();
            } else {
                listener.onError(ad, new AdError(1002, "invalid placement id"));
            }
        });
    }
}
