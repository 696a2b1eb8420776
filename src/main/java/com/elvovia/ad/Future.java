/*
 * Holds an outcome that is either a value with ok set and no error, or an error code with ok
 * cleared and no value; the two factories keep those pairs consistent.
 */
package com.elvovia.ad;

/**
 * A result: a value when ok, otherwise the error code.
 */
class Future<T> {
    final boolean ok;
    final FiveAdListener.ErrorCode error;
    final T value;

    Future(boolean ok, FiveAdListener.ErrorCode error, T value) {
        this.ok = ok;
        this.error = error;
        this.value = value;
    }

    /**
     * Wraps a value as an ok result; callers read value only when ok is true.
     */
    static <T> Future<T> success(T value) {
        return new Future<>(true, null, value);
    }

    static <T> Future<T> failure(FiveAdListener.ErrorCode error) {
        return new Future<>(false, error, null);
    }
}
