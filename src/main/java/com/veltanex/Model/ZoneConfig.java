package com.veltanex.Model;

/**
 * A zone's id and its 1-based place in the app's zone list.
 */
public class ZoneConfig {

    private final String zoneId;
    private int index;

    public ZoneConfig(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
