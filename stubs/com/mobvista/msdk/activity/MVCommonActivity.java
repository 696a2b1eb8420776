/* Stand-in for the Mobvista SDK's activity (not to be had here): declared in the manifest, which the adapter checks; the stand-in's videos play without it. */
package com.mobvista.msdk.activity;

public class MVCommonActivity extends android.app.Activity {
}
