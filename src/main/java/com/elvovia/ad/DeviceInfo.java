package com.elvovia.ad;

import android.content.Context;

/**
 * Responsible for getting information about the device.
 */
interface DeviceInfo {
    /** Converts the given dp value to pixels */
    int dpToPx(int dp);

    /** Returns the OS version string of the device (e.g. "5.0") */
    String getOsVersion();

    /** Returns whether any kind of data connection is available to the given context */
    boolean isNetworkConnected(Context context);

    /** Returns the device's advertising id */
    AdId getAdvertisingId();

    /** Returns the version string of the app as specified by the developer */
    String getAppVersion();

    /** Returns the name of the network operator of the currently-installed SIM */
    String getSimOperator();

    /** Returns the type of network connection this device is currently using */
    String getConnectionType();

    /** Returns the name of the hardware model for this device */
    String getDeviceModel();

    /** Returns the width of the screen in pixels (px) */
    int getScreenWidth();

    /** Returns the height of the screen in pixels (px) */
    int getScreenHeight();

    /** Returns the ratio of the current volume to the maximum volume */
    double getVolumeRatio();

    /** Returns the current orientation of the device */
    int getOrientation();

    /** Returns the screen density as a float */
    float getScreenDensity();
}
