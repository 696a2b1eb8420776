package com.elvovia.ad;

import android.support.annotation.Nullable;

/**
 * One server instruction about a cached ad ("cc" entry): set its next playable time, or delete it.
 */
final class AdFormat {
    FormatType type;
    CcId adId;
    @Nullable Long nextPlayTime;

    enum FormatType {
        SET_NEXT_PLAYABLE_TIMESTAMP_MS(1),
        DELETE(2);

        final int code;

        FormatType(int code) {
            this.code = code;
        }

        static FormatType fromCode(int code) throws Ad.LookupException {
            for (FormatType type : FormatType.values()) {
                if (type.code == code) {
                    return type;
                }
            }
            throw new Ad.LookupException(FormatType.class, code);
        }
    }
}
