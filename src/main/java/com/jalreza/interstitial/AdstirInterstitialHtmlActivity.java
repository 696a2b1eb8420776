/*
 * Builds a full-screen layout with a WebView showing the HTML from the launching intent and a
 * close button in the top end corner. On creation it sends the impression beacons on a background
 * thread and broadcasts SHOW. Each link the page tries to open is broadcast as a CLICK and opened
 * outside the activity. When the activity is destroyed, it broadcasts CLOSE. Every broadcast
 * carries the class id from the intent so that the receiver can match it to its ad.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.jalreza.common.Http;
import com.jalreza.common.Intent;

import java.util.ArrayList;

/**
 * Shows an HTML interstitial full screen with a close button. It fires the impression beacons when
 * shown, opens clicked links outside, and tells AdstirInterstitialHtmlAd of the show, each click
 * and the close by broadcast.
 */
public class AdstirInterstitialHtmlActivity extends Activity {
    /**
     * Copied from the launching intent and sent back with each broadcast.
     */
    private String classId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.content.Intent intent = getIntent();
        classId = intent.getStringExtra(AdstirInterstitialHtmlAd.THIS_CLASS_ID);
        final String mediaId = intent.getStringExtra(AdstirInterstitialHtmlAd.MEDIA_ID);
        // Defaults to 0 when the intent has no spot number.
        final int spotNo = intent.getIntExtra(AdstirInterstitialHtmlAd.SPOT_NO, 0);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation counts as a click, including any the page starts without the
                // user, and returning true keeps the ad page in place.
                broadcast(AdstirInterstitialHtmlAd.InterstitialHtmlAction.CLICK);
                Intent.send(AdstirInterstitialHtmlActivity.this, android.content.Intent.ACTION_VIEW, url, null, mediaId, spotNo);
                return true;
            }
        });
        // With a null base URL, relative links in the HTML cannot resolve.
        web.loadDataWithBaseURL(null, intent.getStringExtra(AdstirInterstitialHtmlAd.HTML), "text/html", "UTF-8", null);
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button close = new Button(this);
        close.setText("×");
        // Closing only finishes the activity; CLOSE is sent from onDestroy.
        close.setOnClickListener(v -> finish());
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);

        final ArrayList<String> beacons = intent.getStringArrayListExtra(AdstirInterstitialHtmlAd.BEACONS);
        final String ua = Http.getUA(this);
        // Beacons are sent off the main thread, where Android forbids network access; they are
        // fire-and-forget, with nothing reading the results.
        new Thread(() -> {
            if (beacons != null) for (String beacon : beacons) Http.getHttp(beacon, 10, ua);
        }).start();
        broadcast(AdstirInterstitialHtmlAd.InterstitialHtmlAction.SHOW);
    }

    @Override
    protected void onDestroy() {
        // Sent for every destruction, whether from the close button, the back key or the system.
        broadcast(AdstirInterstitialHtmlAd.InterstitialHtmlAction.CLOSE);
        super.onDestroy();
    }

    /**
     * Setting the package keeps the broadcast within this app.
     */
    private void broadcast(AdstirInterstitialHtmlAd.InterstitialHtmlAction action) {
        sendBroadcast(new android.content.Intent(AdstirInterstitialHtmlAd.ADSTIR_INTERSTITIAL_HTML_ACTION)
                .setPackage(getPackageName())
                .putExtra(AdstirInterstitialHtmlAd.THIS_CLASS_ID, classId)
                .putExtra(AdstirInterstitialHtmlAd.ADSTIR_INTERSTITIAL_HTML_ACTION, action));
    }
}
