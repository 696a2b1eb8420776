/*
 * A front for android.util.Log with a fixed tag and a static level threshold. Each method prints
 * only when logLevel is less than or equal to its own level. The default of INFO hides debug and
 * verbose output. The d overloads that take a String go through outputLog, which adds the caller's
 * class, method and line taken from the stack.
 */
package com.jalreza.common;

/**
 * ログ出力クラス
 */
public final class Log {

    private static final String TAG = "Adstir";
    /**
     * Android levels go up from VERBOSE to ERROR. At INFO, warnings print because INFO is at most
     * WARN, but d calls do not, because INFO is above DEBUG.
     */
    private static int logLevel = android.util.Log.INFO;

    public static int getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(int logLevel) {
        Log.logLevel = logLevel;
    }

    public static void d(Throwable th) {
        if (logLevel <= android.util.Log.DEBUG) {
            android.util.Log.d(TAG, "", th);
        }
    }

    public static void e(Throwable th) {
        if (logLevel <= android.util.Log.ERROR) {
            android.util.Log.e(TAG, "", th);
        }
    }

    public static void e(String msg) {
        if (logLevel <= android.util.Log.ERROR) {
            android.util.Log.e(TAG, msg);
        }
    }

    public static void e(String msg, Throwable th) {
        if (logLevel <= android.util.Log.ERROR) {
            android.util.Log.e(TAG, msg, th);
        }
    }

    public static void i(String msg) {
        if (logLevel <= android.util.Log.INFO) {
            android.util.Log.i(TAG, msg);
        }
    }

    public static void i(String msg, Throwable th) {
        if (logLevel <= android.util.Log.INFO) {
            android.util.Log.i(TAG, msg, th);
        }
    }

    public static void v(String msg) {
        if (logLevel <= android.util.Log.VERBOSE) {
            android.util.Log.v(TAG, msg);
        }
    }

    public static void v(String msg, Throwable th) {
        if (logLevel <= android.util.Log.VERBOSE) {
            android.util.Log.v(TAG, msg, th);
        }
    }

    public static void w(Throwable th) {
        if (logLevel <= android.util.Log.WARN) {
            android.util.Log.w(TAG, th);
        }
    }

    public static void w(String msg, Throwable th) {
        if (logLevel <= android.util.Log.WARN) {
            android.util.Log.w(TAG, msg, th);
        }
    }

    public static void w(String msg) {
        if (logLevel <= android.util.Log.WARN) {
            android.util.Log.w(TAG, msg);
        }
    }

    public static void i(Throwable th) {
        if (logLevel <= android.util.Log.INFO) {
            android.util.Log.i(TAG, "", th);
        }
    }

    /**
     * Unlike d(Throwable), this goes through outputLog and so gets the caller prefix.
     */
    public static void d(String msg) {
        outputLog(android.util.Log.DEBUG, msg, null);
    }

    public static void d(String msg, Throwable th) {
        outputLog(android.util.Log.DEBUG, msg, th);
    }

    /**
     * ログ出力(Level=DEBUG)
     *
     * @param level ログレベル
     * @param msg   ログメッセージ
     */
    private static void outputLog(final int level, String msg, Throwable th) {
        // The threshold is always DEBUG, whatever level is passed in.
        if (logLevel <= android.util.Log.DEBUG) {

            String callerClassName = getStackTraceInfo();
            final String logMessage;
            if (msg == null) {
                logMessage = callerClassName;
            } else {
                logMessage = callerClassName + msg;
            }

            // Only the DEBUG case prints. Any other level passed here outputs nothing.
            switch (level) {
                case android.util.Log.DEBUG:
                    if (th == null) {
                        android.util.Log.d(TAG, logMessage);
                    } else {
                        android.util.Log.d(TAG, logMessage, th);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static String getStackTraceInfo() {
        // Index 5 skips the runtime's own frames, this method, outputLog and the d overload, so
        // that it reaches the code that called d. Adding another wrapper layer would shift it.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[5];
        String callerClassName = caller.getClassName();
        // A caller in com.jalreza.common.Http.run gives "<Http#run:", then its line, then "> ".
        return "<" + callerClassName.substring(callerClassName.lastIndexOf(".") + 1) + "#"
                + caller.getMethodName() + ":" + caller.getLineNumber() + "> ";
    }

}
