/*
 * Shared UTF-8 charset, used by AdRequest.getBody to encode text bodies.
 */
package com.elvovia.ad;

import java.nio.charset.Charset;

final class Charsets {
    static final Charset CHARSET = Charset.forName("UTF-8");

    private Charsets() {
    }
}
