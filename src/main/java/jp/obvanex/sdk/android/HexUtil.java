/*
 * Formats a byte array as lower-case hex, two digits per byte.
 */
package jp.obvanex.sdk.android;

final class HexUtil {

    private HexUtil() {
    }

    /** Lower-case hex digits of the bytes. */
    static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff stops negative bytes from sign-extending; for example, (byte) -1
            // becomes 255 and formats as "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
