/*
 * Renders a native banner ad inside a WebView. fetch creates and configures a hidden WebView,
 * sizes it from the adsizeW/adsizeH parameters and picks an HTML layout template. load then fills
 * a page skeleton with the item's fields and that template and loads it, and a remote renderer
 * script on the page draws the banner. WebView callbacks become NativeBannerListener events: a
 * finished page reports load and display, a main-frame error reports failure, and navigation to
 * either of two fixed handler URLs reports a click or an opt-out. fetch must run before load, and
 * destroy releases the WebView.
 */
package com.jalreza.webview.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.jalreza.common.Dip;
import com.jalreza.common.Log;
import com.jalreza.fullscreen.mediationadapter.AdapterBase;

import java.util.Map;

/**
 * Subclasses supply a filled NativeBannerItem through load; the WebView and the chosen template
 * are the state shared between fetch, load, getAdView and destroy.
 */
public abstract class NativeBannerAdapterBase extends AdapterBase {

    /**
     * Mutable holder for one ad's text and URL fields; being an inner class, each instance needs
     * an enclosing adapter. Any field may be left null, and load turns null into an empty string.
     */
    public class NativeBannerItem {
        private String title;
        private String description;
        private String icon;
        private String image;
        private String cta;
        private String rating;
        private String advertiser;
        private String clickUrl;
        private String optoutUrl;

        public void setTitle(String title) {
            this.title = title;
        }
        public void setDescription(String description) {
            this.description = description;
        }
        public void setIcon(String icon) {
            this.icon = icon;
        }
        public void setImage(String image) {
            this.image = image;
        }
        public void setCta(String cta) {
            this.cta = cta;
        }
        public void setRating(String rating) {
            this.rating = rating;
        }
        public void setAdvertiser(String advertiser) {
            this.advertiser = advertiser;
        }
        public void setClickUrl(String clickUrl) {
            this.clickUrl = clickUrl;
        }
        public void setOptoutUrl(String optoutUrl) {
            this.optoutUrl = optoutUrl;
        }

        public String getTitle() {
            return title;
        }
        public String getDescription() {
            return description;
        }
        public String getIcon() {
            return icon;
        }
        public String getImage() {
            return image;
        }
        public String getCta() {
            return cta;
        }
        public String getRating() {
            return rating;
        }
        public String getAdvertiser() {
            return advertiser;
        }
        public String getClickUrl() {
            return clickUrl;
        }
        public String getOptoutUrl() {
            return optoutUrl;
        }
    }

    /**
     * Events raised from the WebViewClient that load installs; onAdLoad and onDisplayed always
     * arrive together, in that order, when the page finishes loading.
     */
    public interface NativeBannerListener {
        public void onAdLoad();
        public void onAdLoadFailed();
        public void onDisplayed();
        public void onAdClicked();
        public void onOptoutClicked();
    }

