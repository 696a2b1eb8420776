package com.socdm.d.adgeneration.nativead;

import com.socdm.d.adgeneration.utils.AsyncTaskListener;
import com.socdm.d.adgeneration.utils.AsyncTaskUtils;
import com.socdm.d.adgeneration.utils.HttpURLConnectionTask;
import com.socdm.d.adgeneration.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** One native ad, built from its JSON (assets, "imptrackers", "link"). */
public class ADGNativeAd {
    private final List<String> imptrackers = new ArrayList<String>();

    public ADGNativeAd(JSONObject json) {
        JSONArray trackers = json.optJSONArray("imptrackers");
        for (int i = 0; trackers != null && i < trackers.length(); i++) {
            imptrackers.add(trackers.optString(i));
        }
    }

    /** The impression tracker URLs. */
    public List<String> getImptrackers() {
        return imptrackers;
    }

    /**
     * GETs each tracker URL in the background. The callers pass a flag (AJA false, Gunosy true) whose meaning they
     * don't tell; the trackers are fired the same way either way.
     */
    public static void callTrackers(List<String> trackers, boolean flag) {
        for (final String url : trackers) {
            AsyncTaskUtils.execute(new HttpURLConnectionTask(url, new AsyncTaskListener<String>() {
                @Override
                public void onSuccess(String result) {
                    LogUtils.d("tracker sent: " + url);
                }

                @Override
                public void onError(Exception e) {
                    LogUtils.w("tracker failed: " + url + ": " + e.getMessage());
                }
            }), new String[0]);
        }
    }
}
