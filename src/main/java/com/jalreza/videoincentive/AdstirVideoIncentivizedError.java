/*
 * Failure kinds reported to listeners; caching reports NETWORK_ERROR and INTERNAL_ERROR.
 */
package com.jalreza.videoincentive;

public enum AdstirVideoIncentivizedError {
    NO_FILL, NETWORK_ERROR, INTERNAL_ERROR, INVALID_FORMAT
}
