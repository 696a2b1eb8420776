/*
 * Value type for one ad's identity; equality, hashing and the text form all use the same three
 * ints, so two ids match only when all three match.
 */
package com.elvovia.ad;

/**
 * Identifies an ad: campaign id, campaign version and creative id ("cm", "cmv", "cr", or "a",
 * "av", "c").
 */
final class CcId {
    final int campaignId;
    final int campaignVersion;
    final int creativeId;

    CcId(int campaignId, int campaignVersion, int creativeId) {
        this.campaignId = campaignId;
        this.campaignVersion = campaignVersion;
        this.creativeId = creativeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CcId that = (CcId) o;
        return campaignId == that.campaignId && campaignVersion == that.campaignVersion
                && creativeId == that.creativeId;
    }

    @Override
    public int hashCode() {
        // Mixes the fields in order with factor 31, so (1, 2, 3) gives (31 + 2) * 31 + 3 = 1026;
        // overflow just wraps.
        return (campaignId * 31 + campaignVersion) * 31 + creativeId;
    }

    @Override
    public String toString() {
        // For example, "1-2-3".
        return campaignId + "-" + campaignVersion + "-" + creativeId;
    }
}
