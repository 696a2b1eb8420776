/*
 * Contract for the fixed values an ad format supplies to requests: its type, adapter package
 * prefix, and mediation, VAST and HTML names.
 */
package com.jalreza.interstitial;

public interface AdstirStaticParams {
    public static final  String TYPE = "";
    public static final String PACKAGE_NAME = "";
    public static final String mediation = "";
    public static final String vast = "";
    public static final String html = "";

    public String getType();
    public String getPackageName();
    public String getMediation();
    public String getVast();
    public String getHtml();
}
