package com.veltanex.network;

/**
 * The outcome of one HTTP call: error when it never got an answer, success when the answer was 2xx.
 * body holds the answer's text either way.
 */
public class HttpResponse {
    public boolean error;
    public boolean success;
    public String body = "";
    String errorMessage = "";

    public String getErrorMessage() {
        return errorMessage;
    }
}
