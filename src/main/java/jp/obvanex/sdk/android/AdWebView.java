package jp.obvanex.sdk.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

final class AdWebView extends WebView implements MaioAdsListenerInterface {
    private AdZone              ad;
    private MediaInfo           media;
    private AdController        creative;
    private VideoPlayer         audio;
    private MaioAdsListenerInterface  listener; // to send events to a developer
    /**
     * Position in seconds, recorded by onFinishedAd and sent as text in each view-log entry.
     */
    private float                            currentTime;
    /**
     * Set by finishAd and onFinishedAd; copied into each view-log entry.
     */
    private boolean                          skipped;
    private VideoController                  controller; // control video playback
    /**
     * Lazily created by getSessionId and then reused for every vt parameter and view-log entry of
     * this view.
     */
    private String                           sessionId;
    private ViewLogSender                    viewLogger;
    /**
     * Background thread that resolves a click URL; while it is alive, further openClickUrl calls
     * are ignored.
     */
    private Thread                           clickThread;

    private AdConfig                      adConfig;

    /**
     * Released by onPageFinished when the template loads, and awaited by awaitPageLoaded; with a
     * count of one it opens once and stays open.
     */
    private final CountDownLatch            pageLatch = new CountDownLatch(1);
    /**
     * Released by notifyAdReady.
     */
    private final CountDownLatch            videoLatch = new CountDownLatch(1);

    private boolean                              pending = false;
    /**
     * Counts unskipped finishes seen by onFinishedAd; the count is passed to native_onFinishedAd
     * as its last argument.
     */
    private int                                  finishCount = 0;


    /**
    * wait for the page to load
     */
    public void awaitPageLoaded() throws InterruptedException {
            pageLatch.await();
    }

