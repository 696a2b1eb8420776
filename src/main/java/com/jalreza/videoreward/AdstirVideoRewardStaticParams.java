/*
 * Supplies the fixed codes that mark an ad as rewarded video: type "vrm", mediation "med", VAST
 * "vr", an empty HTML code, and the mediation adapter package name.
 */
package com.jalreza.videoreward;

import com.jalreza.interstitial.AdstirStaticParams;

public class AdstirVideoRewardStaticParams implements AdstirStaticParams{

    public static final String TYPE         = "vrm";

    public static final String PACKAGE_NAME = "com.jalreza.interstitial.mediationadapter.";

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * These are instance fields, unlike TYPE, and nothing in this class reassigns them.
     */
    private String mediation    = "med",
                   vast         = "vr",
                   html         = "";

    @Override
    public String getMediation() {
        return this.mediation;
    }

    @Override
    public String getPackageName() {
        return PACKAGE_NAME;
    }

    @Override
    public String getVast() {
        return vast;
    }

    @Override
    public String getHtml() {
        return html;
    }
    
}
