package com.socdm.d.adgeneration;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.socdm.d.adgeneration.interstitial.ADGInterstitialListener;
import com.socdm.d.adgeneration.mediation.ADGNativeInterfaceChild;
import com.socdm.d.adgeneration.mediation.ADGNativeInterfaceChildListener;
import com.socdm.d.adgeneration.utils.AdIDUtils;
import com.socdm.d.adgeneration.utils.AsyncTaskListener;
import com.socdm.d.adgeneration.utils.AsyncTaskUtils;
import com.socdm.d.adgeneration.utils.HttpURLConnectionTask;
import com.socdm.d.adgeneration.utils.JsonUtils;
import com.socdm.d.adgeneration.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * The ad view of one location: requests an ad from the ad server (ADGSettings) with the query of its AdParams, and
 * shows the reply's HTML ad in a WebView, or runs the child adapters that the reply names, one after the other until
 * one loads. The ad page reports through ADGCheckListener whether it holds an ad or a filler by navigating to
 * "adg://isAd" or "adg://noAd"; any other navigation is a click, opened in the browser. A banner requests its next ad
 * every REFRESH_INTERVAL_MS from start until stop, leaving out the schedules that gave fillers. Events go to the
 * app's listener through InADGListener.
 */
public class ADG extends FrameLayout {
    /** How long a banner's ad stays before the next request. */
    public static final long REFRESH_INTERVAL_MS = 30000;

