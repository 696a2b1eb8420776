package com.elvovia.ad;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * An interface to add or rewrite resources loaded in the WebView for the ad views.
 */
public interface WebViewRequestInterceptor {
    /**
     * Intercepts a resource request given by its URL.
     * @param view
     * @param url
     */
    WebResourceResponse shouldInterceptRequest(WebView view, String url);

    /**
     * Intercepts a resource request.
     * @param view
     * @param request
     */
    WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request);
}
