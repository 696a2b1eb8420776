package com.elvovia.ad;

import android.support.annotation.Nullable;

/**
 * The result of one HTTP request. A result built from the URL alone means the request failed.
 */
final class AdRequest {
    final String url;
    final boolean ok;
    final int responseCode;
    @Nullable final String contentType;
    @Nullable final String bodyText;
    @Nullable final byte[] bodyBytes;

    AdRequest(String url) {
        this(false, url, 0, null, null, null);
    }

    AdRequest(String url, int responseCode) {
        this(true, url, responseCode, null, null, null);
    }

    AdRequest(String url, int responseCode, String contentType, String bodyText) {
        this(true, url, responseCode, contentType, bodyText, null);
    }

    AdRequest(String url, int responseCode, String contentType, byte[] bodyBytes) {
        this(true, url, responseCode, contentType, null, bodyBytes);
    }

    private AdRequest(boolean ok, String url, int responseCode, String contentType, String bodyText, byte[] bodyBytes) {
        this.ok = ok;
        this.url = url;
        this.responseCode = responseCode;
        this.contentType = contentType;
        this.bodyText = bodyText;
        this.bodyBytes = bodyBytes;
    }

    /**
     * The body as bytes, whether it came as text or not; empty when there is none.
     */
    byte[] getBody() {
        if (bodyBytes != null) {
            return bodyBytes;
        }
        return bodyText != null ? bodyText.getBytes(Charsets.CHARSET) : new byte[0];
    }
}
