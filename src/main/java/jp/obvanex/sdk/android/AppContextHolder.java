/*
 * Holds one Context for the whole SDK in a static field. setContext keeps the first non-null value
 * it receives and ignores later ones; getFilesDirPath needs it set first.
 */
package jp.obvanex.sdk.android;

import android.content.Context;

/**
 * Provide Android Context to the whole SDK.
 */
public class AppContextHolder {

    private static Context context = null;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        if (context == null){
            context = ctx;
        }
    }

    public static String getFilesDirPath(){
        return context.getFilesDir().getAbsolutePath();
    }
}