    /**
     * Default layouts, used only when no nntmpl parameter is given. Each is HTML with %%ICON%%,
     * %%TITLE%%, %%RATING%%, %%CTA%% and %%CLICK_URL%% markers, and the 300x250 one adds
     * %%IMAGE%%; the renderer script fills these, not this class.
     */
    private static final String DEFAULT_TEMPLATE_320x50  = "<style>.adstir_native_wrapper_sdk_default_banner_320x50{display:inline-block;position:relative;vertical-align:middle;background-color:#fff;width:320px;height:50px;margin:0;padding:0;font-family:-apple-system,BlinkMacSystemFont,'Helvetica Neue','Hiragino Sans','Hiragino Kaku Gothic ProN','游ゴシック  Medium',meiryo,sans-serif;overflow:hidden;box-sizing:border-box}.adstir_native_wrapper_sdk_default_banner_320x50 *{margin:0;padding:0}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_icon{float:left;margin:5px 10px 5px 5px;width:40px;height:40px;overflow:hidden}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_icon img{width:40px;height:40px}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_info{vertical-align:bottom}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_info .adstir_native_text{float:left;margin:7px 0 7px 0;width:170px;height:36px}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_info .adstir_native_text .adstir_native_title{overflow:hidden;text-overflow:ellipsis;white-space:nowrap;font-size:13px;font-weight:700}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_info .adstir_native_text .adstir_native_rating{padding-left:2px;color:#ccc;font-size:11px}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_info .adstir_native_button_area{margin:8px 5px 10px 5px;float:left;width:85px;text-align:center}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_info .adstir_native_button_area .adstir_native_button{font-size:13px;font-weight:700;background-color:#66a031;border-radius:3px;color:#fff;line-height:32px;box-shadow:0 3px 0 #5d912d;text-shadow:0 1px 1px rgba(0,0,0,.4);overflow:hidden;text-overflow:ellipsis;white-space:nowrap}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_info::after{clear:both}.adstir_native_wrapper_sdk_default_banner_320x50 .adstir_native_link{position:absolute;top:0;left:0;width:100%;height:100%}</style><div class=adstir_native_wrapper_sdk_default_banner_320x50><div class=adstir_native_info><div class=adstir_native_icon><img src=%%ICON%%></div><div class=adstir_native_text><p class=adstir_native_title>%%TITLE%%<p class=adstir_native_rating>★%%RATING%%</div><div class=adstir_native_button_area><div class=adstir_native_button>%%CTA%%</div></div></div><a class=adstir_native_link href=%%CLICK_URL%%></a></div>";
    private static final String DEFAULT_TEMPLATE_320x100 = "<style>.adstir_native_wrapper_sdk_default_banner_320x100{display:inline-block;position:relative;vertical-align:middle;background-color:#fff;width:320px;height:100px;margin:0;padding:0;font-family:-apple-system,BlinkMacSystemFont,'Helvetica Neue','Hiragino Sans','Hiragino Kaku Gothic ProN','游ゴシック  Medium',meiryo,sans-serif;overflow:hidden;box-sizing:border-box}.adstir_native_wrapper_sdk_default_banner_320x100 *{margin:0;padding:0}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_icon{float:left;margin:10px;width:80px;height:80px;overflow:hidden}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_icon img{width:80px;height:80px}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_info{vertical-align:bottom}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_info .adstir_native_text{float:left;margin:10px 10px 0 0;width:210px;height:36px}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_info .adstir_native_text .adstir_native_title{overflow:hidden;text-overflow:ellipsis;white-space:nowrap;font-size:13px;font-weight:700}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_info .adstir_native_text .adstir_native_rating{padding-left:2px;color:#ccc;font-size:11px}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_info .adstir_native_button_area{margin:9px 10px 13px 0;float:left;width:210px;height:32px;text-align:center}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_info .adstir_native_button_area .adstir_native_button{position:absolute;bottom:13px;right:10px;width:85px;font-size:13px;font-weight:700;background-color:#66a031;border-radius:3px;color:#fff;line-height:32px;box-shadow:0 3px 0 #5d912d;text-shadow:0 1px 1px rgba(0,0,0,.4);overflow:hidden;text-overflow:ellipsis;white-space:nowrap}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_info::after{clear:both}.adstir_native_wrapper_sdk_default_banner_320x100 .adstir_native_link{position:absolute;top:0;left:0;width:100%;height:100%}</style><div class=adstir_native_wrapper_sdk_default_banner_320x100><div class=adstir_native_info><div class=adstir_native_icon><img src=%%ICON%%></div><div class=adstir_native_text><p class=adstir_native_title>%%TITLE%%<p class=adstir_native_rating>★%%RATING%%</div><div class=adstir_native_button_area><div class=adstir_native_button>%%CTA%%</div></div></div><a class=adstir_native_link href=%%CLICK_URL%%></a></div>";
    private static final String DEFAULT_TEMPLATE_300x250 = "<style>.adstir_native_wrapper_sdk_default_banner_300x250{display:inline-block;position:relative;vertical-align:middle;background-color:#fff;width:300px;height:250px;margin:0;padding:0;font-family:-apple-system,BlinkMacSystemFont,'Helvetica Neue','Hiragino Sans','Hiragino Kaku Gothic ProN','游ゴシック  Medium',meiryo,sans-serif;overflow:hidden;box-sizing:border-box}.adstir_native_wrapper_sdk_default_banner_300x250 *{margin:0;padding:0}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_image{margin:5px 5px 0 5px;width:290px;height:164px;background-image:url(%%IMAGE%%);background-position:center;background-repeat:no-repeat;background-size:contain}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_icon{float:left;margin:10px 10px 11px 5px;width:60px;height:60px;overflow:hidden}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_icon img{width:60px;height:60px}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_info{vertical-align:bottom}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_info .adstir_native_text{float:left;margin:22px 0 17px 0;width:130px;height:42px}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_info .adstir_native_text .adstir_native_title{overflow:hidden;text-overflow:ellipsis;white-space:nowrap;font-size:13px;font-weight:700}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_info .adstir_native_text .adstir_native_rating{padding-left:2px;color:#ccc;font-size:11px}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_info .adstir_native_button_area{margin:24px 5px 25px 5px;float:left;width:85px;text-align:center}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_info .adstir_native_button_area .adstir_native_button{font-size:13px;font-weight:700;background-color:#66a031;border-radius:3px;color:#fff;line-height:32px;box-shadow:0 3px 0 #5d912d;text-shadow:0 1px 1px rgba(0,0,0,.4);overflow:hidden;text-overflow:ellipsis;white-space:nowrap}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_info::after{clear:both}.adstir_native_wrapper_sdk_default_banner_300x250 .adstir_native_link{position:absolute;top:0;left:0;width:100%;height:100%}</style><div class=adstir_native_wrapper_sdk_default_banner_300x250><div class=adstir_native_image></div><div class=adstir_native_info><div class=adstir_native_icon><img src=%%ICON%%></div><div class=adstir_native_text><p class=adstir_native_title>%%TITLE%%<p class=adstir_native_rating>★%%RATING%%</div><div class=adstir_native_button_area><div class=adstir_native_button>%%CTA%%</div></div></div><a class=adstir_native_link href=%%CLICK_URL%%></a></div>";
    protected static final String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\" /><meta name=\"viewport\" content=\"width:device-width\" /><style>body{margin:0;padding:0}</style><script src=\"https://js.ad-stir.com/js/adstir_sdk_native_renderer.js\"></script><script>var crtv = {title: \"@TITLE@\",description: \"@DESCRIPTION@\",icon: \"@ICON@\",image: \"@IMAGE@\",cta: \"@CTA@\",rating: \"@RATING@\",advertiser: \"@ADVERTISER@\",clickUrl: \"@CLICK_URL@\",optoutUrl: \"@OPTOUT_URL@\"};var tmpl = (function () {/*\n@TEMPLATE@\n*/}).toString().match(/\\/\\*\\n((.|[\\n])+)\\n\\*\\//)[1];var html = AdstirNative.renderNativeTemplate(crtv, tmpl);window.addEventListener('load', function(){var target = document.getElementById('target');target.innerHTML = html;});</script></head><body><div id=\"target\"></div></body></html>";

