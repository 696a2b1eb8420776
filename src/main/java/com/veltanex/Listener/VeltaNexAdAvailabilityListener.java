package com.veltanex.Listener;

/**
 * Callback for changes in whether a zone has an ad available, keyed by zone id.
 */
public interface VeltaNexAdAvailabilityListener {

    /**
     * Called when the availability of the zone changes.
     */
    public void onVeltaNexAdAvailabilityChange(String zoneId, boolean available);

}
