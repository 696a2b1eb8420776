/*
 * Fills an ad's HTML template with fixed macro URLs and local resource paths, then loads it into a
 * WebView whose client catches those URLs and turns them into click, answer, close or error
 * callbacks. The static bind does the wiring for any WebView, while the presenter methods use it
 * on a WebView of their own and route the callbacks to the AdController with the player's current
 * position. Callers must call prepare before start; start only reveals the view that prepare built
 * hidden, and destroy detaches and frees it. Layout changes rescale the page so the content's own
 * width fills the view.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Shows an ad's HTML content in a WebView. The page reports its actions by opening the macro URLs
 * that the same macros as FiveAdInFeed's template give it: {{click-url}}, {{close-url}} and
 * {{answer-url}} (with "?ch=" and the choice appended); {{resource:ID}} gives the local file of a
 * shared resource. As a presenter it shows the HTML prompt over the player's root layout after the
 * movie.
 */
final class HtmlBinder implements AdPresenter {
    /**
     * These URLs are never fetched: the client below intercepts them by exact match (click, close)
     * or prefix (answer) and returns true.
     */
    private static final String CLICK_URL = "https://macro.ads.example/click";
    private static final String CLOSE_URL = "https://macro.ads.example/close";
    private static final String ANSWER_URL = "https://macro.ads.example/answer";

    /**
     * What the page asked for.
     */
    interface ClickCallback {
        void onClick();

        void onAnswer(int choice);

        void onError(Throwable throwable);

        void onClose();
    }

    private final Context context;
    private final AdPlayer player;
    private final FrameLayout rootLayout;
    private final AdController controller;
    private final Ad.AdCreative.HtmlContent content;
    @Nullable
    private WebView webView;

    HtmlBinder(Context context, SizedAd sizedAd, AdPlayer player, FrameLayout rootLayout,
               FrameLayout overlayLayout, AdController controller, Ad.AdCreative.HtmlContent content) {
        this.context = context;
        this.player = player;
        this.rootLayout = rootLayout;
        this.controller = controller;
        this.content = content;
    }

    /**
     * Loads the content into the web view, scaled to the view's width once it is laid out.
     */
    static void bind(WebView webView, Ad.AdCreative.HtmlContent content, @Nullable String baseUrl,
                     final ClickCallback callback) {
        // Plain text replacement with no escaping; a macro that appears several times is replaced
        // at each place.
        String html = content.html
                .replace("{{click-url}}", CLICK_URL)
                .replace("{{close-url}}", CLOSE_URL)
                .replace("{{answer-url}}", ANSWER_URL);
        // A null list leaves any {{resource:ID}} macros in the page as they are.
        if (content.sharedResources != null) {
            for (Ad.AdMeta meta : content.sharedResources) {
                html = html.replace("{{resource:" + meta.resourceId + "}}", "file://" + meta.localPath);
            }
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Transparent, so whatever lies under the WebView shows through the page's empty areas.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.equals(CLICK_URL)) {
                    callback.onClick();
                } else if (url.equals(CLOSE_URL)) {
                    callback.onClose();
                } else if (url.startsWith(ANSWER_URL)) {
                    try {
                        // For answer?ch=2 this reports choice 2; a missing or non-numeric ch makes
                        // parseInt throw NumberFormatException, which goes to onError instead.
                        callback.onAnswer(Integer.parseInt(Uri.parse(url).getQueryParameter("ch")));
                    } catch (RuntimeException e) {
                        callback.onError(e);
                    }
                } else {
                    // Any other URL is left for the WebView to load normally.
                    return false;
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based overload used on newer platforms forwards to the string
                // version, so both follow the same rules.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors in images or scripts are ignored; only a failed main page is reported.
                if (request.isForMainFrame()) {
                    callback.onError(new RuntimeException(error.getDescription() + ": " + request.getUrl()));
                }
            }
        });
        final int contentWidth = content.width;
        webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Scales only when the width has really changed and the content width is known,
                // which also avoids dividing by zero. For example, a 1080-pixel-wide view with
                // 360-wide content sets an initial scale of 300 percent.
                if (right - left != oldRight - oldLeft && contentWidth > 0) {
                    ((WebView) v).setInitialScale((right - left) * 100 / contentWidth);
                }
            }
        });
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    @Override
    public void prepare() {
        // Created hidden so the prompt can load in the background before start shows it.
        webView = new WebView(context);
        webView.setVisibility(View.INVISIBLE);
        bind(webView, content, null, new ClickCallback() {
            @Override
            public void onClick() {
                // Each callback passes the movie's current position to the controller.
                controller.onClick(player.getCurrentPosition());
            }

            @Override
            public void onAnswer(int choice) {
                controller.onAnswer(player.getCurrentPosition(), choice);
            }

            @Override
            public void onError(Throwable throwable) {
                // Every page error is reported as INTERNAL_ERROR, with the stack trace as its
                // detail.
                controller.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, Log.getStackTraceString(throwable));
            }

            @Override
            public void onClose() {
                controller.onClose(player.getCurrentPosition());
            }
        });
        // Fills the root layout, covering everything already in it.
        rootLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void start() {
        // Does nothing when start is called before prepare or after destroy.
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void destroy() {
        if (webView != null) {
            // Detached from its parent first, so the layout never holds a WebView that has been
            // destroyed.
            AdViewFactory.removeFromParent(webView);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    @Nullable
    public FrameLayout getSoundButtonLayout() {
        // The HTML prompt has no sound button of its own.
        return null;
    }
}
