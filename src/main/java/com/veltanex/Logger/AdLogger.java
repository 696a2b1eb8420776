package com.veltanex.Logger;

import android.util.Log;

/**
 * Logs the SDK's events under the tag VeltaNex, one line each: the event's name, then its details.
 * info and e (the app's events) log at info level, log and logEvent at debug level, error at error level.
 */
public class AdLogger {

    private static final String TAG = "VeltaNex";

    public enum LogEvent {
        loadAdPaused,
        loadAdResumed,
        loadAdRequestParams,
        loadAdFailed,
        configureInvalidZoneId,
        assetDownloaded,
        assetDownloadFailed,
        appForeground,
        appBackground,
        ignoreNotDownLoadedAd
    }

    public static void info(LogEvent event, String... details) {
        Log.i(TAG, message(event, details));
    }

    public static void error(LogEvent event, String... details) {
        Log.e(TAG, message(event, details));
    }

    public static void log(LogEvent event, String... details) {
        Log.d(TAG, message(event, details));
    }

    public static void logEvent(LogEvent event, String... details) {
        Log.d(TAG, message(event, details));
    }

    public static void e(LogEvent event, String... details) {
        Log.i(TAG, message(event, details));
    }

    private static String message(LogEvent event, String... details) {
        return details.length == 0 ? event.name() : event.name() + ": " + String.join(", ", details);
    }
}
