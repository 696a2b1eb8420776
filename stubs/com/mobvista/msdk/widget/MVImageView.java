/* Stand-in for a class of the Mobvista SDK (not to be had here): the adapter only looks it up by name to check the SDK is bundled. */
package com.mobvista.msdk.widget;

public class MVImageView {
}
