/*
 * Assembles the query-string URLs the ad code calls, plus the address of a web script. Every
 * builder starts from server(), which takes the configured base URL when one is set and otherwise
 * a fixed default host, then appends a path. Query parameters come from the Context package name,
 * FiveAdConfig, DeviceInfo and LocationProvider. The only shared state is the four final fields
 * set by the constructor, and device values are read again on every call.
 */
package com.elvovia.ad;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import static com.elvovia.ad.BridgeMode.NOT_INITIALIZED;
import static com.elvovia.ad.BridgeMode.READY;
import static com.elvovia.ad.BridgeMode.STARTED;
import static com.elvovia.ad.BridgeMode.UNAVAILABLE;

// Builds the URLs sent to the ad servers: error reports, event reports for a shown ad, and ad requests.

class AdUrlBuilder implements UrlBuilder {
    private static final String TAG = AdUrlBuilder.class.toString();
    private final Context context;
    private final FiveAdConfig config;
    private final DeviceInfo deviceInfo;
    private final LocationProvider locationSource;

    public AdUrlBuilder(
            final Context context,
            final FiveAdConfig config,
            final DeviceInfo deviceInfo,
            final LocationProvider locationSource) {
        this.context = context;
        this.config = config;
        this.deviceInfo = deviceInfo;
        this.locationSource = locationSource;
    }

    // Joins the entries as "id-type-version", separated by commas.
    private static String joinAdInfos(final Collection<CcId> adInfos) {
        final StringBuilder buf = new StringBuilder();
        // The flag puts a comma before every entry except the first; for example, entries (1,2,3)
        // and (4,5,6) give "1-2-3,4-5-6", and an empty collection gives "".
        boolean first = true;
        for (final CcId x : adInfos) {
            if (!first) {
                buf.append(",");
            } else {
                first = false;
            }
            buf.append(x.campaignId);
            buf.append("-");
            buf.append(x.campaignVersion);
            buf.append("-");
            buf.append(x.creativeId);
        }
        return buf.toString();
    }

    // The path under the configured server's base URL, or under the default server when none is set.
    private Uri.Builder server(final String defaultUrl, final String path) {
        // appendEncodedPath adds the path without escaping it. A configured serverUrl replaces the
        // default host for every URL built here, so all of them then share one base.
        return Uri.parse(config.serverUrl != null ? config.serverUrl : defaultUrl).buildUpon().appendEncodedPath(path);
    }

    @Override
    public final String buildUrl(@Nullable final String slotId, final FiveAdListener.ErrorCode errorCode) {
        final String packageName = context.getPackageName();

        Uri.Builder builder = server("https://bc2.fivecdm.com", "err");
        builder.appendQueryParameter("c", "" + errorCode.toInt());
        builder.appendQueryParameter("sv", "20170810");
        builder.appendQueryParameter("pv", deviceInfo.getOsVersion());
        builder.appendQueryParameter("dt", "Android");
        builder.appendQueryParameter("ty", deviceInfo.getAdvertisingId().udid);
        builder.appendQueryParameter("s", packageName);
        builder.appendQueryParameter("i", config.appId);
        // The slot parameter is left out entirely when no slot is known.
        if (slotId != null) {
            builder.appendQueryParameter("sl", slotId);
        }
        // Locale.US keeps the decimal separator a dot on any device locale; for example, a volume
        // of 0.5 becomes "0.500".
        builder.appendQueryParameter("v", String.format(Locale.US, "%.3f", deviceInfo.getVolumeRatio()));

        return builder.toString();
    }

    @Override
    public final String buildUrl(
            final String requestedAdType,
            final Ad ad,
            final FiveAdFormat fmt,
            final String impId,
            final long req_t,
            final boolean viewed,
            final int playedTime,
            @Nullable final Map<String, String> metaData) {
        final String packageName = context.getPackageName();

        final Uri.Builder builder = server("https://bc2.fivecdm.com", requestedAdType);

        builder.appendQueryParameter("sv", "20170810");
        builder.appendQueryParameter("pv", deviceInfo.getOsVersion());

        builder.appendQueryParameter("t", ad.ots);
        builder.appendQueryParameter("at", "" + ad.timestampMs);
        builder.appendQueryParameter("a", "" + ad.ccId.campaignId);
        builder.appendQueryParameter("av", "" + ad.ccId.campaignVersion);
        builder.appendQueryParameter("c", "" + ad.ccId.creativeId);
        builder.appendQueryParameter("af", "" + fmt.getCode());

        builder.appendQueryParameter("dt", "Android");
        builder.appendQueryParameter("ty", deviceInfo.getAdvertisingId().udid);
        builder.appendQueryParameter("s", packageName);
        builder.appendQueryParameter("i", config.appId);

        builder.appendQueryParameter("sl", impId);
        // Volume is reported only for a viewed ad; otherwise "0.000" is sent.
        builder.appendQueryParameter("v", String.format(Locale.US, "%.3f", viewed ? deviceInfo.getVolumeRatio() : 0.0));

        builder.appendQueryParameter("pt", String.valueOf(playedTime));
        builder.appendQueryParameter("it", String.valueOf(req_t));

        // Metadata is appended after the fixed parameters. Uri.Builder appends rather than
        // replaces, so a key that matches a fixed name appears twice.
        if (metaData != null) {
            for (final Map.Entry<String, String> i : metaData.entrySet()) {
                builder.appendQueryParameter(i.getKey(), i.getValue());
            }
        }

        return builder.toString();
    }

