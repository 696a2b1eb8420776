/* Stand-in for the Tapjoy SDK's activity (not to be had here): declared in the manifest, which the adapter checks; the stand-in's content shows without it. */
package com.tapjoy.mraid.view;

public class Browser extends android.app.Activity {
}
