/*
 * Fetches one native ad from a remote ad endpoint and turns it into the native-response map from
 * which an ADGNativeAd is built. loadProcess builds the request URL from the "version" and
 * "mediaid" values in the JSON param, the ad id and the advertising ID, then runs an HTTP task in
 * the background and returns at once. On success the first ad in the "response" array is mapped
 * into assets, a click link and tracker URLs that share bidId, impId and clickId. Every failure
 * path calls onFailedToReceiveAd, and the other lifecycle methods do nothing.
 */
package com.socdm.d.adgeneration.mediation;

import com.socdm.d.adgeneration.ADGSettings;
import com.socdm.d.adgeneration.nativead.ADGNativeAd;
import com.socdm.d.adgeneration.nativead.ADGNativeAdType;
import com.socdm.d.adgeneration.utils.AdIDUtils;
import com.socdm.d.adgeneration.utils.AsyncTaskListener;
import com.socdm.d.adgeneration.utils.AsyncTaskUtils;
import com.socdm.d.adgeneration.utils.HttpURLConnectionTask;
import com.socdm.d.adgeneration.utils.JsonUtils;
import com.socdm.d.adgeneration.utils.LogUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GunosyAdsMediation extends ADGNativeInterfaceChild {
    private String userId;
    UUID impId;
    UUID clickId;
    String bidId;

    /**
     * Builds an asset entry holding only its numeric id; the caller then adds the typed payload
     * under a second key ("title", "img" or "data").
     */
    static Map createIdMap(int i) {
        Map map = new HashMap();
        map.put("id", i);
        return map;
    }

    public void startProcess() {
    }

    public boolean loadProcess() {
        LogUtils.d("load process");
        // userId is null when the user opted out, so the URL below falls back to "NO_USER_ID"; an
        // empty ID gets the same placeholder.
        userId = !AdIDUtils.getAdOptOut() ? AdIDUtils.getAdID() : null;
        // The param JSON is parsed once per value; optString yields an empty string for a missing
        // key, so the URL is still formed.
        String url = ADGSettings.rebase(String.format("http://adntokyo.gunosy.com/adn/%s/android_show?media_id=%s&frame_id=%s&user_id=%s",
                JsonUtils.fromJson(this.param).optString("version"),
                JsonUtils.fromJson(this.param).optString("mediaid"),
                this.adId,
                userId != null && !userId.equals("") ? userId : "NO_USER_ID"
        ));
        // The result reaches the caller only through these listener callbacks, since loadProcess
        // returns true before the request finishes.
        HttpURLConnectionTask task = new HttpURLConnectionTask(url, new AsyncTaskListener() {
            @Override
            public void onError(Exception e) {
                LogUtils.d(e.getMessage());
                GunosyAdsMediation.this.listener.onFailedToReceiveAd();
            }

            @Override
            public void onSuccess(Object result) {
                String response = (String) result;
                // A null or empty body is reported as a failure without attempting to parse it.
                if (response == null || response.equals("")) {
                    LogUtils.d("result is null");
                    GunosyAdsMediation.this.listener.onFailedToReceiveAd();
                    return;
                }
                try {
                    // Only the first ad is used; a missing or empty "response" array throws
                    // JSONException, which is handled by the catch below.
                    JSONObject ad = (JSONObject) JsonUtils.fromJson(response).getJSONArray("response").get(0);
                    bidId = ad.getString("bid_id");
                    // Fresh ids for each loaded ad: clickId replaces {CLICK_ID} in the landing
                    // URL, and both ids go into the tracker URLs next to bidId.
                    impId = UUID.randomUUID();
                    clickId = UUID.randomUUID();
                    Map<String, Object> nativeResponse = new HashMap<String, Object>();
                    Map<String, Object> link = new HashMap<String, Object>();
                    link.put("ext", new HashMap<String, Object>());
                    link.put("url", ad.getString("url").replace("{CLICK_ID}", clickId.toString()));
                    link.put("postClicktrackers", Collections.singletonList(ADGSettings.rebase(String.format("http://adntokyo.gunosy.com/adn/click?bid_id=%s&imp_id=%s&click_id=%s", bidId, impId, clickId))));

                    // Ids 1 to 6 label the asset slots; bottom (6) gets no payload and is sent
                    // with only its id.
                    final Map title = createIdMap(1);
                    final Map image1 = createIdMap(2);
                    final Map image2 = createIdMap(3);
                    final Map sponsor = createIdMap(4);
                    final Map body = createIdMap(5);
                    final Map bottom = createIdMap(6);

                    // The getString calls inside these initializer blocks throw JSONException for
                    // a missing key, and it propagates to the catch below.
                    title.put("title", new HashMap<String, Object>() {{
                        put("text", ad.getString("title"));
                    }});
                    image1.put("img", new HashMap<String, Object>() {{
                        // The image sizes are fixed here rather than read from the response.
                        put("w", 600);
                        put("h", 360);
                        put("url", ad.getString("big_image"));
                    }});
                    image2.put("img", new HashMap<String, Object>() {{
                        put("w", 160);
                        put("h", 160);
                        put("url", ad.getString("small_image"));
                    }});
                    sponsor.put("data", new HashMap<String, Object>() {{
                        put("value", ad.getString("pr_sponsor_text"));
                    }});
                    body.put("data", new HashMap<String, Object>() {{
                        put("value", ad.getString("content"));
                    }});

                    // The list order follows ids 1 to 6.
                    nativeResponse.put("assets", Arrays.asList(title, image1, image2, sponsor, body, bottom));
                    nativeResponse.put("imptrackers", Collections.singletonList(ADGSettings.rebase(String.format("http://adntokyo.gunosy.com/adn/impression?bid_id=%s&imp_id=%s", bidId, impId))));
                    nativeResponse.put("link", link);
                    nativeResponse.put("var", 1);
                    nativeResponse.put("nativeadtype", ADGNativeAdType.GunosyAds.name());

                    ADGNativeAd nativeAd = new ADGNativeAd(JsonUtils.mapToJson(nativeResponse));

                    GunosyAdsMediation.this.listener.onReceiveAd(nativeAd);
                    // Impression trackers fire straight after the ad is delivered, but only when
                    // trackImpressions is set.
                    if (GunosyAdsMediation.this.trackImpressions)
                        ADGNativeAd.callTrackers(nativeAd.getImptrackers(), true);
                } catch (JSONException e) {
                    LogUtils.d(e.getMessage());
                    e.printStackTrace();
                    GunosyAdsMediation.this.listener.onFailedToReceiveAd();
                }
            }
        });
        AsyncTaskUtils.execute(task, new String[0]);
        return true;
    }

    public void finishProcess() {
    }

    public void stopProcess() {
    }

}
