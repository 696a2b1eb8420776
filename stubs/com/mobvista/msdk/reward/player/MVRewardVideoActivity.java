/* Stand-in for the Mobvista SDK's activity (not to be had here): declared in the manifest, which the adapter checks; the stand-in's videos play without it. */
package com.mobvista.msdk.reward.player;

public class MVRewardVideoActivity extends android.app.Activity {
}
