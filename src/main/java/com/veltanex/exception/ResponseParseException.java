package com.veltanex.exception;

/**
 * A load_ad reply that can't be turned into ads.
 */
public class ResponseParseException extends Exception {

    public ResponseParseException(String message) {
        super(message);
    }
}