    private final AdParams adParams;
    private final boolean interstitial;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            load();
        }
    };
    private ADGListener appListener;
    private InADGListener listener = new InADGListener(null);
    private boolean running = false;
    private boolean loaded = false;
    /** Counts the requests, so that only the last one's reply is taken. */
    private int requests = 0;
    private ADGResponse response;
    private int nextChild;
    private ADGNativeInterfaceChild child;

    public ADG(Context context) {
        this(context, false);
    }

    /** An ad view whose ad, when interstitial, waits for the front's show and is not refreshed. */
    protected ADG(Context context, boolean interstitial) {
        super(context);
        this.interstitial = interstitial;
        adParams = new AdParams(context);
        AdIDUtils.fetch(context.getApplicationContext());
    }

    public void setLocationId(String locationId) {
        adParams.setLocationId(locationId);
    }

    /** How many ads a request asks for. */
    public void setAdCount(int count) {
        adParams.setAdCount(count);
    }

    public void setAdListener(ADGListener listener) {
        appListener = listener;
        this.listener = new InADGListener(listener);
    }

    /** Requests an ad, and for a banner keeps refreshing it until stop. */
    public void start() {
        running = true;
        load();
    }

    /** Stops the refresh and the current child adapter. */
    public void stop() {
        running = false;
        handler.removeCallbacks(refresh);
        if (child != null) {
            LogUtils.d(child.getClass().getSimpleName() + ": stopProcess");
            child.stopProcess();
        }
    }

    private void load() {
        handler.removeCallbacks(refresh);
        finishChild();
        loaded = false;
        String query = adParams.buildRequestParams();
        if (query == null) {
            failed(ADGConsts.ADGErrorCode.NEED_CONNECTION);
            return;
        }
        final int request = ++requests;
        AsyncTaskUtils.execute(new HttpURLConnectionTask(ADGSettings.getAdServerUrl() + "?" + query,
                new AsyncTaskListener<String>() {
                    @Override
                    public void onSuccess(String body) {
                        if (running && request == requests) {
                            received(new ADGResponse(JsonUtils.fromJson(body)));
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        LogUtils.w("ad request failed: " + e.getMessage());
                        if (running && request == requests) {
                            failed(ADGConsts.ADGErrorCode.COMMUNICATION_ERROR);
                        }
                    }
                }), new String[0]);
    }

    private void received(ADGResponse res) {
        response = res;
        if (res.isInvalidResponse()) {
            failed(ADGConsts.ADGErrorCode.NO_AD);
        } else if (res.getMediations().length() > 0) {
            nextChild = 0;
            runNextChild();
        } else {
            WebView page = new WebView(getContext());
            page.getSettings().setJavaScriptEnabled(true);
            page.setWebViewClient(new AdPageClient(new PageCheck(this)));
            addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            page.loadDataWithBaseURL(ADGSettings.getAdServerUrl(), res.getAd() + res.getBeacon(), "text/html", "UTF-8",
                    null);
        }
    }

    /** The page holds an ad. */
    private void pageAd() {
        loaded = true;
        listener.onReceiveAd();
        scheduleRefresh();
    }

    /** The page holds a filler: its schedule is left out of the next requests, up to the filler limit. */
    private void pageFiller() {
        adParams.addScheduleId(response);
        if (adParams.shouldClearScheduleId(response)) {
            adParams.clearScheduleId();
        }
        listener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.RECEIVED_FILLER);
        scheduleRefresh();
    }

    private void failed(ADGConsts.ADGErrorCode code) {
        listener.onFailedToReceiveAd(code);
        scheduleRefresh();
    }

    private void scheduleRefresh() {
        handler.removeCallbacks(refresh);
        if (running && !interstitial) {
            handler.postDelayed(refresh, REFRESH_INTERVAL_MS);
        }
    }

    /** Tries the reply's adapters from the next one on; a failed reply when none loads. */
    private void runNextChild() {
        JSONArray mediations = response.getMediations();
        while (nextChild < mediations.length()) {
            JSONObject mediation = mediations.optJSONObject(nextChild++);
            String className = mediation == null ? "" : mediation.optString("className");
            ADGNativeInterfaceChild c;
            try {
                c = (ADGNativeInterfaceChild) Class.forName(className).newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException e) {
                LogUtils.w("no adapter " + className + ": " + e);
                continue;
            }
            c.context = getContext();
            c.listener = new ChildListener(c);
            c.adId = mediation.optString("adId");
            c.param = mediation.optString("param");
            c.container = this;
            // A native ad's impression is counted when the ad reaches the app.
            c.trackImpressions = true;
            ViewGroup.LayoutParams size = getLayoutParams();
            c.width = size != null && size.width > 0 ? size.width : getWidth();
            c.height = size != null && size.height > 0 ? size.height : getHeight();
            String name = c.getClass().getSimpleName();
            child = c;
            LogUtils.d(name + ": checkOSVersion, loadProcess");
            if (c.checkOSVersion() && c.loadProcess()) {
                if (child == c && !interstitial) {
                    startChild();
                }
                return;
            }
            LogUtils.d(name + ": declined");
            if (child == c) {
                child = null;
            }
        }
        failed(ADGConsts.ADGErrorCode.NO_AD);
    }

    /** Starts the loaded child adapter; false when there is none. */
    protected boolean startChild() {
        if (child == null) {
            return false;
        }
        LogUtils.d(child.getClass().getSimpleName() + ": startProcess");
        child.startProcess();
        return true;
    }

    private void finishChild() {
        if (child != null) {
            LogUtils.d(child.getClass().getSimpleName() + ": finishProcess");
            child.finishProcess();
            child = null;
        }
        removeAllViews();
    }

    /** Whether an ad has arrived since the last request. */
    protected boolean isLoaded() {
        return loaded;
    }

    /** Tells an interstitial listener that the ad has closed. */
    protected void closeInterstitial() {
        loaded = false;
        if (appListener instanceof ADGInterstitialListener) {
            ((ADGInterstitialListener) appListener).onCloseInterstitial();
        }
    }

    /** Passes a child adapter's events on while it is the current one. */
    private class ChildListener extends ADGNativeInterfaceChildListener {
        private final ADGNativeInterfaceChild owner;

        ChildListener(ADGNativeInterfaceChild owner) {
            this.owner = owner;
        }

        @Override
        public void onReceiveAd() {
            if (owner == child) {
                loaded = true;
                listener.onReceiveAd();
                scheduleRefresh();
            }
        }

        @Override
        public void onReceiveAd(Object ad) {
            if (owner == child) {
                loaded = true;
                listener.onReceiveAd(ad);
                scheduleRefresh();
            }
        }

        @Override
        public void onReceiveAd(Object[] ads) {
            if (owner == child) {
                loaded = true;
                listener.onReceiveAd(ads);
                scheduleRefresh();
            }
        }

        /** Finishes the adapter and tries the next one, unless failures have reached the listener's limit. */
        @Override
        public void onFailedToReceiveAd() {
            if (owner == child) {
                finishChild();
                listener.onFailedToReceiveAdIfNotExceedLimitCallback(new InADGListener.ListenerCallback() {
                    @Override
                    public void invoke() {
                        runNextChild();
                    }
                });
            }
        }

        @Override
        public void onClickAd() {
            if (owner == child) {
                listener.onClickAd();
            }
        }

        @Override
        public void onShowInterstitial() {
            if (owner == child) {
                LogUtils.d(owner.getClass().getSimpleName() + ": onShowInterstitial");
            }
        }

        @Override
        public void onCloseInterstitial() {
            if (owner == child) {
                closeInterstitial();
            }
        }

        @Override
        public void onCompleteRewardAd(Map params) {
            if (owner == child) {
                listener.onCompleteRewardAd();
            }
        }
    }

    /** The page's isAd/noAd, held weakly by the page. */
    private static final class PageCheck extends ADGCheckListener {
        PageCheck(ADG ad) {
            super(ad);
        }

        @Override
        public void isAd(ADG ad) {
            ad.pageAd();
        }

        @Override
        public void noAd(ADG ad) {
            ad.pageFiller();
        }
    }

    private final class AdPageClient extends WebViewClient {
        private final AdCheckListener check;

        AdPageClient(AdCheckListener check) {
            this.check = check;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ("adg://isAd".equalsIgnoreCase(url)) {
                check.isAd();
            } else if ("adg://noAd".equalsIgnoreCase(url)) {
                check.noAd();
            } else {
                listener.onClickAd();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtils.w("no activity for " + url);
                }
            }
            return true;
        }
    }
}
