package jp.obvanex.sdk.android;

import java.util.Date;

/**
 * A view log: which ad a zone played, for how long, and the query string sent for it.
 */
final class AdPlayer {
    final String zoneEid;
    final String campaignId;
    final String creativeId;
    final String playTime;
    final boolean skipped;
    final String sessionId;
    final String queryString;
    volatile boolean sent;
    final Date createdAt;

    AdPlayer(String zoneEid, String campaignId, String creativeId, String playTime, boolean skipped, String sessionId,
            String queryString, boolean sent, Date createdAt) {
        this.zoneEid = zoneEid;
        this.campaignId = campaignId;
        this.creativeId = creativeId;
        this.playTime = playTime;
        this.skipped = skipped;
        this.sessionId = sessionId;
        this.queryString = queryString;
        this.sent = sent;
        this.createdAt = createdAt;
    }
}
