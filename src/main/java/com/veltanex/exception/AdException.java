package com.veltanex.exception;

/**
 * An SDK error with one of the codes below.
 */
public class AdException extends Exception {

    public static final int INVALID_ARGUMENT = 1;
    public static final int FILE_NOT_FOUND = 2;

    public AdException(int code) {
        super(code == INVALID_ARGUMENT ? "invalid argument" : code == FILE_NOT_FOUND ? "file not found" : "error " + code);
    }
}
