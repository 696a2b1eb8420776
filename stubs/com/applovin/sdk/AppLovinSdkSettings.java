/* Stand-in for the AppLovin SDK (not to be had here): only what com.jalreza's and ADG's AppLovin adapters call. */
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean verboseLogging;

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    /** The ad sizes and types to preload, comma-separated; every ad loads at once here. */
    public void setAutoPreloadSizes(String sizes) {
    }

    public void setAutoPreloadTypes(String types) {
    }
}
