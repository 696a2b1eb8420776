package com.elvovia.ad;

/**
 * A listener interface for receiving notifications from {@link FiveAdInterface}.
 */
public interface FiveAdListener {
    /**
     * An error code indicating reason of failure. Used in {@link #onFiveAdError(FiveAdInterface, ErrorCode)}.
     */
    enum ErrorCode {
        /**
         * An error happened when interacting with the ad server.
         */
        NETWORK_ERROR,
        /**
         * There is no cached ad.
         */
        NO_CACHED_AD,
        /**
         * There is no ad for the view.
         */
        NO_FILL,
        /**
         * The application ID is invalid.
         */
        BAD_APP_ID,
        /**
         * A storage error happened.
         */
        STORAGE_ERROR,
        /**
         * An unexpected error occurred.
         */
        INTERNAL_ERROR,
        /**
         * The OS version is not supported by the SDK.
         */
        UNSUPPORTED_OS_VERSION,
        /**
         * An operation was requested in an invalid state.
         */
        INVALID_STATE,
        /**
         * The media config does not contain the requested slot for the format.
         */
        BAD_SLOT_ID,
        /**
         * The slot was suppressed with the configured probability.
         */
        SUPPRESSED,
        /**
         * The content is unavailable.
         */
        CONTENT_UNAVAILABLE;

        /**
         * Converts an integer code to an error code. Unknown codes map to {@link #INTERNAL_ERROR}.
         */
        public final ErrorCode get(int i) {
            // get is an instance method, so a caller needs some constant to call it on. Codes 1 to
            // 11 map one-to-one to the constants, and toInt reverses this mapping, so the two
            // switches must change together.
            switch(i) {
                case 1: return NETWORK_ERROR;
                case 2: return NO_CACHED_AD;
                case 3: return NO_FILL;
                case 4: return BAD_APP_ID;
                case 5: return STORAGE_ERROR;
                case 6: return INTERNAL_ERROR;
                case 7: return UNSUPPORTED_OS_VERSION;
                case 8: return INVALID_STATE;
                case 9: return BAD_SLOT_ID;
                case 10: return SUPPRESSED;
                case 11: return CONTENT_UNAVAILABLE;
            }
            // Any other value, including 0 and negatives, becomes INTERNAL_ERROR rather than null.
            // This means get(toInt()) returns a constant for every value.
            return INTERNAL_ERROR;
        }

        /**
         * Converts the error code to its integer code.
         */
        public final int toInt() {
            // The codes are written out per constant, so reordering the enum does not change them.
            // For example, BAD_SLOT_ID is always 9.
            switch(this) {
                case NETWORK_ERROR: return 1;
                case NO_CACHED_AD: return 2;
                case NO_FILL: return 3;
                case BAD_APP_ID: return 4;
                case STORAGE_ERROR: return 5;
                case INTERNAL_ERROR: return 6;
                case UNSUPPORTED_OS_VERSION: return 7;
                case INVALID_STATE: return 8;
                case BAD_SLOT_ID: return 9;
                case SUPPRESSED: return 10;
                case CONTENT_UNAVAILABLE: return 11;
            }
            // This is reached only by a constant that has no case above. Passing the resulting 0
            // to get yields INTERNAL_ERROR.
            return 0;
        }
    }

    /**
     * This callback is invoked when the ad is clicked.
     */
    void onFiveAdClick(FiveAdInterface ad);
    /**
     * This callback is invoked when the ad is closed.
     */
    void onFiveAdClose(FiveAdInterface ad);
    /**
     * This callback is invoked when an error happens. An error parameter is passed as <code>error</code>.
     */
    void onFiveAdError(FiveAdInterface ad, ErrorCode error);
    /**
     * This callback is invoked when the ad has been loaded.
     */
    void onFiveAdLoad(FiveAdInterface ad);
    /**
     * This callback is invoked when the ad playback is paused.
     */
    void onFiveAdPause(FiveAdInterface ad);
    /**
     * This callback is invoked when the ad is replayed.
     */
    void onFiveAdReplay(FiveAdInterface ad);
    /**
     * This callback is invoked when the ad playback is resumed.
     */
    void onFiveAdResume(FiveAdInterface ad);
    /**
     * This callback is invoked when the ad playback is started.
     */
    void onFiveAdStart(FiveAdInterface ad);
    /**
     * This callback is invoked when the playback reaches the end of the ad.
     */
    void onFiveAdViewThrough(FiveAdInterface ad);
}
