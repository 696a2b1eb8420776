/*
 * Mutable holder for one ad delivery: a parser fills it through setters, and readers take the ad
 * type, tracking ids, mediation class and parameters, HTML or video content, impression beacons,
 * display flags and the reward currency and amount. Nothing is validated; unset object fields stay
 * null, ints stay 0 and every boolean starts false.
 */
package com.jalreza.interstitial;

import com.jalreza.videoincentive.AdstirVideo;

import java.util.ArrayList;
import java.util.HashMap;

public class AdstirInterstitialDistResponse {
    private int gid;
    private int nid;
    private String rid;
    private String trk;
    private String type;
    private String mediationClassName;
    /**
     * Null until setMediationParameters is called, so setMediationParameter needs a map set first
     * or it throws NullPointerException.
     */
    private HashMap<String, String> mediationParameters;
    private String html;
    private AdstirVideo video;
    /**
     * Starts empty and only grows, keeping beacons in the order they were added.
     */
    private ArrayList<String> impressionBeacon = new ArrayList<String>();
    private boolean preload;
    private boolean closable = false;
    private boolean clickable = false;

    private String currency;
    private String amount;

    private int spid;

    private boolean enable = false;

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public int getNid() {
        return nid;
    }

    public void setNid(int nid) {
        this.nid = nid;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public String getTrk() { return trk; }

    public void setTrk(String trk) { this.trk = trk; }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMediationClassName() {
        return mediationClassName;
    }

    public void setMediationClassName(String mediationClassName) {
        this.mediationClassName = mediationClassName;
    }

    public HashMap<String, String> getMediationParameters() {
        return mediationParameters;
    }

    public void setMediationParameters(HashMap<String, String> mediationParameters) {
        this.mediationParameters = mediationParameters;
    }

    public void setMediationParameter(String key, String param) {
        // Adds or overwrites one key in the map given to setMediationParameters, so the caller
        // holding that map sees the change too.
        this.mediationParameters.put(key, param);
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public boolean isPreload() {
        return preload;
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }

    /**
     * Returns the field itself, so changes the caller makes to the list show up here.
     */
    public ArrayList<String> getImpressionBeacons() {
        return impressionBeacon;
    }

    /**
     * Appends one beacon; adding the same URL twice keeps both entries.
     */
    public void setImpressionBeacon(String beacon) {
        this.impressionBeacon.add(beacon);
    }

    public boolean isClosable() {
        return closable;
    }

    public void setClosable(boolean closable) {
        this.closable = closable;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAmount() {
        return amount;
    }

    public int getSpId() { return spid; }

    public void setSpId(int spid) { this.spid = spid; }

    public AdstirVideo getVideo() {
        return video;
    }

    public void setVideo(AdstirVideo video) {
        this.video = video;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

}
