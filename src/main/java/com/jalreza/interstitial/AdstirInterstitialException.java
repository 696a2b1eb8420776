/*
 * Unchecked exception for interstitial errors, carrying only a message.
 */
package com.jalreza.interstitial;

public class AdstirInterstitialException extends RuntimeException {

    public AdstirInterstitialException(String message) {
        super(message);
    }

}
