package com.elvovia.ad;

/**
 * A state of the ad view.
 */
public enum FiveAdState {
    /**
     * The ad has not been loaded.
     */
    NOT_LOADED,
    /**
     * The ad is being loaded.
     */
    LOADING,
    /**
     * The ad is loaded.
     */
    LOADED,
    /**
     * The ad is being shown.
     */
    SHOWING,
    /**
     * The ad has been closed.
     */
    CLOSED,
    /**
     * An error occurred.
     */
    ERROR,
    ;

    /**
     * Converts the state to its integer code.
     */
    public final int toInt() {
        // Codes start at 1. The 0 below is returned only for a constant that has no case here.
        switch(this) {
            case NOT_LOADED: return 1;
            case LOADING: return 2;
            case LOADED: return 3;
            case SHOWING: return 4;
            case CLOSED: return 5;
            case ERROR: return 6;
        }
        return 0;
    }
}
