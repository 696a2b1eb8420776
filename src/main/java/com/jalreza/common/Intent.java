/*
 * Opens a URI from an activity, either in a Custom Tab through GCTIntent or with a plain intent,
 * and can rewrite an http(s) link into a tracking redirect no more than once every seven days. The
 * six-argument send gets a Google Play id through an asynchronous callback, then calls
 * trackUrlGenerate and the four-argument send. The four-argument send checks for the Custom Tabs
 * support class, the installed Chrome version and the static useCustomTabs flag. The time of the
 * last tracking is stored in SharedPreferences.
 */
package com.jalreza.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.jalreza.interstitial.EndPointBase;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

public class Intent {
    /**
     * A tracking URL longer than this is dropped, and the original URL is used without updating
     * the timestamp.
     */
    private static final int MAX_URL_LENGTH = 2048;
    /**
     * cb gets a random number and r gets the encoded destination URL.
     */
    private static final String TRACK_POINT_URL_FORMAT = "https://tr.ad-stir.com/rd?uid_type=%s&uid=%s&app_id=%s&spot_no=%d&cb=%d&r=%s";
    private static final String TIMESTAMP_LAST_TRACK = "adstir_timestamp_last_track";
    private static final String TIMESTAMP = "timestamp";
    /**
     * An installed Chrome whose versionCode is below this value turns off Custom Tabs.
     */
    private static int NG_CHROME_VERSION = 256409500;

    private Intent() {
    }

    /**
     * Off by default. setCustomTabs changes it for every later send call.
     */
    private static boolean useCustomTabs = false;

    public static final void send(final Activity activity, final String action, final String uri, final String mime) {
        try {
            boolean isLibraryGCT = true;
            try {
                // The class is looked up by reflection so that an app without the support library
                // does not crash.
                Class.forName("android.support.customtabs.CustomTabsIntent");
            } catch (ClassNotFoundException e) {
                isLibraryGCT = false;
            }

            // Chrome が見つからない場合は Custom Tabs を使ってよい
            boolean isNgVersionChrome = false;
            if (isLibraryGCT) {
                try {
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo("com.android.chrome", PackageManager.GET_META_DATA);
                    if (packageInfo.versionCode < NG_CHROME_VERSION)
                        isNgVersionChrome = true;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.i("Chrome is Not found");
                }
            } else {
                Log.i("If you import GoogleCustomTabs module, "
                        + "the load speed for ad will grow up.");
            }

            boolean isGCT = isLibraryGCT && !isNgVersionChrome;
            // Custom Tabs is used only when all of these hold: API 15 or higher, ACTION_VIEW, a
            // mime type of exactly "text/html", the library is present, Chrome is not too old, and
            // the flag is set. A null mime, for example, always gives a plain intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && android.content.Intent.ACTION_VIEW.equals(action) && mime != null && mime.equals("text/html") && isGCT && useCustomTabs) {
                Log.d("Use Custom Tabs.");
                GCTIntent.send(activity, uri);
            } else {
                startActivity(activity, action, uri, mime);
            }
        } catch (Exception e) {
            Log.d(e);
            startActivity(activity, action, uri, mime);
        }
    }

    /**
     * With no mime only the data URI is set, otherwise the URI and type are set together. setFlags
     * replaces any existing flags with NEW_TASK.
     */
    public static final void startActivity(final Activity activity, final String action, final String uri, final String mime) {
        android.content.Intent i = new android.content.Intent(action);
        if (mime == null) {
            i.setData(Uri.parse(uri));
        } else {
            i.setDataAndType(Uri.parse(uri), mime);
        }
        i.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

    public static final void send(final Activity activity, final String action, final String uri, final String mime, final String appId, final int spotNo) {
        // Only http(s) URIs with a non-null appId and a spotNo of at least 1 get tracking. The
        // rest open directly. The activity is captured in the callback, which may run later.
        if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://")) && appId != null && spotNo >= 1) {
            GooglePlayId.getGooglePlayId(activity, new GooglePlayId.GooglePlayIdListenner() {
                @Override
                public void returnGooglePlayId(String googlePlayId) {
                    if (googlePlayId == null) {
                        Intent.send(activity, action, uri, mime);
                    } else {
                        String trackUrl = Intent.trackUrlGenerate(activity, uri, appId, spotNo, googlePlayId);
                        Intent.send(activity, action, trackUrl, mime);
                    }
                }
            });
        } else {
            send(activity, action, uri, mime);
        }
    }

    /**
     * The stored time defaults to 0, so the first call always tracks. The window is
     * 7*24*60*60*1000 = 604,800,000 ms, which fits in an int. If the last tracking was three days
     * ago, about 259,200,000 ms have passed, and the URL is returned unchanged.
     */
    public static String trackUrlGenerate(final Context context, String url, final String appId, final int spotNo, final String googlePlayId) {
        long now = System.currentTimeMillis();
        long timestamp;
        SharedPreferences sp = context.getSharedPreferences(TIMESTAMP_LAST_TRACK, Context.MODE_PRIVATE);
        timestamp = sp.getLong(TIMESTAMP, 0);
        long range = now - timestamp;
        if (range > 7 * 24 * 60 * 60 * 1000) {
            String trackUrl;
            try {
                // Locale.US keeps the %d digits ASCII. nextInt gives a value from 0 to
                // Integer.MAX_VALUE - 2. URLEncoder gives form encoding, so spaces become "+".
                trackUrl = EndPointBase.rebase(String.format(Locale.US, TRACK_POINT_URL_FORMAT, "google", URLEncoder.encode(googlePlayId, "UTF-8"), URLEncoder.encode(appId, "UTF-8"), spotNo, new Random().nextInt(Integer.MAX_VALUE - 1), URLEncoder.encode(url, "UTF-8")));
            } catch (Exception e) {
                Log.e(e);
                return url;
            }
            if (trackUrl.length() <= MAX_URL_LENGTH) {
                // The time is recorded only when the tracking URL is actually used, so an overlong
                // result lets the next call try again. commit writes synchronously.
                sp.edit().putLong(TIMESTAMP, now).commit();
                url = trackUrl;
            }
        }
        return url;
    }

    public static void setCustomTabs(boolean useCustomTabs) {
        Intent.useCustomTabs = useCustomTabs;
    }
}
