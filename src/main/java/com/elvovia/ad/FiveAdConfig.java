/*
 * Holds the SDK setup values: the app id, the set of enabled ad formats, a test flag and an
 * optional server URL. deepCopy gives a copy whose format set can change without touching the
 * source. equals and hashCode both use all four fields, so two configs with the same values
 * compare equal and hash alike.
 */
package com.elvovia.ad;

import java.util.EnumSet;

public class FiveAdConfig {
    public EnumSet<FiveAdFormat> formats;
    public final String appId;
    public boolean isTest;
    /**
     * The ad server's base URL for the ad request, the event and error reports and the ad pages'
     * script, or null for the default servers.
     */
    public String serverUrl;
    public FiveAdConfig(String appId) {
        // The format set starts empty, so no format is enabled until a caller adds one.
        this.formats = EnumSet.noneOf(FiveAdFormat.class);
        this.appId = appId;
        this.isTest = false;
    }

    public FiveAdConfig deepCopy() {
        // A fresh EnumSet is built for the copy, so adding or removing formats on the copy leaves
        // this config's set unchanged; the Strings are shared because they are immutable.
        FiveAdConfig result = new FiveAdConfig(this.appId);
        result.formats = EnumSet.noneOf(FiveAdFormat.class);
        result.formats.addAll(this.formats);
        result.isTest = this.isTest;
        result.serverUrl = this.serverUrl;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FiveAdConfig that = (FiveAdConfig) o;

        if (isTest != that.isTest) return false;
        if (serverUrl != null ? !serverUrl.equals(that.serverUrl) : that.serverUrl != null) return false;
        if (appId != null ? !appId.equals(that.appId) : that.appId != null) return false;
        return formats != null ? formats.equals(that.formats) : that.formats == null;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal configs always produce equal hash codes.
        int result = appId != null ? appId.hashCode() : 0;
        result = 31 * result + (formats != null ? formats.hashCode() : 0);
        result = 31 * result + (isTest ? 1 : 0);
        result = 31 * result + (serverUrl != null ? serverUrl.hashCode() : 0);
        return result;
    }
}
