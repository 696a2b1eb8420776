/*
 * Pairs a device identifier string with a do-not-track flag; both are fixed at construction and
 * shown by toString.
 */
package com.elvovia.ad;

final class AdId {
    final String udid;
    final boolean dontTrack;

    public AdId(String s, boolean b) {
        udid = s;
        dontTrack = b;
    }

    @Override
    public final String toString() {
        return "AdId{" +
                "udid='" + udid + '\'' +
                ", dontTrack=" + dontTrack +
                '}';
    }
}
