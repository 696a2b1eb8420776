package jp.co.imobile.sdkads.android;

import android.util.Log;

/** The SDK's log, under the tag "imobileSdk". */
final class Logger {
	static final String TAG = "imobileSdk";

	private Logger() {
	}

	static void warn(String where, String message) {
		Log.w(TAG, where + " " + message);
	}

	static void debug(String message) {
		Log.d(TAG, message);
	}
}
