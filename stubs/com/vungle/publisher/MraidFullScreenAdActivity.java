/* Stand-in for the Vungle SDK's activity (not to be had here): declared in the manifest, which the adapter checks; the stand-in's ads play without it. */
package com.vungle.publisher;

public class MraidFullScreenAdActivity extends android.app.Activity {
}