    @Override
    public final String buildUrl(final Collection<CcId> cachedAdInfos) {
        final AdId adId = deviceInfo.getAdvertisingId();

        final Uri.Builder builder = server("https://ad2.fivecdm.com", "ad");
        builder.appendQueryParameter("sv", "20170810");
        builder.appendQueryParameter("pv", deviceInfo.getOsVersion());
        builder.appendQueryParameter("dt", "Android");
        builder.appendQueryParameter("dv", deviceInfo.getAppVersion());
        builder.appendQueryParameter("hw", deviceInfo.getDeviceModel());
        builder.appendQueryParameter("cr", deviceInfo.getSimOperator());
        {
            final String wifi = deviceInfo.getConnectionType();
            // The connection type is sent only when DeviceInfo reports one.
            if (wifi != null) {
                builder.appendQueryParameter("wf", wifi);
            }
        }
        builder.appendQueryParameter("s", context.getPackageName());
        builder.appendQueryParameter("i", config.appId);

        builder.appendQueryParameter("sw", "" + deviceInfo.getScreenWidth());
        builder.appendQueryParameter("sh", "" + deviceInfo.getScreenHeight());
        builder.appendQueryParameter(
                "dpr", "" + String.format(Locale.US, "%.3f", deviceInfo.getScreenDensity()));

        {
            final StringBuilder buf = new StringBuilder();
            // Each code is written with a leading comma, and substring(1) drops the first one; for
            // example, codes 1 and 3 give ",1,3" and then "1,3". At least one format is required,
            // because substring(1) of an empty string throws.
            for (final FiveAdFormat format : config.formats) {
                buf.append(',');
                buf.append(format.getCode());
            }
            builder.appendQueryParameter("af", buf.toString().substring(1));
        }

        // Cached ads are listed so the server knows what the client already holds.
        builder.appendQueryParameter("cc", joinAdInfos(cachedAdInfos));
        builder.appendQueryParameter("v", String.format(Locale.US, "%.3f", deviceInfo.getVolumeRatio()));
        builder.appendQueryParameter("ty", adId.udid);

        // Wall-clock time at the moment the URL is built, in milliseconds.
        builder.appendQueryParameter(
                "rt", "" + System.currentTimeMillis());

        // "nt" is present only when the advertising id is marked do-not-track; it is never sent as
        // 0.
        if (adId.dontTrack) {
            builder.appendQueryParameter("nt", "1");
        }

        {
            final Locale localeObj = Locale.getDefault();
            // Locale.toString gives forms such as "en_US".
            builder.appendQueryParameter("l", localeObj.toString());
        }

        {
            // Latitude and longitude are sent only when the provider returns a location, using
            // Double's default text form.
            final Location location = locationSource.getLocation();
            if (location != null) {
                builder.appendQueryParameter(
                        "la", "" + location.getLatitude());
                builder.appendQueryParameter(
                        "lo", "" + location.getLongitude());
            }
        }

        if (config.isTest) {
            builder.appendQueryParameter("test", "1");
        }

        // Both NOT_INITIALIZED and UNAVAILABLE report 0. Any other state adds no "moat" parameter.
        switch (MoatAdapter.getState()) {
            case NOT_INITIALIZED:
            case UNAVAILABLE:
                builder.appendQueryParameter("moat", "0");
                break;
            case READY:
                builder.appendQueryParameter("moat", "1");
                break;
            case STARTED:
                builder.appendQueryParameter("moat", "2");
                break;
        }

        return builder.toString();
    }

    @Override
    public final String buildScriptUrl() {
        // This also goes through server(), so a configured serverUrl replaces the default script
        // host too.
        return server("https://cdn.adnetwork.example", "adsbyvendorwv.js").toString();
    }
}
