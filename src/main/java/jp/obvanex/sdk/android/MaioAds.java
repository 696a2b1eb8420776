package jp.obvanex.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point. init fetches the media's config and zones from the ad server and caches each zone's
 * creative; show plays a zone's cached ad full screen in AdFullscreenActivity. Events reach the listener on the
 * main thread.
 */
public final class MaioAds {
    private static String serverUrl = "https://adserver.example/obvanex";
    private static boolean adTestMode = false;
    /** The application context that the ads are shown from: that of the activity init was given. */
    private static Context appContext;

    static volatile MaioAdsListenerInterface listener;
    static volatile MediaInfo media;
    static final Map<String, AdZone> zones = new ConcurrentHashMap<>();
    static final ViewLogSender viewLogSender = new ViewLogSender();

    private MaioAds() {
    }

    /** The ad server's base URL. */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    /** Test mode: the ad server delivers test ads, and view logs and clicks say so. Set it before init. */
    public static void setAdTestMode(boolean adTestMode) {
        MaioAds.adTestMode = adTestMode;
    }

    /** Starts the SDK for the media: its config, zones and creatives load on a worker thread. */
    public static void init(Activity activity, final String mediaId, MaioAdsListener listener) {
        AppContextHolder.setContext(activity.getApplicationContext());
        MaioAds.appContext = activity.getApplicationContext();
        MaioAds.listener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                load(mediaId);
            }
        }).start();
    }

    public static void setMaioAdsListener(MaioAdsListener listener) {
        MaioAds.listener = listener;
    }

    /** Whether the zone's ad is cached and can be shown; safe on any thread. */
    public static boolean canShow(String zoneId) {
        AdZone zone = zones.get(zoneId);
        return zone != null && zone.ready;
    }

    /** Opens the zone's ad full screen, when it can be shown. */
    public static void show(String zoneId) {
        if (canShow(zoneId)) {
            appContext.startActivity(new Intent(appContext, AdFullscreenActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(AdFullscreenActivity.EXTRA_ZONE, zoneId));
        }
    }

    private static void load(String mediaId) {
        try {
            String url = String.format("%s/media?media_id=%s&ad_deliver_test=%s&plt=%s&appid=%s&gaid=%s&sdkv=1.0.7",
                    serverUrl, URLEncoder.encode(mediaId, "UTF-8"), adTestMode, DeviceInfo.getPlatform(),
                    DeviceInfo.getAppId(), DeviceInfo.getAdvertisingId());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = open(url)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject response = new JSONObject(body.toString("UTF-8"));
            media = new MediaInfo(response, adTestMode);
            JSONArray list = response.getJSONArray("zones");
            zones.clear();
            for (int i = 0; i < list.length(); i++) {
                AdZone zone = new AdZone(list.getJSONObject(i));
                zones.put(zone.zoneEid, zone);
            }
        } catch (IOException | JSONException e) {
            LogUtil.report("Media config error.", mediaId, "ErroCode(init)", e);
            notifyFailed(FailNotificationReason.RESPONSE, null);
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitialized();
            }
        });
        for (AdZone zone : zones.values()) {
            if (zone.creative == null) {
                notifyFailed(FailNotificationReason.AD_STOCK_OUT, zone.zoneEid);
                continue;
            }
            try {
                zone.creative.cache();
                zone.ready = true;
                notifyChangedCanShow(zone.zoneEid, true);
            } catch (IOException e) {
                LogUtil.report("Creative not cached.", zone.creative.creativeId, "ErroCode(creative)", e);
                SelectResult.notifyFailure(FailNotificationReason.VIDEO, zone.creative.creativeId);
            }
        }
    }

    /** A GET of the URL; the body of a 200 answer, else an IOException. */
    static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        return connection.getInputStream();
    }

    static void notifyChangedCanShow(final String zoneId, final boolean newValue) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onChangedCanShow(zoneId, newValue);
            }
        });
    }

    static void notifyFailed(final FailNotificationReason reason, final String zoneId) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(reason, zoneId);
            }
        });
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }
}
