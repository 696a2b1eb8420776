/*
 * Enumerates the native ad types, alongside a string key constant.
 */
package com.socdm.d.adgeneration.nativead;

/**
 * ネイティブ広告タイプ
 */
public enum ADGNativeAdType {
    Undefined,
    Default,
    GunosyAds,
    AmebaJointAlliance;

    public static final String KEY = "nativeadtype";
}
