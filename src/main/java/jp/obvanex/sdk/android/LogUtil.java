package jp.obvanex.sdk.android;

import android.util.Log;

/**
 * The SDK's log.
 */
final class LogUtil {
    private static final String TAG = "obvanex";

    private LogUtil() {
    }

    static void debug(String title, String message, Throwable error) {
        Log.d(TAG, title + " " + message, error);
    }

    /** An error, with the code that tells where it happened. */
    static void report(String title, String message, String code, Throwable error) {
        Log.e(TAG, title + " " + message + " " + code, error);
    }
}
