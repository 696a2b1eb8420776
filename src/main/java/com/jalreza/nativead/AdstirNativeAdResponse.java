/*
 * Holds the text, image URLs and rating of one native ad together with the tracking behaviour
 * behind it, built either from a mediation adapter's parameters or from a JSON ad response. Each
 * instance gets a private Run listener, and the public impression, click and destroy methods
 * forward to it. The listener either calls back into the adapter, fires impression URLs and opens
 * a click URL, or drives a hidden WebView that runs supplied HTML and scripts on the main thread.
 * Icon and image URLs, including data: URLs, are fetched into byte arrays on background threads,
 * then decoded into an ImageView on the UI thread or handed to a load listener. Callers are
 * expected to call impression before click and destroy last, because the WebView variant only
 * exists in between.
 */
package com.jalreza.nativead;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.jalreza.common.Base64;
import com.jalreza.common.Http;
import com.jalreza.common.Intent;
import com.jalreza.common.Log;
import com.jalreza.nativead.mediationadapter.AdapterBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdstirNativeAdResponse {
    /**
     * Timeout passed to Http.getHttp for each impression URL; its unit is whatever that call
     * expects.
     */
    private final static int IMPTIMEOUT = 60;
    /**
     * Seconds allowed for the connect and for each read when fetching images; getBytesByUrl
     * multiplies by 1000, so 60 becomes 60000 ms.
     */
    private final static int IMAGETIMEOUT = 60;
    /**
     * Tracking strategy chosen when the response is built; the public click, impression and
     * destroy methods only forward to it.
     */
    private interface Run{
        void imp();
        void click();
        void destroy();
    }
    /**
     * Null only for an instance made with the default constructor, because both factory methods
     * either set it or return nothing; the null checks in click, impression and destroy guard that
     * case.
     */
    private Run listener = null;
    private String icon = null;
    private String image = null;
    private String cta = null;
    private String landingPageUrl = null;
    private String title = null;
    private String description = null;
    /**
     * Stays 0 when the JSON response has no "rate" key.
     */
    private double rating = 0;

    // call from mediation adapter
    static AdstirNativeAdResponse buildResponse(
            AdapterBase adapter, Map<String, String> serverParameters, double rating){
        // Copies each key that is present in the adapter's parameters, so absent keys leave the
        // field null; the rating comes from the caller rather than from the map.
        AdstirNativeAdResponse response = new AdstirNativeAdResponse();
        if(serverParameters.containsKey("icon")){
            response.icon = serverParameters.get("icon");
        }
        if(serverParameters.containsKey("image")){
            response.image = serverParameters.get("image");
        }
        if(serverParameters.containsKey("cta")){
            response.cta = serverParameters.get("cta");
        }
        if(serverParameters.containsKey("landingPageUrl")){
            response.landingPageUrl = serverParameters.get("landingPageUrl");
        }
        if(serverParameters.containsKey("title")){
            response.title = serverParameters.get("title");
        }
        if(serverParameters.containsKey("description")){
            response.description = serverParameters.get("description");
        }
        response.rating = rating;
        // Tracking is delegated wholly to the adapter, so impressions, clicks and cleanup follow
        // whatever that adapter does.
        response.listener = new Run() {
            @Override
            public void imp() {
                adapter.imp();
            }

            @Override
            public void click() {
                adapter.click();
            }

            @Override
            public void destroy() {
                adapter.destroy();
            }
        };
        return response;
    }
    /**
     * Returns null unless the JSON has a "crtv" object whose tracking data fits one of two shapes,
     * checked in this order: an "imp" array plus a non-empty "cl" string, or the three strings
     * "ext_h", "ext_cl_js" and "ext_imp_js". Malformed JSON, or a key of the wrong type such as
     * "imp" not being an array, lands in the JSONException catch and also yields null.
     */
    static AdstirNativeAdResponse getAdResponse(final Activity activity, String response, final String userAgent, final String mediaId, final int spotNo){
        try {
            JSONObject json = new JSONObject(response);
            // check whether including 'crtv'
            if (json.has("crtv")) {
                AdstirNativeAdResponse data = null;
                JSONObject _data = json.getJSONObject("crtv");
                data = new AdstirNativeAdResponse();
                // icon
                if (_data.has("icon")) {
                    data.icon = _data.getString("icon");
                }
                // image
                if (_data.has("img")) {
                    data.image = _data.getString("img");
                }
                if (_data.has("lp")) {
                    data.landingPageUrl = _data.getString("lp");
                }
                if (_data.has("title")) {
                    data.title = _data.getString("title");
                }
                if (_data.has("desc")) {
                    data.description = _data.getString("desc");
                }
                if (_data.has("cta")) {
                    data.cta = _data.getString("cta");
                }
                // Any display field may be missing; only the tracking keys decide whether a
                // response is returned.
                if(_data.has("rate")){
                    data.rating = _data.getDouble("rate");
                }

                // The first shape wins when both are present; an empty "cl" string falls through
                // to the script-based check.
                if(_data.has("imp") && _data.has("cl") && _data.getString("cl").length() > 0){
                    final List<String> impList = new ArrayList<>();
                    JSONArray jsonArray = _data.getJSONArray("imp");
                    int i = 0;
                    while (i < jsonArray.length()) {
                        impList.add(jsonArray.getString(i));
                        i++;
                    }
                    // Copied into an array that the listener captures, so the impression URLs are
                    // fixed at parse time.
                    final String[] implist = impList.toArray(new String[0]);

                    final String clickUrl = _data.getString("cl");
                    data.listener = new Run() {
                        @Override
                        public void imp() {
                            for (String implUrl : implist) {
                                // Blank entries are skipped: for an "imp" of ["u1", ""] only u1 is
                                // requested.
                                if(!"".equals(implUrl)){
                                    Http.getHttp(implUrl, IMPTIMEOUT, userAgent);
                                }
                            }
                        }

                        @Override
                        public void click() {
                            // Hands the "cl" URL to Intent.send with ACTION_VIEW, the text/html
                            // type, and the media id and spot number given to getAdResponse.
                            Intent.send(activity, android.content.Intent.ACTION_VIEW, clickUrl, "text/html", mediaId, spotNo);
                        }

                        // Nothing to release in this shape, since no view or connection is kept.
                        @Override
                        public void destroy() {

                        }
                    };
                }else if(_data.has("ext_h") && _data.has("ext_cl_js") && _data.has("ext_imp_js")){
                    final String html = _data.getString("ext_h");
                    final String clickScript = _data.getString("ext_cl_js");
                    final String impressionScript = _data.getString("ext_imp_js");
                    data.listener = new Run() {
                        // Created by imp and cleared by destroy, and only read or written inside
                        // runnables posted to the main looper, so it needs no locking.
                        private WebView webView = null;
                        @Override
                        public void imp() {
                            // A WebView must be created and used on the main thread, so the work
                            // is posted there even when imp is called from another thread.
                            Handler handler = new Handler(activity.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A repeated impression replaces the earlier WebView, which
                                    // reloads the HTML and reruns the impression script.
                                    if(webView != null){
                                        webView.destroy();
                                    }
                                    webView = new WebView(activity);
                                    webView.setWebViewClient(new WebViewClient() {
                                        @Override
                                        public boolean shouldOverrideUrlLoading(WebView v, String _url) {
                                            // Returning true cancels the load in this view once
                                            // the URL has been sent out; if Intent.send throws,
                                            // false lets the WebView navigate by itself.
                                            boolean result = false;
                                            try {
                                                Intent.send(activity, android.content.Intent.ACTION_VIEW, _url, "text/html");
                                                // go to external browser
                                                result = true;
                                            } catch (Throwable th) {
                                                Log.e(th);
                                            }
                                            return result;
                                        }
                                    });
                                    webView.setWebChromeClient(new WebChromeClient(){
                                        @Override
                                        public boolean onCreateWindow(
                                                WebView w, boolean dialog, boolean userGesture, Message resultMsg
                                        ){
                                            // Reached because multiple windows are enabled below,
                                            // so a window.open call from the ad arrives here.
                                            boolean result = false;
                                            try {
                                                if (resultMsg.obj != null
                                                        && resultMsg.obj instanceof WebView.WebViewTransport) {
                                                    // A throwaway, zero-size WebView receives the new
                                                    // window, and its first navigation destroys it and
                                                    // sends the URL out, so popups are never shown
                                                    // inside the app.
                                                    WebView _webView = new WebView(activity);
                                                    _webView.setWebViewClient(new WebViewClient(){
                                                        @Override
                                                        public boolean shouldOverrideUrlLoading(WebView v, String _url) {
                                                            boolean result = false;
                                                            try {
                                                                v.stopLoading();
                                                                v.setWebChromeClient(null);
                                                                v.setWebViewClient(null);
                                                                v.destroy();
                                                                Intent.send(activity, android.content.Intent.ACTION_VIEW, _url, "text/html");
                                                                // go to external browser
                                                                result = true;
                                                            } catch (Throwable th) {
                                                                Log.e(th);
                                                            }
                                                            return result;
                                                        }
                                                    });
                                                    _webView.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
                                                    WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                                                    transport.setWebView(_webView);
                                                    // Sending the message completes the transport
                                                    // hand-off. Returning true tells the parent view a
                                                    // window was created, while false (no transport, or
                                                    // an exception) cancels the popup.
                                                    resultMsg.sendToTarget();
                                                    result = true;
                                                }
                                            } catch (Throwable t) {
                                                Log.e(t);
                                            }
                                            return result;
                                        }
                                    });
                                    // JavaScript is needed for both scripts, and the two window
                                    // settings let script-opened windows reach onCreateWindow
                                    // without a user gesture.
                                    webView.getSettings().setJavaScriptEnabled(true);
                                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                                    webView.getSettings().setSupportMultipleWindows(true);
                                    // The impression script is appended after the ad HTML so it
                                    // runs once that markup is parsed; the view is never attached
                                    // to a layout, so it loads without being shown.
                                    webView.loadDataWithBaseURL(
                                            "about:blank",
                                            "<html><head></head><body>" + html + "<script>" + impressionScript + "</script></body></html>",
                                            "text/html",
                                            "UTF-8",
                                            null
                                    );
                                }
                            });
                        }

                        @Override
                        public void click() {
                            Handler handler = new Handler(activity.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // the web view exists only between impression and destroy
                                    if(webView != null){
                                        // The click script runs in the impression page through a
                                        // javascript: URL, wrapped in try/catch so a script error
                                        // is swallowed; any navigation it causes goes through the
                                        // clients set in imp.
                                        webView.loadUrl("javascript:try{" + clickScript + "}catch(e){}");
                                    }
                                }
                            });
                        }

                        @Override
                        public void destroy() {
                            // Posted to the same main looper as imp(), so a WebView whose creation
                            // is still pending is created first and then destroyed here.
                            Handler handler = new Handler(activity.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(webView != null){
                                        webView.destroy();
                                    }
                                    webView = null;
                                }
                            });
                        }
                    };
                }else{
                    // Neither tracking shape matched, so the parsed fields are discarded and null
                    // is returned.
                    data = null;
                }

                return data;
            }
        } catch (JSONException je) {
            Log.e(je);
        }
        return null;
    }

    public String getIcon(){
        return icon;
    }
    /**
     * Loads asynchronously; bindUrlToImageView describes the threading and failure behaviour.
     */
    public void bindIconToImageView(Activity activity, ImageView imageView){
        bindUrlToImageView(activity, imageView, getIcon());
    }
    public String getImage(){
        return image;
    }
    public void bindImageToImageView(Activity activity, ImageView imageView){
        bindUrlToImageView(activity, imageView, getImage());
    }
    public String getCta(){
        return cta;
    }
    public String getLandingPageUrl(){
        return landingPageUrl;
    }
    public String getTitle(){
        return title;
    }
    public String getDescription(){
        return description;
    }
    public double getRating(){
        return rating;
    }
    /**
     * Each of these three methods does nothing when no listener is set; otherwise the behaviour
     * depends on which factory built the response.
     */
    public void click(){
        if(listener != null){
            listener.click();
        }
    }
    public void impression(){
        if(listener != null){
            listener.imp();
        }
    }
    public void destroy(){
        if(listener != null){
            listener.destroy();
        }
    }
    /**
     * Downloads and decodes on a new thread, then sets the bitmap on the UI thread. Any exception,
     * including one from a null URL or a failed download, is logged and the view is not touched.
     * Bytes that do not decode give a null bitmap, which clears the view.
     */
    public static void bindUrlToImageView(final Activity activity, final ImageView imageView, final String url){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = getBytesByUrl(url);
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                imageView.setImageBitmap(bitmap);
                            }catch(Exception e){}
                        }
                    });
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
        thread.start();
    }
    /**
     * Returns the whole body as bytes, or null on any failure, which is logged. data: URLs are
     * decoded in memory; anything else goes through URLConnection with the IMAGETIMEOUT limits.
     */
    public static byte[] getBytesByUrl(String url){
        byte[] data = null;
        InputStream IS = null;
        ByteArrayOutputStream bos = null;
        try{
            URI uri = new URI(url);
            // Parsing as a URI first makes a malformed string fail as URISyntaxException, and
            // sends the data scheme to the in-memory decoder.
            if(uri.getScheme() != null && uri.getScheme().equals("data")){
                IS = DataURLConnection.getInputStream(url);
            }else {
                URL u = new URL(url);
                URLConnection connection = u.openConnection();
                connection.setConnectTimeout(IMAGETIMEOUT * 1000);
                connection.setReadTimeout(IMAGETIMEOUT * 1000);
                IS = connection.getInputStream();
            }
            bos = new ByteArrayOutputStream();

            byte[] b = new byte[1024];
            int size = 0;
            // Copies in 1024-byte chunks until read reports the end of the stream (-1).
            while(true) {
                size = IS.read(b);
                if(size <= 0){
                    break;
                }
                bos.write(b, 0, size);
            }
            data = bos.toByteArray();
        }catch(IOException e){
            Log.e(e);
        }catch(URISyntaxException e){
            Log.e(e);
        }catch(Exception e){
            Log.e(e);
        }finally{
            // Both streams are closed on every path, and close failures are ignored so data
            // already read is still returned.
            try{
                if(IS != null) {
                    IS.close();
                }
                if(bos != null){
                    bos.close();
                }
            }catch(Exception e){}
        }
        return data;
    }
    public interface AdstirLoadIconListener{
        void onLoad(byte[] data);
        void onFailed();
    }
    private AdstirLoadIconListener loadIconListener = null;
    public void setOnLoadIconListener(AdstirLoadIconListener listener){
        loadIconListener = listener;
    }
    /**
     * The fetch runs on a new thread and the listener is called on that same thread, not the UI
     * thread; with no listener set, nothing is fetched.
     */
    public void getIconAsBytes(){
        if(loadIconListener != null){
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] data = getBytesByUrl(getIcon());
                    if(data != null){
                        loadIconListener.onLoad(data);
                    }else{
                        loadIconListener.onFailed();
                    }
                }
            });
            thread.start();
        }
    }

    public interface AdstirLoadImageListener{
        void onLoad(byte[] data);
        void onFailed();
    }
    private AdstirLoadImageListener loadImageListener = null;
    public void setOnLoadImageListener(AdstirLoadImageListener listener){
        loadImageListener = listener;
    }
    /**
     * Same pattern as getIconAsBytes for the large image: onLoad or onFailed runs on the worker
     * thread.
     */
    public void getImageAsBytes(){
        if(loadImageListener != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] data = getBytesByUrl(getImage());
                    if(data != null){
                        loadImageListener.onLoad(data);
                    }else{
                        loadImageListener.onFailed();
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Turns a data: URL into a stream over its payload; returns null for any other scheme or on a
     * parse error, and getBytesByUrl then returns null.
     */
    private static class DataURLConnection {
        public static InputStream getInputStream(String urlString) throws IOException {
            try{
                URI uri = new URI(urlString);
                if(uri.getScheme() != null && uri.getScheme().equals("data")){
                    String schemeSpecificPart = uri.getRawSchemeSpecificPart();
                    // For "data:image/png;base64,<payload>" the scheme-specific part splits at the
                    // first comma into "image/png;base64" and the payload. With no comma, indexOf
                    // gives -1, substring throws, and the catch returns null.
                    int commaPosition = schemeSpecificPart.indexOf(",");
                    String mediaType = schemeSpecificPart.substring(0, commaPosition);
                    String importedData = schemeSpecificPart.substring(commaPosition + 1);
                    boolean isBase64 = false;
                    String charset = null;

                    // Parameters after the first ';' are scanned for the charset= and base64
                    // flags. Without base64, the raw text is returned as bytes in the platform
                    // default charset, with percent escapes kept as written.
                    String[] mediaTypes = mediaType.split(";");
                    mediaType = mediaTypes[0];
                    for (String _mediaType : mediaTypes) {
                        if(_mediaType.startsWith("charset=")){
                            charset = _mediaType.substring("charset=".length());
                        }
                        if(_mediaType.startsWith("base64")){
                            isBase64 = true;
                        }
                    }

                    if(isBase64){
                        byte[] bytes = Base64.decode(importedData);
                        return new ByteArrayInputStream(bytes);
                    }else{
                        return new ByteArrayInputStream(importedData.getBytes());
                    }
                }
            }catch (Exception e){
                Log.e(e);
            }
            return null;
        }
    }
}
