package com.socdm.d.adgeneration.utils;

import android.util.Log;

/** The SDK's log output, under one tag. */
public class LogUtils {
    public static final String TAG = "ADG";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void w(String message) {
        Log.w(TAG, String.valueOf(message));
    }
}