    /**
     * Compared by exact string equality in shouldOverrideUrlLoading, so any other URL, including
     * one of these with a query string added, triggers no callback.
     */
    protected static final String NATIVE_BANNER_HANDLER_CLICK_URL = "https://ad-stir.com/nativebanner/click";
    protected static final String NATIVE_BANNER_HANDLER_OPTOUT_URL = "https://ad-stir.com/nativebanner/optout";

    /**
     * Created by fetch, and null before fetch and after destroy; getAdView hands out this same
     * reference.
     */
    private WebView webview;
    /**
     * Chosen by fetch and read by load; null until fetch has run.
     */
    private String nntmpl;

    public NativeBannerAdapterBase(Map<String, String> parameters) {
        super(parameters);
    }

    @Override
    public ViewGroup getAdView() {
        // Returns null until fetch has run, and again after destroy.
        return webview;
    }

    @Override
    protected void destroy() {
        // Clients are cleared before destroy so a late page callback cannot reach the listener.
        // Nulling the field makes a second destroy do nothing and makes getAdView return null.
        if (webview != null) {
            webview.stopLoading();
            webview.setWebChromeClient(null);
            webview.setWebViewClient(null);
            webview.destroy();
            webview = null;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void fetch(Activity activity) {

        // Built on the application context, so the view keeps no reference to the activity. It
        // starts GONE, and onPageFinished makes it visible.
        webview = new WebView(activity.getApplicationContext());                                            //WebViewインスタンス作成
        webview.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {                                                                  //自動再生できるようにする
            /* Android 4.2 以上 */
            webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // Required because the page builds the banner with script.
        webview.getSettings().setJavaScriptEnabled(true);                                                   //JS有効にする
        webview.getSettings().setSupportMultipleWindows(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Disable scroll, drag, drop
        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);
        // Consumes only ACTION_MOVE, so the page cannot be scrolled or dragged, while down and up
        // events still reach the page and taps on the banner link work.
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() ==
                        MotionEvent.ACTION_MOVE);
            }
        });
        webview.setBackgroundColor(Color.TRANSPARENT);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setAppCacheEnabled(true);
        webview.getSettings().setAppCacheMaxSize(1024*1024);

