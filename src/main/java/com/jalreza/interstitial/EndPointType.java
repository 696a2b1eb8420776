/*
 * Keys for the server URLs each EndPoint set holds.
 */
package com.jalreza.interstitial;

public enum EndPointType {
    AD,
    INIT,
    INCENTIVE,
    TRANSITION,
    IMPRESSION
}
