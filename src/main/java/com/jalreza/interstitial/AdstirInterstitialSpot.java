package com.jalreza.interstitial;

/**
 * One entry of a config's "spots": the spot number, its ad type ("instl" or "vrm") and the
 * network's parameters for it.
 */
public class AdstirInterstitialSpot {
    private int spot;
    private String type;
    private AdstirInterstitialParam param;

    public int getSpot() {
        return spot;
    }

    public void setSpot(int spot) {
        this.spot = spot;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public AdstirInterstitialParam getParam() {
        return param;
    }

    public void setParam(AdstirInterstitialParam param) {
        this.param = param;
    }
}
