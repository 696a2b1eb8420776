/*
 * Opens a URI in whichever app views it.
 */
package jp.obvanex.sdk.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class IntentUtil {

    private IntentUtil() {
    }

    /** Opens the URI in the app that views it. */
    static void openUri(Context context, Uri uri, int flags) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(flags));
        } catch (ActivityNotFoundException e) {
            // If no app handles the URI, the error is logged and nothing is thrown to the caller.
            LogUtil.report("No app opens the URI.", String.valueOf(uri), "ErroCode(open uri)", e);
        }
    }
}
