package com.veltanex.Logger;

import android.util.Log;

import com.veltanex.DebugSettings;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Wrapper over android.util.Log that prints only when DebugSettings reports test or debug mode;
 * otherwise every method does nothing. Overloads without a tag argument log under the fixed tag
 * VeltaNex.
 */
public class SugarDebugLogger {

    private static final String TAG = "VeltaNex";

    /*
     *   Debug Log Start
     */
    public static void d(String msg){
        // ログ出力
        if(DebugSettings.isTestMode() || DebugSettings.isDebugMode()){
            Log.d(TAG, msg);
        }
    }

    public static void d(String tag, String msg){
        // タグ付きログ
        if(DebugSettings.isTestMode() || DebugSettings.isDebugMode()){
            Log.d(tag, msg);
        }
    }

    /*
     *   Error Log Start
     */
    public static void e(String msg){
        // エラーログ
        if(DebugSettings.isTestMode() || DebugSettings.isDebugMode()){
            Log.e(TAG, msg);
        }
    }

    public static void e(String tag, String msg){
        // タグ付きエラーログ
        if(DebugSettings.isTestMode() || DebugSettings.isDebugMode()){
            Log.e(tag, msg);
        }
    }

    /*
     *   Info Log Start
     */
    public static void i(String msg){
        // Info Log
        if(DebugSettings.isTestMode() || DebugSettings.isDebugMode()){
            Log.i(TAG, msg);
        }
    }

    public static void i(String tag, String msg){
        // タグ付きInfoログ
        if(DebugSettings.isTestMode() || DebugSettings.isDebugMode()){
            Log.i(tag, msg);
        }
    }

    /*
     *   Verbose Log Start
     */
    public static void v(String msg){
        // Verbose Log
        if(DebugSettings.isTestMode() || DebugSettings.isDebugMode()){
            Log.v(TAG, msg);
        }
    }

    public static void v(String tag, String msg){
        // タグ付きVerboseログ
        if(DebugSettings.isTestMode() || DebugSettings.isDebugMode()){
            Log.v(tag, msg);
        }
    }

    /*
     *   Warning Log Start
     */
    public static void w(String msg){
        // Warning Log
        if(DebugSettings.isTestMode() || DebugSettings.isDebugMode()){
            Log.w(TAG, msg);
        }
    }

    public static void w(String tag, String msg){
        // タグ付きWarningログ
        if(DebugSettings.isTestMode() || DebugSettings.isDebugMode()){
            Log.w(tag, msg);
        }
    }

    /*
     *   Exception Log Extension
     */
    public static String printStackTrace(Exception exception){
        // Exceptionログを格納できるようにする
        StringWriter writer = new StringWriter();
        PrintWriter printWriter= new PrintWriter(writer);
        exception.printStackTrace(printWriter);
        // The flush makes sure the whole trace is in the StringWriter before it is read.
        printWriter.flush();
        String stackTrace = writer.toString();
        printWriter.close();
        return stackTrace;
    }
}
