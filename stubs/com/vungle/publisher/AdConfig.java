/* Stand-in for the Vungle SDK (not to be had here): only what com.jalreza's Vungle adapter calls. */
package com.vungle.publisher;

public class AdConfig {
    private boolean backButtonImmediatelyEnabled;

    public void setBackButtonImmediatelyEnabled(boolean enabled) {
        backButtonImmediatelyEnabled = enabled;
    }
}
