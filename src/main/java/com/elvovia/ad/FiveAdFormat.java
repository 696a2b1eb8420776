package com.elvovia.ad;

/**
 * The ad formats. Each code travels as "af" in requests and as "mcfg.ds[].f" in responses.
 */
public enum FiveAdFormat {
    W320_H180(1),
    W300_H250(2),
    INTERSTITIAL_LANDSCAPE(3),
    INTERSTITIAL_PORTRAIT(4),
    IN_FEED(5),
    BOUNCE(6),
    CUSTOM_LAYOUT(7);

    private final int code;

    FiveAdFormat(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }

    static FiveAdFormat fromCode(int code) throws Ad.LookupException {
        for (FiveAdFormat format : FiveAdFormat.values()) {
            if (format.code == code) {
                return format;
            }
        }
        throw new Ad.LookupException(FiveAdFormat.class, code);
    }
}
