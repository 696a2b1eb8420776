/*
 * A Future that carries no value, only success or a failure code; success has a null error.
 */
package com.elvovia.ad;

final class Outcome extends Future<Void> {
    private Outcome(boolean ok, FiveAdListener.ErrorCode error) {
        super(ok, error, null);
    }

    public static Outcome success() {
        return new Outcome(true, null);
    }

    public static Outcome failure(FiveAdListener.ErrorCode code) {
        return new Outcome(false, code);
    }
}
