package com.veltanex;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

/**
 * Small null-safe helpers shared by the SDK.
 */
public class SugarUtil {

    public static boolean isEmptyCollection(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmptyValue(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmptyValue(String value) {
        return !isEmptyValue(value);
    }

    /**
     * Closes the stream if there is one; a failure to close is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing left to do with a stream that won't close
        }
    }
}
