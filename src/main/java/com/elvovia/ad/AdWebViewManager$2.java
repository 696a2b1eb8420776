package com.elvovia.ad;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Only the String overload is overridden. It is deprecated from API 21, hence the suppression.
 */
@SuppressWarnings("deprecation")
final class AdWebViewManager$2
  extends WebViewClient
{
  final AdWebViewManager manager;
  final WebViewRequestInterceptor interceptor;
  
  AdWebViewManager$2(AdWebViewManager manager, WebViewRequestInterceptor interceptor)
  {
    this.manager = manager;
    this.interceptor = interceptor;
  }
  
  @Override
  public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
  {
    // A null from the interceptor means the request is not an SDK one.
    WebResourceResponse response = interceptor.shouldInterceptRequest(view, url);
    // fall back to the default handling when the interceptor passes the request through
    return response == null ? super.shouldInterceptRequest(view, url) : response;
  }
}
