package jp.obvanex.sdk.android;

/**
 * The outcome of the ad selected for a zone.
 */
final class SelectResult {

    private SelectResult() {
    }

    /** The creative can't be shown: its zone can no longer show, and the listener hears why. */
    static void notifyFailure(FailNotificationReason reason, String creativeId) {
        for (AdZone zone : MaioAds.zones.values()) {
            if (zone.creative != null && zone.creative.creativeId.equals(creativeId)) {
                if (zone.ready) {
                    zone.ready = false;
                    MaioAds.notifyChangedCanShow(zone.zoneEid, false);
                }
                MaioAds.notifyFailed(reason, zone.zoneEid);
            }
        }
    }
}
