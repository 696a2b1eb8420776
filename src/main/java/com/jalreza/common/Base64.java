package com.jalreza.common;

/**
 * Decodes the base64 payload of a data: URL.
 */
public class Base64 {

    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
