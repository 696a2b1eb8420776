/*
 * Supplies the interstitial values of AdstirStaticParams: the type "instl", the mediation adapter
 * package prefix, and the names "med", "vast" and "html", which AdstirVideoAds passes to the init
 * request.
 */
package com.jalreza.interstitial;

public class AdstirInterstitialStaticParams implements AdstirStaticParams {
    public static final String TYPE = "instl";
    public static final String PACKAGE_NAME = "com.jalreza.interstitial.mediationadapter.";
    private String mediation = "med";
    private String vast = "vast";
    private String html = "html";
    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getMediation() {
        return mediation;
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
