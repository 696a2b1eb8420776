/*
 * Builds the query string for an ad request from app, locale, network, advertising-ID and location
 * data, and tracks schedule IDs taken from earlier responses. Callers set the location ID and ad
 * count before calling buildRequestParams, because both are read when the string is built.
 * Schedule IDs collected through addScheduleId are sent joined by commas. shouldClearScheduleId
 * tells the caller when to empty that list with clearScheduleId. The fields are mutable state
 * shared by every request built from one instance.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.socdm.d.adgeneration.utils.AdIDUtils;
import com.socdm.d.adgeneration.utils.GeolocationProvider;
import com.socdm.d.adgeneration.utils.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AdParams {

    /**
     * Schedule IDs from earlier responses, kept in insertion order without duplicates or empty
     * entries, and sent as wo-sch-id.
     */
    private List scheduleIds = new ArrayList();
    /**
     * Count that stored IDs must exceed before shouldClearScheduleId reports true; with the
     * default 2, clearing is signalled once a third ID is stored.
     */
    private int fillerLimit = 2;
    private Context context;
    private String locationId;
    /**
     * A value of zero or less, including the default -1, means no count: posall gets no prefix and
     * wo-sch-count is left out.
     */
    private int adCount = -1;

    public AdParams(Context context) {
        this.context = context;
    }

    /**
     * Returns null when any step throws, such as a missing package entry or an encoding error, so
     * callers must handle null; otherwise returns the parameters appended in a fixed order, ending
     * with t=json3.
     */
    final String buildRequestParams() {

        String ret = null;

        try {

            PackageManager pm = context.getPackageManager();
            PackageInfo packegeinfo;
            packegeinfo = pm.getPackageInfo(context.getPackageName(), 0);

            //アプリ名(アプリ自身の方法でnameを取得する)
            ApplicationInfo appinfo;
            appinfo = context.getApplicationInfo();
            String appName = pm.getApplicationLabel(appinfo).toString();

            String appBundle = context.getPackageName();
            String appVer = packegeinfo.versionName;

            StringBuilder req = new StringBuilder();

            // With adCount 3 this sends 3SSPLOC; with adCount -1 or 0 it sends SSPLOC alone.
            StringUtils.extendRequestParam(req, "posall", adCount > 0 ? adCount+"SSPLOC" : "SSPLOC");
            StringUtils.extendRequestParam(req, "id", locationId);
            StringUtils.extendRequestParam(req, "sdktype", "1");
            StringUtils.extendRequestParam(req, "sdkver", "2.7.1");
            // The app name and bundle are URL-encoded as UTF-8 because a label may hold spaces or
            // non-ASCII characters; the other values are appended as they are.
            StringUtils.extendRequestParam(req, "appname", URLEncoder.encode(appName, "utf-8"));
            StringUtils.extendRequestParam(req, "appbundle", URLEncoder.encode(appBundle, "utf-8"));

            //アプリバージョン
            StringUtils.extendRequestParam(req, "appver", appVer);

            //言語を送る
            StringUtils.extendRequestParam(req, "lang", Locale.getDefault().getLanguage().toString());

            //ロケールを送る
            StringUtils.extendRequestParam(req, "locale", Locale.getDefault().toString());

            //デフォルトタイムゾーンを送る
            StringUtils.extendRequestParam(req, "tz", TimeZone.getDefault().getID());

            ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            // Network types other than mobile and Wi-Fi leave this empty, and the empty value is
            // still appended.
            String networkTypeStr = "";

            switch(networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    networkTypeStr = "carrier";
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    networkTypeStr = "wifi";
                    break;
            }

            StringUtils.extendRequestParam(req, "networktype", networkTypeStr);

            //インプレッションマークを出すか否かのフラグを送る
            StringUtils.extendRequestParam(req, "imark", "1");

            // The advertising ID is sent only when the user has not opted out and the ID is
            // non-empty.
            if (AdIDUtils.getAdOptOut() == false) {
                String adID = AdIDUtils.getAdID();
                if (adID.length() > 0) {
                    StringUtils.extendRequestParam(req, "advertising_id", adID);
                }
            }

            // With stored IDs a and b this appends wo-sch-id=a,b.
            if (scheduleIds.size() > 0) {
                StringUtils.extendRequestParam(req, "wo-sch-id", StringUtils.join(scheduleIds, ','));
            }

            if (adCount > 0) {
                StringUtils.extendRequestParam(req, "wo-sch-count", String.valueOf(adCount));
            }

            GeolocationProvider geoProvider = GeolocationProvider.getInstance(context);
            // Coordinates are sent only when the provider reports a valid location; otherwise lat
            // and lon are left out.
            if (geoProvider.isValidLocation()) {
                StringUtils.extendRequestParam(req, "lat", String.valueOf(geoProvider.lastKnownLocation().getLatitude()));
                StringUtils.extendRequestParam(req, "lon", String.valueOf(geoProvider.lastKnownLocation().getLongitude()));
            }

            StringUtils.extendRequestParam(req, "t", "json3");

            ret = req.toString();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * A null response or an empty schedule ID adds nothing, and an ID already stored is not added
     * again.
     */
    public void addScheduleId(ADGResponse adgResponse) {
        String scheduleId = "";
        if (adgResponse != null) {
            scheduleId = adgResponse.getScheduleId();
        }

        if ((scheduleIds.contains(scheduleId)) == false && (TextUtils.isEmpty(scheduleId)) == false) {
            scheduleIds.add(scheduleId);
        }
    }

    public void clearScheduleId() {
        scheduleIds.clear();
    }

    /**
     * True when the response is null or has no schedule ID, or when stored IDs outnumber
     * fillerLimit: with a limit of 2 and three IDs, 2 < 3 gives true. It only reports the
     * condition and never clears the list.
     */
    public boolean shouldClearScheduleId(ADGResponse res) {
        String scheduleId = "";
        if (res != null) {
            scheduleId = res.getScheduleId();
        }

        return TextUtils.isEmpty(scheduleId) || fillerLimit < scheduleIds.size();
    }

    public void setAdCount(int count) {
        adCount = count;
    }

    public int getAdCount() {
        return adCount;
    }

    public void setLocationId(String locId) {
      locationId = locId;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setFillerLimit(int fillerLimit) {
        this.fillerLimit = fillerLimit;
    }
}
