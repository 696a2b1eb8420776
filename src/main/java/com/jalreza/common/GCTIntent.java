package com.jalreza.common;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

/**
 * Opens a URI in Custom Tabs. Intent.send calls it only after it has found the support library's
 * CustomTabsIntent, which the SDK does not bundle, so the library is reached by name.
 */
public class GCTIntent {

    public static void send(Activity activity, String uri) throws Exception {
        Object builder = Class.forName("android.support.customtabs.CustomTabsIntent$Builder").getConstructor().newInstance();
        Object intent = builder.getClass().getMethod("build").invoke(builder);
        intent.getClass().getMethod("launchUrl", Context.class, Uri.class).invoke(intent, activity, Uri.parse(uri));
    }
}