        // Defaults to 320x50. Integer.parseInt throws NumberFormatException for null as well, so a
        // missing parameter also falls back. The parses run in order: if adsizeW parses but
        // adsizeH does not, the width keeps its parsed value and the height stays 50. For example,
        // adsizeW "300" with no adsizeH gives 300x50.
        int adsizeW = 320;
        int adsizeH = 50;
        Map<String, String> parameter = getParameters();
        try {
            adsizeW = Integer.parseInt(parameter.get("adsizeW"));
            adsizeH = Integer.parseInt(parameter.get("adsizeH"));
        } catch (NumberFormatException e) {
            Log.d("Ad size is not correct.");
        }

        // A non-empty nntmpl is used whatever the size. Otherwise the size picks a default, and an
        // unmatched size such as the 300x50 above falls back to the 320x50 layout, so the layout
        // need not match the view's size.
        nntmpl = parameter.get("nntmpl");
        if (nntmpl == null || "".equals(nntmpl)) {
            if (adsizeW == 320 && adsizeH == 50) {
                nntmpl = DEFAULT_TEMPLATE_320x50;
            } else if (adsizeW == 320 && adsizeH == 100) {
                nntmpl = DEFAULT_TEMPLATE_320x100;
            } else if (adsizeW == 300 && adsizeH == 250) {
                nntmpl = DEFAULT_TEMPLATE_300x250;
            } else {
                nntmpl = DEFAULT_TEMPLATE_320x50;
            }
        }

        // The view's size is given in the same units as the templates' CSS sizes, passed through
        // Dip.dipToPx with the activity.
        webview.setLayoutParams(new FrameLayout.LayoutParams(Dip.dipToPx(activity, adsizeW), Dip.dipToPx(activity, adsizeH)));
    }

    protected void load(NativeBannerItem item, final NativeBannerListener listener) {

        String content = replaceWithEscape(html, "@TITLE@",       item.getTitle());
        content = replaceWithEscape(content, "@DESCRIPTION@", item.getDescription());
        content = replaceWithEscape(content, "@ICON@",        item.getIcon());
        content = replaceWithEscape(content, "@IMAGE@",       item.getImage());
        content = replaceWithEscape(content, "@CTA@",         item.getCta());
        content = replaceWithEscape(content, "@RATING@",      item.getRating());
        content = replaceWithEscape(content, "@ADVERTISER@",  item.getAdvertiser());
        content = replaceWithEscape(content, "@CLICK_URL@",   item.getClickUrl());
        content = replaceWithEscape(content, "@OPTOUT_URL@",  item.getOptoutUrl());
        // The template goes in last and without escaping, because it lands inside a comment rather
        // than a string literal. With no replacement after it, any @ markers in the template stay
        // as written. When load runs without fetch, nntmpl is null and an empty template is
        // inserted.
        content = content.replace("@TEMPLATE@", nntmpl == null ? "" : nntmpl);

        if (webview != null) {

            webview.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Made visible before the listener is told, so a listener that reads getAdView
                    // sees a shown view.
                    webview.setVisibility(View.VISIBLE);
                    listener.onAdLoad();
                    listener.onDisplayed();
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Errors for subresources such as images or scripts are ignored here; only an
                    // error on the page itself reports failure.
                    if (request.isForMainFrame()) {
                        listener.onAdLoadFailed();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String urly) {
                    if (urly != null) {
                        if (urly.equals(NATIVE_BANNER_HANDLER_CLICK_URL)) {
                            listener.onAdClicked();
                        } else if (urly.equals(NATIVE_BANNER_HANDLER_OPTOUT_URL)) {
                            listener.onOptoutClicked();
                        }
                    }
                    // Returning true for every URL keeps the WebView from navigating away from the
                    // banner. Acting on a click or opt-out is left to the listener.
                    return true;
                }
            });
            webview.loadDataWithBaseURL("", content, "text/html", "UTF-8", null);
        }
    }

    /**
     * Null becomes an empty string before escaping. String.replace swaps every literal occurrence
     * of key, with no regex involved.
     */
    private String replaceWithEscape(String value, String key, String data) {
        if (data == null) data = "";                    // To make null -> ""
        data = escapeForScriptString(data);       // To make it a JavaScript string literal body

        return value.replace(key, data);
    }

    private String escapeForScriptString(String data) {
        // Sized to the input length; escapes only grow the output, and the builder expands as
        // needed.
        StringBuilder sb = new StringBuilder(data.length());
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '@': sb.append("\\u0040"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
