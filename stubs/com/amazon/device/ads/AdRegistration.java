/* Stand-in for the Amazon Mobile Ads SDK (not to be had here): only what ADG's AmazonMediation calls. */
package com.amazon.device.ads;

/** The app's key and the test switch, for the whole process. */
public class AdRegistration {
    static volatile String appKey;
    static volatile boolean testing;

    public static void setAppKey(String appKey) {
        AdRegistration.appKey = appKey;
    }

    public static void enableTesting(boolean enable) {
        testing = enable;
    }
}
