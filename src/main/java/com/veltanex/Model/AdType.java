/*
 * Names the ad formats as four constants, with UNDEFINED declared first.
 */
package com.veltanex.Model;

public enum AdType {
    UNDEFINED,
    REWARD,
    FEED,
    INTERSTITIAL
}
