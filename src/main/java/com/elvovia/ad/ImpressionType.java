/*
 * Converts an integer impression code into an enum value: 0 for NONE, 1 for START and 2 for
 * VIEW_THROUGH.
 */
package com.elvovia.ad;

import org.json.JSONException;

enum ImpressionType {
    NONE,
    START,
    VIEW_THROUGH,
    ;

    static ImpressionType fromCode(int code) throws JSONException {
        ImpressionType impressionType;
        switch (code) {
            case 0:
                impressionType = NONE;
                break;
            case 1:
                impressionType = START;
                break;
            case 2:
                impressionType = VIEW_THROUGH;
                break;
            // Any other code, such as 3 or -1, surfaces as a JSON parse error.
            default:
                throw new JSONException("Unsupported type: " + code);
        }
        return impressionType;
    }
}
