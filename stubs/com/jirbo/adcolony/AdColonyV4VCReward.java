/* Stand-in for the AdColony SDK (not to be had here): only what ADG's AdColonyMediation calls. */
package com.jirbo.adcolony;

/** The reward of a watched video: one of the zone's reward, named after the zone. */
public class AdColonyV4VCReward {
    private final boolean success;
    private final String zoneId;

    AdColonyV4VCReward(boolean success, String zoneId) {
        this.success = success;
        this.zoneId = zoneId;
    }

    public boolean success() {
        return success;
    }

    public int amount() {
        return success ? 1 : 0;
    }

    public String name() {
        return zoneId;
    }
}
