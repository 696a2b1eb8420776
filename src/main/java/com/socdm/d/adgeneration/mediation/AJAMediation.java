/*
 * Requests a native ad over HTTP and turns the first ad in the JSON reply into an ADGNativeAd.
 * loadProcess reads format, count and offset from the inherited param JSON, builds the request URL
 * and hands it to an asynchronous HTTP task. The callback maps the reply's content fields into a
 * six-asset native-ad map, reports it through listener, and fires impression trackers when
 * trackImpressions is set. An empty body, a missing field, an empty ads list and a transport error
 * each end in listener.onFailedToReceiveAd. The start, stop and finish hooks do nothing, so the
 * whole lifecycle happens inside loadProcess.
 */
package com.socdm.d.adgeneration.mediation;

import android.os.Build;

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
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AJAMediation extends ADGNativeInterfaceChild {

    /**
     * Opt-out flag and advertising ID are read again on every load. This adId hides the inherited
     * ad spot ID, which is why the URL uses super.adId for ad_spot.
     */
    private boolean optedOut;
    private String adId;

    @Override
    public boolean checkOSVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Override
    public void startProcess() {}

    @Override
    public void finishProcess() {}

    @Override
    public void stopProcess() {}

    @Override
    public boolean loadProcess() {
        LogUtils.d("load process");

        optedOut = AdIDUtils.getAdOptOut();
        // When the user has opted out, the advertising ID is never fetched and an empty string is
        // sent instead.
        adId = !optedOut ? AdIDUtils.getAdID() : "";

        // Each line parses param again. A missing key gives an empty string from optString, so
        // that query parameter is sent blank rather than left out.
        final String format = JsonUtils.fromJson(this.param).optString("format");
        final String count  = JsonUtils.fromJson(this.param).optString("count");
        final String offset = JsonUtils.fromJson(this.param).optString("offset");

        // Protocol is fixed at 3 and os_name at android, and the booleans print as true or false.
        // Locale.US keeps the %d digits ASCII whatever the device locale is.
        final String url = ADGSettings.rebase(String.format(Locale.US, "https://ad.amanad.adtdp.com/ad?ad_spot=%s&format=%s&count=%s&offset=%s&protocol=%d&os_name=%s&optout=%s&test_flag=%s&uids.gaid=%s",
                super.adId, format, count, offset, 3, "android", optedOut, this.enableTestMode, adId));
        // loadProcess returns true once the task is handed over. Whether an ad arrives is known
        // only through the listener callbacks below.
        AsyncTaskUtils.execute(new HttpURLConnectionTask(url, new AsyncTaskListener<String>() {
            @Override
            public void onSuccess(String result) {
                ADGNativeAd ad = null;

                try {
                    if (result == null || result.equals("")) {
                        LogUtils.w("ad not found.");
                        listener.onFailedToReceiveAd();
                        return;
                    }

                    JSONObject json = JsonUtils.fromJson(result);
                    // getJSONArray throws JSONException when ads is absent, which lands in the
                    // catch and reports failure.
                    JSONArray adsArray = json.getJSONArray("ads");

                    // Only the first ad is used even if the reply holds several. An empty array
                    // leaves ad null, which falls through to the failure branch.
                    if (adsArray != null && adsArray.length() > 0) {
                        JSONObject adArray = (JSONObject) adsArray.get(0);

                        // Click link in the shape ADGNativeAd reads: an empty ext, the ad's
                        // click_url, and no click trackers.
                        final Map link = new HashMap();
                        final Map ext = new HashMap();
                        link.put("ext", ext);
                        link.put("url", adArray.getString("click_url"));
                        link.put("clicktrackers", null);
                        link.put("postClicktrackers", null);

                        final Map nativead = new HashMap();
                        final JSONObject content = adArray.getJSONObject("content");
                        // Asset ids 1 to 6 hold title, card image, square image, icon, description
                        // and link text. The icon asset keeps only its id, since no icon field is
                        // read from the reply.
                        Map titleasset = createAsset(1);
                        Map cardasset = createAsset(2);
                        Map squareasset = createAsset(3);
                        Map iconasset = createAsset(4);
                        Map discriptionasset = createAsset(5);
                        Map linkasset = createAsset(6);
                        titleasset.put("title", new HashMap() {{put("text", content.getString("title"));}});
                        // Image sizes are fixed at 576 by 304 for the card and 300 by 300 for the
                        // square image; they are not taken from the reply.
                        cardasset.put("img", new HashMap() {{
                            put("w", 576);
                            put("h", 304);
                            put("url", content.getString("img_card"));
                        }});
                        squareasset.put("img", new HashMap() {{
                            put("w", 300);
                            put("h", 300);
                            put("url", content.getString("img_square"));
                        }});
                        discriptionasset.put("data", new HashMap() {{
                            put("value", content.getString("description"));
                        }});
                        linkasset.put("data", new HashMap() {{
                            put("value", content.getString("link_text"));
                        }});
                        nativead.put("assets", Arrays.asList(titleasset, cardasset, squareasset, iconasset, discriptionasset, linkasset));
                        nativead.put("imptrackers", Collections.singletonList(adArray.getString("imp_url")));
                        nativead.put("link", link);
                        nativead.put("var", 1);
                        nativead.put("nativeadtype", ADGNativeAdType.AmebaJointAlliance.name());

                        ad = new ADGNativeAd(JsonUtils.mapToJson(nativead));

                    }

                    if (ad == null) {
                        LogUtils.w("ad not found.");
                        listener.onFailedToReceiveAd();
                        return;
                    }

                    // The ad is delivered before any impression tracker fires, and the trackers
                    // fire only when trackImpressions is set.
                    listener.onReceiveAd(ad);

                    if (AJAMediation.this.trackImpressions) {
                        ADGNativeAd.callTrackers(ad.getImptrackers(), false);
                    }

                } catch (JSONException e) {
                    // Any missing field such as title or img_card makes getString throw, so a
                    // partial ad is never delivered.
                    LogUtils.d(e.getMessage());
                    e.printStackTrace();
                    listener.onFailedToReceiveAd();
                }

            }

            @Override
            public void onError(Exception e) {
                // Transport errors are logged at debug level and reported the same way as an empty
                // reply.
                LogUtils.d(e.getMessage());
                listener.onFailedToReceiveAd();
            }
        }), new String[]{});
        return true;
    }

    /**
     * Returns a mutable map holding only the asset id, so callers can add the title, img or data
     * entry.
     */
    static Map createAsset(final int id) {
        Map ret = new HashMap();
        ret.put("id", id);
        return ret;
    }

}
