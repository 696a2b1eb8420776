/*
 * Hashes the UTF-8 bytes of a string with SHA-1 and returns the digest as 40 lowercase hex
 * characters.
 */
package com.jalreza.common;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA1計算するクラス
 */
public class Sha1 {

    /**
     * 与えられた文字列からSHA1の16進数文字列を生成します。
     *
     * @return sha1の文字列
     */
    public static String generate(final String input)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // バイト配列からハッシュ計算
        MessageDigest md = MessageDigest.getInstance("SHA1");
        // Using a fixed UTF-8 encoding means the hash does not depend on the platform charset.
        md.update(input.getBytes("UTF-8"));
        byte[] bytes = md.digest();

        // 16進数形式に変換
        StringBuilder builder = new StringBuilder();
        for (final byte b : bytes) {
            int c = b;
            // Java bytes are signed. Adding 256 maps -1 to 255, which gives "ff", and any negative
            // byte gives two digits. A value below 16, such as 10, is padded to "0a".
            if (c < 0) {
                c += 256;
                builder.append(Integer.toHexString(c));
            } else {
                if (c < 16) {
                    builder.append("0");
                }
                builder.append(Integer.toHexString(c));
            }
        }
        return builder.toString();
    }
}