    /**
     * Call the JavaScript Native_onPreparedVideo
     */
    public void notifyPreparedVideo(int duration){
        // Milliseconds become seconds: 15500 gives 15.5. Locale.US keeps the decimal point a dot,
        // so the page receives '15.500000'.
        float durationSeconds = duration/1000f;
        // evaluateJavascript exists from KitKat (API 19). Earlier releases run the script as a
        // javascript: URL through super.loadUrl, because this class's own loadUrl does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateVideoPrepared(durationSeconds);
        } else {
            super.loadUrl(String.format(Locale.US, "javascript:native_onPreparedVideo('%f');", durationSeconds));
        }
    }

    /**
     * Call the JavaScript Native_onUpdateTime
     */
    public void notifyUpdateTime(int current, int duration){
        // Same version split as notifyPreparedVideo; both values go out in seconds, so 2500 and
        // 30000 ms become '2.500000' and 30.000000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateUpdateTime(current, duration);
        } else {
            super.loadUrl(String.format(Locale.US, "javascript:setTimeout(native_onUpdateTime('%f', %f), 0);", (float)current/1000, (float)duration/1000));
        }
    }

    /**
     * Report the end of the ad to the listener with the playback position and duration in seconds.
     */
    public void finishAd(Boolean isEffective){
        // The flag is recorded for later view-log entries before the listener is told.
        skipped = isEffective;
        // Integer division gives whole seconds: a position of 12345 ms and a duration of 30000 ms
        // are reported as 12 and 30.
        listener.onFinishedAd(audio.player.getCurrentPosition()/1000, isEffective, audio.player.getDuration()/1000, ad.zoneEid);
    }

    /**
     * open Google Play Intent
     */
    // to listen to a redirect
    public void openStoreUrl(String url) throws IOException {
        // Starts a fresh visited set, so loop detection covers this one redirect chain.
        openStoreUrl(url, new HashSet<String>());
    }

    private void openStoreUrl(String url, Set<String> visited) throws IOException {
        // Set.add returns false for a URL already seen, so a chain that revisits any URL stops
        // with an IOException; the click thread turns that into its fallback open.
        if (!visited.add(url)) {
            throw new IOException("redirect loop");
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are followed by hand so that each Location can be checked for a store link
        // before the next hop.
        c.setInstanceFollowRedirects(false);
        c.connect();
        int r = c.getResponseCode();
        c.disconnect();
        // Only 301 and 302 count as redirects. Any other status, including other 3xx codes, ends
        // the chain at the app's store page built from storeAppId.
        if (r == HttpURLConnection.HTTP_MOVED_PERM || r == HttpURLConnection.HTTP_MOVED_TEMP) { // when redirect
            String location = c.getHeaderField("Location");
            // market: links and Google Play web links end the chain with an ACTION_VIEW intent,
            // which the system routes to a handler for that link.
            if (location.startsWith("market://") || location.startsWith("http://play.google.com") || location.startsWith("https://play.google.com")) {
                // open google play
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
            } else {
                // Any other Location is fetched in turn, with the same visited set.
                openStoreUrl(location, visited); // to listen to next redirect
            }
        } else { // otherwise open the store page of the app
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + adConfig.storeAppId)));
        }
    }

    //===========================================================
    // Webkit webView storm begins here
    //===========================================================

    /**
     * Android's bridge to javascript
     */
    private final WebViewClient viewClient = new WebViewClient() {


        @Override
        /**
         * WebViewからのAPI呼び出しを受け取ります。Webkitブリッジを使っています。
         * This is our handler for api call from js.
         * WebView sends requests to jsBridge with "native:// {api name} / ? {args.JSONString} & callback = {callback method name}"
         * So, this method receives, and interprets the request.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.debug("Api call args string." , "call url:" +url, null);
            // OK, this is the command sent from the WebView. We are going to handle this
            if(url.startsWith("native://")){
                // parsing the  URI
                Uri uri = Uri.parse(url);
                // The host selects the branch below; the comparisons are exact and case-sensitive.
                String host = uri.getHost(); // Get host. {api name}

                Object respData = null;
                JSONObject args = null;
                boolean shouldCloseAd = false;

                try {
                    // In fact, the parameter is still hidden in the last path segment.
                    String lsp = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(lsp)){
                        args = null;
                    }else {
                         args = new JSONObject(uri.getLastPathSegment());
                    }

                    // a log message about a click on the close button closes the ad.
                    if((host.equals("log") && args.getString("message").contains("close-ad.click"))) {
                        // A log whose message mentions close-ad.click marks the ad for closing;
                        // the close happens near the end of this method, after the command is
                        // otherwise handled.
                        shouldCloseAd = true;
                    }

                    // suppress log messages triggered by touching the ad.
                    if(host.equals("log") && args.getString("message").contains("onTouchStart")) {
                        return false;
                    }

                    // Progress logs echoed from native_onUpdateTime get the same treatment, so
                    // frequent time updates cause no bridge work.
                    if(host.equals("log") && args.getString("message").contains("native_onUpdateTime")) {
                        return false;
                    }

                } catch (JSONException e) {
                    // Args that do not parse end handling with no callback, so the page's pending
                    // call gets no answer.
                    LogUtil.report("Ad View Data Create Error.", "ErroCode(args)"+ url +"Message:" + e.getMessage(), "ErroCode(url)", e);
                    return false;
                }

                String __callbackId = "";
                // Commands sent without __callbackId keep the empty string.
                try{
                    __callbackId = args.getString("__callbackId");
                }catch (Exception e){
                }

                LogUtil.debug("callback id", __callbackId, null);

                // Extract callback name of the recieved message.
                // A native message looks like native://sendViewLog?queryString=...&callback=jsBridge.nativeCallback_1
                // here, parse the callback=jsBridge.nativeCallback_1
                String callbackName = uri.getQueryParameter("callback");

                try{
                    // --If the command is a local method,

                    // start video action
                    if (host.equals("startVideo")) {
                        // startVideo and pauseVideo here, and replayVideo below, are passed
                        // straight to the VideoController.
                        controller.start();
                    }
                    // pause video
                    else if (host.equals("pauseVideo")) {
                        controller.pause();
                    }
                    else if (host.equals("getAdInfo")) { //Set the Ad related info
                        // Builds the device block. Device name and brand are URL-encoded first; if
                        // encoding throws, the raw values are kept.
                        JSONObject deviceInfo = new JSONObject();

                        deviceInfo.put("plt", DeviceInfo.getPlatform());
                        deviceInfo.put("appid", DeviceInfo.getAppId());
                        deviceInfo.put("lang", DeviceInfo.getLanguage());
                        String devNm = DeviceInfo.getDeviceName();
                        String devBr = DeviceInfo.getDeviceBrand();
                        try {
                            devNm = URLEncoder.encode(devNm, "UTF-8");
                            devBr = URLEncoder.encode(devBr, "UTF-8");
                        }catch (Exception e){
                            //not error..
                        }
                        deviceInfo.put("dvbrnd", devBr);
                        deviceInfo.put("dvnm", devNm);
                        deviceInfo.put("dpw", DeviceInfo.getDisplayWidth());
                        deviceInfo.put("dph", DeviceInfo.getDisplayHeight());
                        deviceInfo.put("osv", DeviceInfo.getOsVersion());
                        deviceInfo.put("dpr", DeviceInfo.getDevicePixelRatio());
                        deviceInfo.put("gaid", DeviceInfo.getAdvertisingId());
                        deviceInfo.put("nws", DeviceInfo.getNetworkStatus());
                        deviceInfo.put("sdkv", "1.0.7");
                        deviceInfo.put("appv", DeviceInfo.getAppVersion());

                        final JSONObject finalDeviceInfo = deviceInfo;
                        // The double-brace HashMap wraps the zone, the device block, the campaign
                        // and creative ids, and the media data. The reply goes to native_callback
                        // whatever callback the URL named.
                        respData = new JSONObject( new HashMap<String, Object>() {{
                            put("zoneEid", ad.zoneEid);
                            put("device", finalDeviceInfo);
                            put("campaignId", creative.campaignId);
                            put("creativeId", creative.creativeId);
                            put("media", new JSONObject(media.getData()));
                        }});
                        callbackName = "native_callback";
                    }
                    // set volume.
                    else if (host.equals("volume")) {
                        callbackName = "native_callback";
                        // When a value is given, 0 mutes and any other number unmutes, and the
                        // value is echoed back.
                        if (!args.isNull("value")){
                            final int volume = args.getInt("value");
                            respData = new JSONObject( new HashMap<String, Object>() {{
                                put("volume", volume);
                            }});

                            if(volume == 0){
                                audio.mute();
                            }else{
                                audio.unmute();
                            }
                        }else{
                            respData = new JSONObject( new HashMap<String, Object>() {{
                                put("volume", 1); //設定変更ではない時は固定値が帰る。
                            }});
                        }

                        LogUtil.debug("Set volume.", "args:" + respData, null);
                    }
                    // get creative content as base64
                    if (host.equals("getCreativeAsBase64")) {

                        String creativeUrl = args.getString("creativeUrl");

                        // Reads in 12288-byte chunks until read returns zero or less. The bytes
                        // are then sent to the page as a data: URL string.
                        byte[] buff = new byte[12288]; // 3*4*1024 =12KB
                        int read = 0;
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        // read file..
                        InputStream is = null;
                        try {
                            is = new FileInputStream(creative.getFile(creativeUrl));
                            while ((read = is.read(buff)) > 0) {
                                bos.write(buff, 0, read);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (is != null) {
                                try {is.close();} catch (IOException e) {}
                            }
                        }
                        byte[] data = bos.toByteArray();
                        try {bos.close();} catch (IOException e) {}
                        callbackName = "native_callback";
                        // NO_WRAP keeps the Base64 on one line, which the single-quoted JavaScript
                        // literal built at the callback step needs.
                        String base64text = Base64.encodeToString(data, Base64.NO_WRAP);
                        String mediaType = "data:application/octet-stream;base64,";
                        respData = new String(mediaType + base64text);

                        LogUtil.debug("Api getCreativeAsBase64 Complete.", "args:", null);
                    }

                    if (host.equals("getVideoThumbnailAsBase64")) {

                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        Bitmap bitmap = null;
                        try {
                            retriever.setDataSource(creative.getFile(creative.videoUrl).getPath());
                            // position is in seconds but getFrameAtTime takes microseconds, so
                            // position 3 asks for 3,000,000 µs; OPTION_CLOSEST_SYNC returns the
                            // nearest sync frame.
                            bitmap = retriever.getFrameAtTime(args.getInt("position") * 1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        } catch (Exception e) {
                        }
                        // When no frame could be taken, the retriever is released and false is
                        // returned, so the page gets no callback.
                        if (bitmap == null){
                            try {retriever.release();} catch (IOException e) {}
                            return false;
                        }
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // JPEG at quality 90; the data: prefix below matches this format.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);

                        String base64text = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                        String mediaType = "data:image/jpeg;base64,";
                        respData = new String(mediaType + base64text);
                        try {
                            bos.close();
                            retriever.release();
                            bitmap.recycle();
                        }catch (IOException e) {}
                        callbackName = "native_callback";
                    }

                    // replay the ad video.
                    if(host.equals("replayVideo")){
                        // Returns at once, so no callback reaches the page and a pending close
                        // flag is not applied.
                        controller.replay();
                        return true;
                    }

                    // skip the ad.
                    if (host.equals("skipVideo")) {
                        // Reports the skip to the listener, with the current position, before the
                        // controller closes the view.
                        finishAd(true);
                        controller.close();
                    }

                    if (host.equals("getDeviceInfo")) {
                        // Unlike getAdInfo, device name and brand go out unencoded, there is no
                        // appv key, and the reply goes to the callback named in the URL.
                        JSONObject deviceInfo = new JSONObject( new HashMap<String, Object>() {{
                            put("plt", DeviceInfo.getPlatform());
                            put("appid", DeviceInfo.getAppId());
                            put("lang", DeviceInfo.getLanguage());
                            put("dvbrnd", DeviceInfo.getDeviceBrand());
                            put("dvnm", DeviceInfo.getDeviceName());
                            put("dpw", DeviceInfo.getDisplayWidth());
                            put("dph", DeviceInfo.getDisplayHeight());
                            put("osv", DeviceInfo.getOsVersion());
                            put("dpr", DeviceInfo.getDevicePixelRatio());
                            put("gaid", DeviceInfo.getAdvertisingId());
                            put("nws", DeviceInfo.getNetworkStatus());
                            put("sdkv", "1.0.7");
                        }});

                        respData = deviceInfo ;
                        LogUtil.debug("Api getDeviceInfo Complete.", "args:" + deviceInfo, null);
                    }else if (host.equals("sendViewLog")){ //send view informations
                        LogUtil.debug("SendViewLog." , "args:" + respData, null);
                        String queryString = args.getString("queryString");
                        if(queryString != null) {
                            // Appends vt and ad_deliver_test to the query sent by the page.
                            queryString = String.format("%s&vt=%s&ad_deliver_test=%s", queryString, getSessionId(), media.adDeliverTest);
                        }
                        Calendar calendar = Calendar.getInstance();
                        SimpleDateFormat dtFormat = new SimpleDateFormat("dd:MMMM:yyyy HH:mm:ss a");
                        dtFormat.format(calendar.getTime());
                        //set cd to the MD5 of the query string
                        queryString = String.format("%s&cd=%s", queryString, md5(queryString));
                        // cd is the MD5 of the query after vt and ad_deliver_test are added: a=1
                        // becomes a=1&vt=…&ad_deliver_test=…&cd= followed by the hash of
                        // everything before &cd. The entry also carries currentTime and skipped as
                        // last set by onFinishedAd, and the time it was built.
                        AdPlayer entry = new AdPlayer(
                                ad.zoneEid,
                                String.valueOf(creative.campaignId),
                                String.valueOf(creative.creativeId),
                                String.valueOf(currentTime),
                                skipped,
                                sessionId,
                                queryString,
                                false,
                                Calendar.getInstance().getTime());

                        // Sent with the log settings from the media config.
                        viewLogger.send(entry, media.config.logSetting);
                    } else if (host.equals("openClickUrl")) { //open click url.
                        // A click that arrives while an earlier store lookup runs is consumed
                        // without opening anything or notifying the listener.
                        if (clickThread != null && clickThread.isAlive()) {
                            return true;
                        }

                        String targetUrl = String.format("%s&ad_deliver_test=%s&vt=%s", args.getString("url"), media.adDeliverTest, getSessionId());

                        Uri parsedUri = Uri.parse(targetUrl);
                        // Unlike sendViewLog, cd hashes the encoded query parsed back out of the
                        // assembled URL, so it covers the page's own parameters plus
                        // ad_deliver_test and vt.
                        String queryString = parsedUri.getEncodedQuery();
                        //set cd to the MD5 of the encoded query
                        final String clickUrl = String.format("%s&cd=%s", targetUrl, md5(queryString));

                        // When a store app id is set, the redirect chain is resolved on a new
                        // thread, because the HTTP calls in openStoreUrl cannot run on the main
                        // thread. Any exception there falls back to opening the click URL through
                        // the controller.
                        if(adConfig.storeAppId != null && !adConfig.storeAppId.equals("") ){
                            try {
                                clickThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //first. try to open Google Play in a device.
                                        try {
                                            openStoreUrl(clickUrl);
                                        } catch (Exception e) {
                                            // if failed,
                                            controller.openUrl(clickUrl);
                                        }
                                    }
                                });
                                clickThread.start();
                            }
                            catch (Exception e){

                            }
                        }else{
                            //open the click url
                            controller.openUrl(clickUrl);
                        }
                        // The listener hears about the click right after dispatch, without waiting
                        // for the background lookup.
                        if (ad != null) {
                            listener.onClickedAd(ad.zoneEid);
                        }
                    } else if (host.equals("openToBeginConversionUrl")) {
                        // not supported
                    } else if(host.equals("openUrl")){
                        IntentUtil.openUri(getContext(), Uri.parse(args.getString("url")), Intent.FLAG_ACTIVITY_NEW_TASK);
                    }else if(host.equals("onDeviceRotated")){
                        // not supported
                    } else if(host.equals("isInstalledByUrlScheme")){
                        // Non-String results reach the page through toString, without quotes.
                        respData = DeviceInfo.isInstalledByUrlScheme(args.getString("urlScheme"));
                    } else if (host.equals("isInstalledByApplicationId")){
                        respData = DeviceInfo.isInstalledByApplicationId(args.getString("appId"));
                    }else if (host.equals("startApplicationByUrlScheme")){
                        // not supported
                    }else if (host.equals("startApplicationByApplicationId")) {
                        // not supported
                    }else if (host.equals("notifyAdStockOut")){
                        // Stock-out and Error commands report a failure for this zone to the
                        // listener; Error also reports the args.
                        listener.onFailed(FailNotificationReason.AD_STOCK_OUT, ad.zoneEid);
                    }else if(host.equals("Error")){
                        listener.onFailed(FailNotificationReason.RESPONSE,ad.zoneEid);
                        LogUtil.report("Ad View error.", "error:" + args, "ErroCode(script error)", null);
                    }

                    //autoclose flag was true, Close the Ad Window.
                    if (shouldCloseAd) {
                        // Runs after the command's own branch, so a close-ad.click log still gets
                        // its callback handling first.
                        controller.close();
                    }

                    // when jsbridge receives the call, we need to tell them to go to the JS worldd
                    if (!TextUtils.isEmpty(callbackName)) {
                        // The callback name comes from the URL or is forced to native_callback
                        // above; with no name, nothing is sent back.
                        if(respData == null){ // OK,no responce(not error by any chance.) Just let jsBridge know that we're done.
                            // just call the callback

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                callJs(callbackName);
                            } else {
                                AdWebView.super.loadUrl("javascript:" + callbackName + "();");
                            }
                        }else { // if there were response data from the native api,
                            String response = respData.toString();
                            if (respData instanceof String) {
                                // String replies are wrapped in single quotes to form a JavaScript
                                // string literal; JSON and other values are inserted as they
                                // print.
                                response = "'" + response + "'";
                            }
                            // Give the callback function name with data.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // Callback cb, id 3 and a thumbnail reply give cb( 3,
                                // 'data:image/jpeg;base64,…');
                                callJsWithArgs(callbackName,__callbackId, response);
                            } else {
                                AdWebView.super.loadUrl("javascript:"+ callbackName + "( " + __callbackId + ", " + response + ");");
                            }
                        }
                    }

                } catch (JSONException e) {
                    // if there's any error in processing the JS command,
                    // get back to JS world with an error.
                    AdWebView.super.loadUrl("javascript:error('" + host + "');");
                    // A JSONException in any command calls error(host) in the page and reports a
                    // RESPONSE failure for the zone.
                    listener.onFailed(FailNotificationReason.RESPONSE, ad.zoneEid);
                    LogUtil.report("Ad View error.", "error:" + args, "ErroCode(api error)", e);
                }catch (OutOfMemoryError e){
                    // An out-of-memory error while handling a command is reported, and the URL is
                    // still consumed.
                    LogUtil.report("Out Of Memory error.", "error:" + args, "ErroCode(api error)", e);
                }
                return true;
            } else {
                return false;
        }
        }

        public void onPageFinished(WebView view, String url) {
            // if we can read data:text/html or the template file, the page is prepared to run javascript.
            if(url.startsWith("data:text/html") || url.startsWith("file://")){
                pageLatch.countDown();
            }
            super.onPageFinished(view, url);
            // Set for any finished URL, unlike the latch.
            pageFinished = true;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    };

    public boolean pageFinished = false;

    //===========================================================
    // Webview Js Callbacks
    //===========================================================

    // These script errors show up when the template is broken:
    // Uncaught ReferenceError: native_onPreparedVideo is not defined
    // Uncaught TypeError: Cannot read property 'logging_view_through_conversion' of undefined
    // In that case the failure is reported and the ad is closed.
    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onCloseWindow(WebView window) {
            // Closing from the page, and from onConsoleMessage below, goes through the controller.
            controller.close();
            LogUtil.report("Ad View closed.", "", "",null);
        }
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Either message marks a broken template. The template path and size are logged, a
            // VIDEO failure is reported for the creative, and the ad is closed; an exception while
            // gathering that detail does not stop the close.
            if (consoleMessage.message().contains("Cannot read property 'logging_view_through_conversion'") || consoleMessage.message().contains("Uncaught ReferenceError: native_onPreparedVideo is not defined"))
            {
                try {
                    String path = creative.getFile(creative.templateUrl).getPath();
                    long size = creative.getFile(creative.templateUrl).length();
                    String tsize = "";
                    Log.v("Webview Error", "Creative ID: " + creative.creativeId + "  Template Path " + path + " Template File Size raw " + size +" Template File Size "+ tsize);
                    SelectResult.notifyFailure(FailNotificationReason.VIDEO,String.valueOf(creative.creativeId));
                } catch (Exception e) {
                }
                onCloseWindow(null);
            }
            // Returning true marks every console message as handled.
            return true;
        }
    };

    //===========================================================
    // Android AdWebView Methods
    //===========================================================

    @SuppressLint("SetJavaScriptEnabled")
    public AdWebView(Context context) {
        super(context);
        // Fills the parent, with a transparent background.
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setVerticalScrollbarOverlay(true);
        setBackgroundColor(Color.TRANSPARENT);
        // On Android API level 11 and later, changing Layer Type turns off HW acceleration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        // This class's client setters do nothing, so the bridge clients are installed through
        // super.
        super.setWebChromeClient(chromeClient);
        super.setWebViewClient(viewClient);
        getSettings().setJavaScriptEnabled(true);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {
                // Consumes ACTION_MOVE events so the page cannot be dragged or scrolled; taps and
                // other actions reach the WebView.
                return motionevent.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void evaluateVideoPrepared(float duration){
        String js = String.format(Locale.US, "javascript:native_onPreparedVideo('%f');", duration);
        evaluateJavascript(js, null);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void notifyFinishedAd(int timeToFinish, boolean isEffective, int totalDuration, int finishCount){
        // Time and duration go out as integers, the flag as true or false, then the finish count;
        // the pre-KitKat path in onFinishedAd uses the same format.
        String js =String.format(Locale.US, "javascript:setTimeout(native_onFinishedAd('%d', %d, %s, %d), 0);", timeToFinish, totalDuration, isEffective, finishCount);
        evaluateJavascript(js, null);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void callJs(String command){
        super.evaluateJavascript("javascript:" + command + "();", null);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void callJsWithArgs(String method, String callbackId, String args){
         // Builds method( id, data), for example native_callback( 3, {"volume":0});
         String js = "javascript:" + method + "( " + callbackId + ", " + args + ");";
         super.evaluateJavascript(js, null);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void evaluateUpdateTime(int current, int duration){
        String js = String.format(Locale.US, "javascript:setTimeout(native_onUpdateTime('%f', %f), 0);", (float)current/1000, (float)duration/1000);
        evaluateJavascript(js, null);
    }


    /* generate id */
    private String getSessionId(){
        // A random UUID, URL-encoded for use in a query; its hex digits and hyphens pass through
        // encoding unchanged. Later calls return the same value.
        if (sessionId == null) { // create a uuid for each ad
            try {
                sessionId = URLEncoder.encode(UUID.randomUUID().toString(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return sessionId;
        }else{
            return sessionId;
        }
    }

    /**
     * Only writes a log entry.
     */
    @Override
    public void onInitialized() {
            LogUtil.report("MD5 string error", "", "",null);
        }

    /**
     * Hashes the string's bytes in the platform default charset and returns the hex form from
     * HexUtil. If MD5 is unavailable, the failure is reported and null is returned.
     */
    public  String md5(String s) {
        String result = null;
        MessageDigest m;
        try {
            m = MessageDigest.getInstance("MD5");
            byte[] bs = m.digest(s.getBytes());
            result = HexUtil.toHex(bs);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.report("MD5 string error", "", "",e);
        }
        return result;
    }

    /**
     * Release the video latch and call the JavaScript native_onPreparedAd
     */
    public void notifyAdReady() {
        // Releases the video latch before telling the page that the ad is prepared.
        videoLatch.countDown();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            notifyPreparedAd();
        } else {
            // native_onPreparedAd is passed to setTimeout by reference, so the page runs it on its
            // next turn.
            super.loadUrl(String.format("javascript:setTimeout(native_onPreparedAd, 0);"));
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    /**
     * Call the JavaScript native_onPreparedAd
     */
    private void notifyPreparedAd(){
        String js = String.format("javascript:setTimeout(native_onPreparedAd, 0);");
        evaluateJavascript(js, null);
    }

    /**
     * MaioAdsListenerInterface.onOpenAd
     */
    @Override
    public void onOpenAd(String zoneId) {
    }
    /**
     * See interface
     */
    @Override
    public void onStartedAd(String zoneId) {
    }

    /**
     * See interface
     */
    @Override
    public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId) {
        // notify the JavaScript side
        int fcount = playtime;
        // An unskipped finish counts as complete: the count rises and the reported time becomes
        // the full duration. Playtime 28 with duration 30 reports 30 with count 1; a skip at 12
        // reports 12 and leaves the count unchanged.
        if (!skipped) {
            finishCount += 1;
            fcount = duration;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            notifyFinishedAd(fcount, skipped, duration, finishCount);
        } else {
            String js = String.format(Locale.US, "javascript:setTimeout(native_onFinishedAd('%d', %d, %s, %d), 0);", fcount, duration, skipped, finishCount);
            super.loadUrl(js);
        }
        // Stored for the next view-log entry.
        currentTime = fcount;
        this.skipped = skipped;
    }
        /**
     * See interface
     */
    @Override
    public void onFailed(FailNotificationReason reason, String zoneId) {
    }
    /**
     * See interface
     */
    @Override
    public void onClosedAd(String zoneId) {
    }
    /**
     * See interface
     */
    @Override
    public void onClickedAd(String zoneId) {
    }

    @Override
    public void onChangedCanShow(String zoneId, boolean newValue) {

    }

    /**
     * Takes effect on the first call only, guarded by ad being null; later calls are ignored. The
     * template is loaded last, after every field the bridge uses is set.
     */
    public void initialize(AdZone ad, AdController creative, AdConfig mre, MaioAdsListenerInterface listener, VideoController controller, MediaInfo media, VideoPlayer vs, ViewLogSender viewLogger){
        if(this.ad == null){
            this.ad = ad;
            this.creative = creative;
            this.listener= listener;
            this.controller = controller;
            this.media = media;
            this.adConfig = mre;
            this.audio = vs;
            this.viewLogger = viewLogger;
            super.loadUrl("file://" + this.creative.getFile(this.creative.templateUrl).getPath());
        }
    }

/////////////////////////////////////////////////////////////////////////////////
////////////////////////////////WebView Close Settings///////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////

    @Override
    @Deprecated
    public boolean canGoBack() {
        // The navigation and loading overrides from here on do nothing or report nothing, so
        // outside callers cannot move the page off the template; the class itself loads through
        // super.
        return false;
    }

    @Override
    @Deprecated
    public boolean canGoBackOrForward(int steps) {
        return false;
    }

    @Override
    @Deprecated
    public boolean canGoForward() {
        return false;
    }

    @Override
    @Deprecated
    public void clearView() {
    }

    @Override
    @Deprecated
    public Bitmap getFavicon() {
        return null;
    }

    @Override
    @Deprecated
    public String getTitle() {
        return null;
    }

    @Override
    @Deprecated
    public String getUrl() {
        // Callers see no current URL.
        return null;
    }

    @Override
    @Deprecated
    public void goBack() {
    }

    @Override
    @Deprecated
    public void goBackOrForward(int steps) {
    }

    @Override
    @Deprecated
    public void goForward() {
    }

    @Override
    @Deprecated
    public void loadData(String data, String mimeType, String encoding) {
    }

    @Override
    @Deprecated
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    }

    /**
     * Ignored; the template and every pre-KitKat script call go through super.loadUrl instead.
     */
    @Override
    @Deprecated
    public void loadUrl(String url) {

    }

    @Override
    @Deprecated
    public boolean pageDown(boolean bottom) {
        return false;
    }

    @Override
    @Deprecated
    public boolean pageUp(boolean top) {
        return false;
    }

    @Override
    @Deprecated
    public void reload() {
    }

    @Override
    @Deprecated
    public void setDownloadListener(DownloadListener listener) {
    }

    /**
     * Ignored, so the bridge clients set in the constructor stay in place.
     */
    @Override
    @Deprecated
    public void setWebChromeClient(WebChromeClient client) {
    }

    @Override
    @Deprecated
    public void setWebViewClient(WebViewClient client) {
    }

    @Override
    @Deprecated
    public void stopLoading() {
    }
}
