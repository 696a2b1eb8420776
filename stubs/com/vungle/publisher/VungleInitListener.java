/* Stand-in for the Vungle SDK (not to be had here): only what com.jalreza's Vungle adapter calls. */
package com.vungle.publisher;

public interface VungleInitListener {
    void onSuccess();

    void onFailure(Throwable error);
}
