/*
 * Named HTTP status codes; the private constructor keeps the class from being instantiated.
 */
package com.elvovia.ad;

final class HttpStatus {
    static final int OK = 200;
    static final int NOT_FOUND = 404;

    private HttpStatus() {
    }
}
