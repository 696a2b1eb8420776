/*
 * Shows an HTML ad in a WebView inside the container and loads its beacon HTML in a second WebView
 * once both the ad response and startProcess have happened. loadProcess configures adWebView,
 * requests JSON from the ad server, wraps the ad markup in a page, adds the view to the container
 * and reports to the listener. started and response are shared: callBeacon runs from startProcess
 * and from load success and returns early until both are set, so either call order fires the
 * beacon. MyWebViewClient sends link taps to an external app, and MyWebChromeClient routes pop-up
 * windows the same way. finishProcess destroys both WebViews and is called on invalid responses
 * and from errorProcess.
 */
package com.socdm.d.adgeneration.mediation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.socdm.d.adgeneration.ADGResponse;
import com.socdm.d.adgeneration.ADGSettings;
import com.socdm.d.adgeneration.utils.AsyncTaskListener;
import com.socdm.d.adgeneration.utils.AsyncTaskUtils;
import com.socdm.d.adgeneration.utils.HttpURLConnectionTask;
import com.socdm.d.adgeneration.utils.JsonUtils;

import org.json.JSONObject;

public class SideMenuMediation extends ADGNativeInterfaceChild {
    private HttpURLConnectionTask loadTask = null;
    private ADGResponse response = null;
    private WebView adWebView = null;
    private WebView beaconWebView = null;
    private boolean beaconReady = false;
    /**
     * Set by startProcess; callBeacon does nothing while it is false.
     */
    private boolean started = false;

    /**
     * Intercepts every navigation: a valid URL is counted as a click and opened outside the app,
     * and returning true stops the WebView from loading any URL itself, including invalid ones.
     */
    private class MyWebViewClient extends WebViewClient {
        private SideMenuMediation mediation;

        private MyWebViewClient() {
            mediation = SideMenuMediation.this;
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (URLUtil.isValidUrl(url)) {
                listener.onClickAd();
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                // Needed so the activity can be started from a context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // The click has already been reported even if no app can handle the URL.
                    e.printStackTrace();
                }
            }
            return true;
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        private SideMenuMediation mediation;

        private MyWebChromeClient() {
            mediation = SideMenuMediation.this;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            boolean result = super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            if (!isDialog) {
                WebView newWebView = new WebView(view.getContext());
                WebViewClient webClient = mediation.new MyWebViewClient();
                newWebView.setWebViewClient(webClient);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    result = true;
            }
            return result;
        }
    }


    /**
     * Swallows failures so teardown still reaches destroy.
     */
    private static void stopWebView(WebView view) {
        try {
            view.stopLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True on API level 7 and later.
     */
    public boolean checkOSVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1;
    }

    public void callBeacon() {
        if (!started || this.response == null)
            return;
        if (!this.response.isInvalidResponse()) {
            // Builds a new beacon WebView on each call and loads the beacon markup with an empty
            // base URL.
            this.beaconWebView = new WebView(this.context);
            String beacon = this.response.getBeacon();
            this.beaconWebView.loadDataWithBaseURL("", beacon, "text/html", "UTF-8", "");
            this.beaconReady = false;
        }
    }

    public void startProcess() {
        started = true;
        callBeacon();
    }

    public boolean loadProcess() {
        this.adWebView = new WebView(this.context);
        this.adWebView.setHorizontalScrollBarEnabled(false);
        this.adWebView.setVerticalScrollBarEnabled(false);
        // Clears the cache, including files on disk, so each load does not reuse cached content.
        this.adWebView.clearCache(true);
        this.adWebView.getSettings().setSupportMultipleWindows(true);
        this.adWebView.getSettings().setJavaScriptEnabled(true);
        // Forces software rendering only on API 16 exactly.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN)
            this.adWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.adWebView.setWebViewClient(new MyWebViewClient());
        this.adWebView.setWebChromeClient(new MyWebChromeClient());

        // Requests the side-menu position in json2 format for this ad id.
        this.loadTask = new HttpURLConnectionTask(ADGSettings.getAdServerUrl() + "?posall=sidemenu&t=json2&id=" + this.adId, new AsyncTaskListener() {

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                SideMenuMediation.this.listener.onFailedToReceiveAd();
            }

            @Override
            public void onSuccess(Object result) {
                String response = (String) result;
                // A null result or any NullPointerException raised while building or showing the
                // ad is reported as a failure; other exception types are not caught here.
                try {
                    JSONObject json = JsonUtils.fromJson(response);
                    SideMenuMediation.this.response = new ADGResponse(json);
                    if (SideMenuMediation.this.response.isInvalidResponse()) {
                        // Destroys the adWebView prepared in loadProcess before reporting the
                        // failure.
                        SideMenuMediation.this.finishProcess();
                        SideMenuMediation.this.listener.onFailedToReceiveAd();
                    } else {
                        // The CSS removes margins and stretches linked images to the view width
                        // while keeping their aspect ratio; the viewport meta matches the device
                        // width.
                        String html = "<html><head><style>* {margin:0;padding:0;} a img {display:block;width: 100%;height:auto;max-width:100%;max-height:100%;}</style><meta name=\"viewport\" content=\"width=device-width\" /></head><body>"
                                + SideMenuMediation.this.response.getAd() + "</body></html>";
                        SideMenuMediation.this.adWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
                        // width and height are unboxed here, so a null size throws and is reported
                        // through the catch above.
                        SideMenuMediation.this.container.addView(SideMenuMediation.this.adWebView, new FrameLayout.LayoutParams(SideMenuMediation.this.width.intValue(), SideMenuMediation.this.height.intValue()));
                        // Handles the case where startProcess ran before the response arrived.
                        if (SideMenuMediation.this.started)
                            SideMenuMediation.this.callBeacon();
                        SideMenuMediation.this.listener.onReceiveAd();
                    }
                } catch (NullPointerException e) {
                    SideMenuMediation.this.listener.onFailedToReceiveAd();
                }
            }

        });
        AsyncTaskUtils.execute(this.loadTask, new String[0]);
        return true;
    }

    public void stopProcess() {
    }

    public void errorProcess(Exception exception) {
        // Runs the parent's error handling, then tears down both WebViews.
        super.errorProcess(exception);
        finishProcess();
    }

    public void finishProcess() {
        if (this.adWebView != null) {
            stopWebView(this.adWebView);
            // Detaches the view before destroying it, so the container does not keep a destroyed
            // WebView.
            if (this.container != null)
                this.container.removeView(this.adWebView);
            this.adWebView.destroy();
        }
        if (this.beaconWebView != null) {
            stopWebView(this.beaconWebView);
            this.beaconWebView.destroy();
        }
        // Clearing the fields makes a repeat call do nothing.
        this.adWebView = null;
        this.beaconWebView = null;
    }

}
