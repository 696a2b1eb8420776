/*
 * Checked exception that keeps the underlying reflective failure in its own field.
 */
package com.elvovia.ad;

final class ReflectionException extends Exception {
    Throwable cause = null;

    ReflectionException(Throwable ex) {
        this.cause = ex;
    }
}
