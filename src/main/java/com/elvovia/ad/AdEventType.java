/*
 * Ties each logged ad event to a fixed integer code, and fromCode turns a code back into its event
 * by scanning every constant for an equal code.
 */
package com.elvovia.ad;

// Type of event used on event logging, with its numeric code.
enum AdEventType {

    IMPRESSION(1),

    VIEW_THROUGH(2),

    REDIRECT(3),

    PLAY_TIME(4),

    QUESTIONNAIRE(5),

    LOAD(7),

    CLOSE(8),

    PAUSE(9),

    RESUME(10),

    REPLAY(11),

    PROXY_SEND(14),

    ENTER_FULL_SCREEN(15),

    EXIT_FULL_SCREEN(16),

    SEEK(17),

    // viewable impression
    VIMP(18),

    OPEN_URL(19),

    READY(20),

    STALLED(21),

    RECOVERED(22)
    ;

    final int code;
    AdEventType(int code) { this.code = code; }

    /**
     * Codes with no constant, such as 6, 12 or 13, throw Ad.LookupException instead of returning
     * null.
     */
    static AdEventType fromCode(int aCode) throws Ad.LookupException {

        for (AdEventType v : AdEventType.values()) {
            if (v.code == aCode) {
                return v;
            }
        }
        throw new Ad.LookupException(AdEventType.class, aCode);
    }
}
