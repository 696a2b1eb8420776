package com.elvovia.ad;

/**
 * States of the Moat bridge, held by MoatAdapter.
 */
final class BridgeMode {
    static final int NOT_INITIALIZED = 0;
    static final int UNAVAILABLE = 1;
    static final int READY = 2;
    static final int STARTED = 3;

    private BridgeMode() {
    }
}
