package com.socdm.d.adgeneration.nativead;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.socdm.d.adgeneration.utils.AsyncTaskListener;
import com.socdm.d.adgeneration.utils.AsyncTaskUtils;
import com.socdm.d.adgeneration.utils.HttpURLConnectionTask;
import com.socdm.d.adgeneration.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One native ad, built from its JSON: "assets" (each with its "id": 1 the title, 5 the description), "imptrackers",
 * and "link" ("url", and "clicktrackers" and "postClicktrackers", fired on a click).
 */
public class ADGNativeAd {
    private final List<String> imptrackers = new ArrayList<String>();
    private final List<String> clicktrackers = new ArrayList<String>();
    private ADGTitle title = new ADGTitle(null);
    private ADGData description = new ADGData(null);
    private final String url;

    public ADGNativeAd(JSONObject json) {
        addAll(imptrackers, json.optJSONArray("imptrackers"));
        JSONArray assets = json.optJSONArray("assets");
        for (int i = 0; assets != null && i < assets.length(); i++) {
            JSONObject asset = assets.optJSONObject(i);
            if (asset != null && asset.optInt("id") == 1) {
                title = new ADGTitle(asset.optJSONObject("title"));
            } else if (asset != null && asset.optInt("id") == 5) {
                description = new ADGData(asset.optJSONObject("data"));
            }
        }
        JSONObject link = json.optJSONObject("link");
        url = link == null ? "" : link.optString("url");
        if (link != null) {
            addAll(clicktrackers, link.optJSONArray("clicktrackers"));
            addAll(clicktrackers, link.optJSONArray("postClicktrackers"));
        }
    }

    private static void addAll(List<String> list, JSONArray urls) {
        for (int i = 0; urls != null && i < urls.length(); i++) {
            list.add(urls.optString(i));
        }
    }

    public ADGTitle getTitle() {
        return title;
    }

    public ADGData getDescription() {
        return description;
    }

    /** The impression tracker URLs. */
    public List<String> getImptrackers() {
        return imptrackers;
    }

    /** A tap on the app's view of the ad opens the ad's link in the browser and fires its click trackers. */
    public void setClickEvent(final Context context, View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtils.w("no activity for " + url);
                }
                callTrackers(clicktrackers, false);
            }
        });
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
