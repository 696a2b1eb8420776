/*
 * Answers an ad page running in a WebView from inside the app, in place of network requests, and
 * reports back to that page whether it is viewable. attach installs an InterceptingClient that
 * passes each URL to one RequestInterceptor per manager. The interceptor serves the vendor script,
 * or decodes a URL-encoded JSON message found after the /_/_fivewv_/_ marker and dispatches on its
 * type to ad delivery, beacons, local file streaming or release. adResponse stores each delivered
 * ad in the shared ads map under a fresh instance id, and later beacon, file and release messages
 * must carry that id to find it. Alongside this, a ViewabilityPoll on the main-thread handler
 * pushes viewability changes into the page every 200 ms.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

class AdWebViewManager {
    static final String logTag = AdWebViewManager.class.getName();

    /**
     * Read on every ENV_REQUEST, so the page gets the web-view media ids of whatever config is
     * current at that moment; a null value gives an empty id list.
     */
    final AtomicReference<MediaConfig> latestRef;
    final Context context;
    final AdStore adStore;
    final RequestSender sender;
    final UrlBuilder urlBuilder;
    /**
     * Bound to the main looper, so every ViewabilityPoll run and its loadUrl calls happen on the
     * UI thread, which WebView requires.
     */
    final Handler handler;
    /**
     * Used only to fetch the body served in answer to the vendor script URL.
     */
    final AdFactory assetLoader;
    /**
     * Created on the first attach and reused for later views, so all attached web views share one
     * ads map and one set of collaborators.
     */
    WebViewRequestInterceptor interceptor = null;
    
    AdWebViewManager(AtomicReference<MediaConfig> latestRef, Context context, AdStore adStore, RequestSender sender, UrlBuilder urlBuilder, AdFactory assetLoader) {
        this.latestRef = latestRef;
        this.context = context;
        this.adStore = adStore;
        this.sender = sender;
        this.urlBuilder = urlBuilder;
        this.assetLoader = assetLoader;
        this.handler = new Handler(Looper.getMainLooper());
    }
    
    // ads handed out to web views, keyed by their instance id
    final Map<String, Ad> ads = new ConcurrentHashMap<String, Ad>();
    
    /**
     * Scratch rectangle passed to isAreaVisible by every poll of this manager; it is shared, so
     * polls must stay on the single main-thread handler.
     */
    final Rect viewRect = new Rect();

    /**
     * Has the web view's requests answered by the interceptor, through the SDK's WebViewClient,
     * and starts the viewability poll on the handler. Returns the interceptor, for an app that
     * sets its own WebViewClient.
     */
    WebViewRequestInterceptor attach(WebView view) {
        if (interceptor == null) {
            interceptor = new RequestInterceptor(latestRef, context, adStore, sender, urlBuilder, assetLoader, ads);
        }
        // setWebViewClient replaces any client set earlier, so either attach comes after the app's
        // own client is set, or the app's client delegates to the returned interceptor.
        view.setWebViewClient(new InterceptingClient(this, interceptor));
        // Each attach starts its own poll, which reposts itself, so attaching the same view twice
        // runs two polls for it.
        handler.post(new ViewabilityPoll(this, view));
        return interceptor;
    }

    /**
     * Decodes messages that the page encodes into request URLs and answers each one with a built
     * WebResourceResponse; a null return lets the WebView load the URL itself. Parsing and lookup
     * failures become a JSON errorCode body rather than a thrown exception.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    final static class RequestInterceptor implements WebViewRequestInterceptor {
        final RequestSender sender;
        final Context context;

        private final AtomicReference<MediaConfig> latestRef;
        private final AdStore adStore;
        private final UrlBuilder urlBuilder;
        private final Map<String, Ad> ads;
        private final AdFactory assetLoader;

        private RequestInterceptor(AtomicReference<MediaConfig> latestRef, Context context, AdStore adStore, RequestSender sender, UrlBuilder urlBuilder, AdFactory assetLoader, Map<String, Ad> ads) {
            this.latestRef = latestRef;
            this.context = context;
            this.adStore = adStore;
            this.sender = sender;
            this.urlBuilder = urlBuilder;
            this.assetLoader = assetLoader;
            this.ads = ads;
        }
        
        /**
         * Zero-length body that acknowledges messages needing no data back.
         */
        private static WebResourceResponse emptyResponse() {
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }
        
        /**
         * The body is {"errorCode": n} with n from ErrorCode.toInt; it is not an HTTP error
         * status, so the page can tell failure from success only by this field.
         */
        private static WebResourceResponse errorResponse(FiveAdListener.ErrorCode errorCode) {
            Map<String, Object> response = new HashMap<String, Object>();
            response.put("errorCode", errorCode.toInt());
            JSONObject jsonResponse = new JSONObject(response);
            return new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream(jsonResponse.toString().getBytes(Charsets.CHARSET)));
        }

        /**
         * The MIME type is guessed from the path's extension and is null for an unknown one; a
         * file that cannot be opened turns into a STORAGE_ERROR body.
         */
        private static WebResourceResponse fileResponse(String localPath) {
            WebResourceResponse resp;
            try {
                resp = new WebResourceResponse(
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(localPath)),
                        "binary",
                        new FileInputStream(new File(localPath)));
            } catch (Throwable e) {
                resp = errorResponse(FiveAdListener.ErrorCode.STORAGE_ERROR);
            }
            return resp;
        }

        /**
         * Takes an ad for format af and slot sl from adStore, records it under a new instance id,
         * and returns the ad JSON plus a resource list whose URLs point back at this interceptor.
         * A failed store lookup is reported through sender.reportError and passed to the page as
         * the store's own error code.
         */
        private WebResourceResponse adResponse(JSONObject content) {
            WebResourceResponse resp;

            FiveAdFormat adFormat;
            try {
                adFormat = FiveAdFormat.fromCode(content.getInt("af"));
            } catch (Throwable e) {
                resp = errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                return resp;
            }

            String sl;
            try {
                sl = content.getString("sl");
            } catch (Throwable e) {
                resp = errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                return resp;
            }

            final String slot = sl;

            // The left side holds the error code and the right side the ad.
            Either<FiveAdListener.ErrorCode, Ad> adOrError = adStore.get(adFormat, slot);
            if (adOrError.isLeft()) {
                sender.reportError(slot, adOrError.left, null);
                resp = errorResponse(adOrError.left);
                return resp;
            }

            Ad ad = adOrError.right;

            // The id is the ad's ots value followed by a random UUID, so two deliveries of the
            // same ad get distinct ids and separate map entries.
            String iid = ad.ots + UUID.randomUUID().toString();
            
            // The ad is stored before the JSON is built, so the entry stays even if building fails
            // below; in this code it is removed only by a RELEASE_AD message.
            ads.put(iid, ad);

            try {
                JSONObject response = new JSONObject();
                response.put("iid", iid);
                // ad.jsonString must parse as a JSON object, or the whole reply becomes
                // INTERNAL_ERROR.
                response.put("ad", new JSONObject(ad.jsonString));

                // every resource is served back through an SDK-specified URL
                JSONArray resourcesJson = new JSONArray();
                {
                    // Meta entries are keyed by resourceId and marked STREAM_SHARED_RESOURCE,
                    // while the items below are keyed by url and marked
                    // STREAM_NON_SHARED_RESOURCE; that mark picks which list sdkSpecifiedResponse
                    // checks.
                    Collection<Ad.AdMeta> metas = ad.getAdMetas();
                    for (Ad.AdMeta meta : metas) {
                        String key = meta.resourceId;

                        JSONObject resourceElement = new JSONObject();
                        resourceElement.put("key", key);

                        JSONObject resourceElementSource = new JSONObject();
                        {
                            JSONObject sdkSpecifiedParameters = new JSONObject();
                            sdkSpecifiedParameters.put("_", MessageType.SDK_SPECIFIED.value);
                            sdkSpecifiedParameters.put("__", ResourceType.STREAM_SHARED_RESOURCE.value);
                            sdkSpecifiedParameters.put("iid", iid);
                            sdkSpecifiedParameters.put("lp", meta.localPath);
                            
                            // Example: {"_":7,"__":1,"iid":…,"lp":…} becomes /_/_fivewv_/_
                            // followed by its URL-encoded form, and the page requests that path to
                            // stream the local file.
                            resourceElementSource.put("src", encodeToUrl(sdkSpecifiedParameters));
                        }
                        resourceElement.put("s", resourceElementSource);

                        JSONObject resourceElementMeta = new JSONObject();
                        resourceElementMeta.put("src", meta.resourceId);
                        resourceElement.put("r", resourceElementMeta);

                        resourcesJson.put(resourceElement);
                    }
                }
                {
                    Collection<Ad.AdItem> items = ad.getAdItems();
                    for (Ad.AdItem item : items) {
                        String key = item.url;

                        JSONObject resourceElement = new JSONObject();
                        resourceElement.put("key", key);

                        JSONObject resourceElementSource = new JSONObject();
                        {
                            JSONObject sdkSpecifiedParameters = new JSONObject();
                            sdkSpecifiedParameters.put("_", MessageType.SDK_SPECIFIED.value);
                            sdkSpecifiedParameters.put("__", ResourceType.STREAM_NON_SHARED_RESOURCE.value);
                            sdkSpecifiedParameters.put("iid", iid);
                            sdkSpecifiedParameters.put("lp", item.localPath);
                            
                            resourceElementSource.put("src", encodeToUrl(sdkSpecifiedParameters));
                        }
                        resourceElement.put("s", resourceElementSource);

                        JSONObject resourceElementMeta = new JSONObject();
                        resourceElementMeta.put("src", key);
                        resourceElement.put("r", resourceElementMeta);

                        resourcesJson.put(resourceElement);
                    }
                }
                // rs lists all metas first, then all items.
                response.put("rs", resourcesJson);

                resp = new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream(response.toString().getBytes(Charsets.CHARSET)));
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            return resp;
        }

        /**
         * URLEncoder turns '/' into %2F, so the encoded part has no slash and the lastIndexOf('/')
         * parse in shouldInterceptRequest lands on the marker's final slash.
         */
        private static String encodeToUrl(JSONObject object) {
            try {
                String serializedMessage = URLEncoder.encode(object.toString(), "UTF-8");
                return "/_/_fivewv_/_" + serializedMessage;
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Reads t, sl, af, iid, v, its and pt, each of them required; a missing or malformed
         * field, or an iid not in ads, yields INTERNAL_ERROR before anything is sent. v equal to 1
         * means isFromCache, and any other number means false.
         */
        private WebResourceResponse beaconResponse(JSONObject content) {
            WebResourceResponse resp;

            AdEventType eventType;
            try {
                int t = content.getInt("t");
                eventType = AdEventType.fromCode(t);
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            final String slot;
            try {
                slot = content.getString("sl");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            final FiveAdFormat adFormat;
            try {
                adFormat = FiveAdFormat.fromCode(content.getInt("af"));
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            String iid;
            try {
                iid = content.getString("iid");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            final boolean isFromCache;
            try {
                isFromCache = content.getInt("v") == 1;
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            final long timeStamp;
            try {
                timeStamp = content.getLong("its");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            final int position;
            try {
                position = content.getInt("pt");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            Ad storedAd = ads.get(iid);

            if (storedAd == null) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            final Ad ad = storedAd;

            if (eventType == AdEventType.REDIRECT) {
                // simulate a redirect; the redirect URL is built off the UI thread
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> extraParams = new HashMap<String, String>();
                        // tp and sm carry the event code and playback code into the beacon URL
                        // built below.
                        extraParams.put("tp", "" + AdEventType.REDIRECT.code);
                        extraParams.put("sm", "" + PlaybackMode.NORMAL.code);

                        // 'REDIRECT' intent
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            urlBuilder.buildUrl(
                                    "bc",
                                    ad,
                                    adFormat,
                                    slot,
                                    timeStamp,
                                    isFromCache,
                                    position,
                                    extraParams)));
                        // context may not be an Activity, and starting an activity from a
                        // non-Activity context without NEW_TASK fails.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // start the activity on UI thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // ad.sdkRedirectType selects the action: browser mode opens the
                                // built URL, BEACON only reports the redirect, and REDIRECT_TO_APP
                                // reports and then opens ad.appUrl, falling back to the built URL
                                // when appUrl is null or cannot be launched.
                                if (ad.sdkRedirectType == Ad.RedirectMode.REDIRECT_IN_BROWSER) {
                                    // OK we have an intent to redirect; emit the intent.
                                    context.startActivity(intent);
                                } else if (ad.sdkRedirectType == Ad.RedirectMode.REDIRECT_IN_WEBVIEW) {
                                } else if (ad.sdkRedirectType == Ad.RedirectMode.BEACON) {
                                    sender.sendRequest(ad, adFormat, slot, timeStamp, isFromCache, position,
                                            AdEventType.REDIRECT, PlaybackMode.NORMAL, null);
                                } else if (ad.sdkRedirectType == Ad.RedirectMode.REDIRECT_TO_APP) {
                                    String appUrl = ad.appUrl;
                                    if (appUrl == null) {
                                        context.startActivity(intent);
                                    } else {
                                        sender.sendRequest(ad, adFormat, slot, timeStamp, isFromCache, position,
                                                AdEventType.REDIRECT, PlaybackMode.NORMAL, null);
                                        try {
                                            // URI_INTENT_SCHEME parses an intent: URI into a full
                                            // Intent, including its action, extras and flags.
                                            Intent appUrlIntent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
                                            // Adding CATEGORY_BROWSABLE, clearing the component
                                            // and selector, and dropping the URI grant flags limit
                                            // the parsed intent to what a web link may launch, so
                                            // the ad's URI cannot name a specific component or
                                            // pass URI access.
                                            appUrlIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                            appUrlIntent.setComponent(null);
                                            // setSelector exists only from API 15, hence the
                                            // version check.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                                appUrlIntent.setSelector(null);
                                            }
                                            appUrlIntent.setFlags(appUrlIntent.getFlags()
                                                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                                            context.startActivity(appUrlIntent);
                                        } catch (Throwable e) {
                                            // fall back to redirecting in the browser
                                            context.startActivity(intent);
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
                // The request returns the empty body at once and does not wait for the thread.
                t.start();
                resp = emptyResponse();
            } else {
                // Every other event type is sent as a plain beacon in NORMAL playback mode.
                sender.sendRequest(ad, adFormat, slot, timeStamp, isFromCache, position,
                        eventType, PlaybackMode.NORMAL, null);
                // sender.release() follows only the IMPRESSION, VIMP and VIEW_THROUGH events.
                if (eventType == AdEventType.IMPRESSION || eventType == AdEventType.VIMP || eventType == AdEventType.VIEW_THROUGH) {
                    sender.release();
                }
                resp = emptyResponse();
            }
            return resp;

        }

        /**
         * Streams a local file for a resource URL built in adResponse. The path lp is served only
         * if it equals a localPath in the list that __ selects, for the ad found under iid; a
         * known iid with a path not in that list gets INTERNAL_ERROR.
         */
        private WebResourceResponse sdkSpecifiedResponse(JSONObject content) {
            WebResourceResponse resp;

            final ResourceType resourceType;
            try {
                resourceType = ResourceType.fromValue(content.getInt("__"));
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            switch (resourceType) {
            case STREAM_SHARED_RESOURCE: {
                String iid;
                String localPath;
                try {
                    iid = content.getString("iid");
                    localPath = content.getString("lp");
                } catch (Throwable e) {
                    return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                }

                Ad ad = ads.get(iid);

                if (ad == null) {
                    return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                }

                // only serve files that belong to the ad
                Collection<Ad.AdMeta> metas = ad.getAdMetas();
                for (Ad.AdMeta meta : metas) {
                    if (meta.localPath.equals(localPath)) {
                        return fileResponse(localPath);
                    }
                }

                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            case STREAM_NON_SHARED_RESOURCE: {
                String iid;
                String localPath;
                try {
                    iid = content.getString("iid");
                    localPath = content.getString("lp");
                } catch (Throwable e) {
                    return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                }

                Ad ad = ads.get(iid);

                if (ad == null) {
                    return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                }

                // only serve files that belong to the ad
                Collection<Ad.AdItem> items = ad.getAdItems();
                for (Ad.AdItem item : items) {
                    if (item.localPath.equals(localPath)) {
                        return fileResponse(localPath);
                    }
                }

                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            // Both enum values return inside their cases; the default keeps resp definitely
            // assigned, which Java requires here.
            default:
                resp = emptyResponse();
            }

            return resp;
        }

        /**
         * Removing an unknown iid still returns the empty body; after a release, beacon and file
         * messages for that iid fail with INTERNAL_ERROR.
         */
        private WebResourceResponse releaseAdResponse(JSONObject content) {
            String iid;
            try {
                iid = content.getString("iid");
            } catch (Throwable e) {
                return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            ads.remove(iid);

            return emptyResponse();
        }

        /**
         * Any exception, including one from the script fetch, returns null, so the WebView loads
         * the URL itself.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            try {
                final String url = request.getUrl().toString();
                return shouldInterceptRequest(view, url);
            } catch (Throwable e) {
                return null;
            }
        }

        /**
         * Returns null for any URL that is neither the vendor script nor a message, which leaves
         * that URL to the WebView.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // messages from the page arrive as /_/_fivewv_/_<url-encoded JSON>
            final String encodedPrefix = "_/_fivewv_/_";

            WebResourceResponse resp;

            // The vendor script request is answered with a body fetched from
            // urlBuilder.buildScriptUrl() instead of the URL the page asked for.
            if (url.contains("//cdn.adnetwork.example/adsbyvendor.js")) {
                AdRequest ad = assetLoader.load(urlBuilder.buildScriptUrl());
                resp = new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(ad.getBody()));
            } else if (url.contains(encodedPrefix)) {
                // Example: for …/_/_fivewv_/_%7B%22_%22%3A1%7D the last '/' is the one before the
                // final '_', so skipping two characters leaves %7B%22_%22%3A1%7D, which decodes to
                // {"_":1}, an ENV_REQUEST.
                int pathSegmentEnd = url.lastIndexOf('/');
                String encodedMessage = url.substring(pathSegmentEnd + 2);
                String json;
                try {
                    json = URLDecoder.decode(encodedMessage, "UTF-8");
                } catch (Throwable e) {
                    return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                }

                JSONObject object;
                try {
                    object = new JSONObject(json);
                } catch (Throwable e) {
                    return errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                }

                try {
                    MessageType messageType;

                    // A missing _ field or an unknown value throws, and the outer catch answers
                    // INTERNAL_ERROR.
                    messageType = MessageType.fromValue(object.getInt("_"));

                    switch (messageType) {
                    case ENV_REQUEST: {
                        Map<String, Object> response = new HashMap<String, Object>();
                        
                        // adRequest is the URL built from an empty parameter list.
                        response.put("adRequest", urlBuilder.buildUrl(new ArrayList()));

                        JSONArray json_webView_mediaIds;
                        MediaConfig latestConfig = latestRef.get();
                        if (latestConfig != null && latestConfig.webViewMediaIds != null) {
                            json_webView_mediaIds = new JSONArray(latestConfig.webViewMediaIds);
                        } else {
                            json_webView_mediaIds = new JSONArray();
                        }
                        response.put("webViewMediaIds", json_webView_mediaIds);
                        
                        JSONObject jsobject = new JSONObject(response);
                        resp = new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream(jsobject.toString().getBytes(Charsets.CHARSET)));
                        break;
                    }
                    // LOG and ERROR messages are acknowledged with an empty body, and their
                    // content is not read.
                    case LOG: {
                        resp = emptyResponse();
                        break;
                    }
                    case AD_REQUEST: {
                        resp = adResponse(object);
                        break;
                    }
                    case BEACON: {
                        resp = beaconResponse(object);
                        break;
                    }
                    case ERROR: {
                        resp = emptyResponse();
                        break;
                    }
                    case PING_GIF: {
                        // A fixed byte array is returned for every ping, with no lookup and no
                        // change of state.
                        byte[] image = new byte[]{(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, 0x00, 0x00, 0x00, 0x0d, 0x49, 0x48, 0x44, 0x52, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01, 0x08, 0x04, 0x00, 0x00, 0x00, (byte) 0xb5, 0x1c, 0x0c, 0x02, 0x00, 0x00, 0x00, 0x0b, 0x49, 0x44, 0x41, 0x54, 0x78, (byte) 0x9c, 0x63, (byte) 0xfa, (byte) 0xcf, 0x00, 0x00, 0x02, 0x07, 0x01, 0x02, (byte) 0x9a, 0x1c, 0x31, 0x71, 0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4e, 0x44, (byte) 0xae, 0x42, 0x60, (byte) 0x82};
                        ByteArrayInputStream bais = new ByteArrayInputStream(image);
                        resp = new WebResourceResponse("image/gif", "binary", bais);
                        break;
                    }
                    case SDK_SPECIFIED: {
                        resp = sdkSpecifiedResponse(object);
                        break;
                    }
                    case RELEASE_AD: {
                        resp = releaseAdResponse(object);
                        break;
                    }
                    default:
                        // Every MessageType value has a case above, so this is reached only if a
                        // new value is added.
                        resp = errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                    }

                } catch (Throwable e) {
                    // Catches any exception thrown by the handlers as well, so a message request
                    // always gets a body.
                    resp = errorResponse(FiveAdListener.ErrorCode.INTERNAL_ERROR);
                }
            } else {
                resp = null;
            }

            return resp;
        }     
    }

    /**
     * Polls whether the web view is attached and at least half in view, and reports changes to the
     * page as a JavaScript flag.
     */
    static final class ViewabilityPoll
      implements Runnable
    {
      /**
       * Starts false, so a first viewable run sends true and a first non-viewable run sends
       * nothing.
       */
      private boolean wasViewable = false;
      final AdWebViewManager manager;
      final WebView view;
  
      ViewabilityPoll(AdWebViewManager manager, WebView view)
      {
        this.manager = manager;
        this.view = view;
      }
  
      @Override
      public final void run()
      {
        Context context = view.getContext();
        // A null context counts as not viewable; otherwise the result depends on
        // AdViewFactory.isViewVisible.
        boolean attached = (context != null) && AdViewFactory.isViewVisible(context, view);
        boolean inViewport = false;
        ViewParent parent = view.getParent();
        // A view without a ViewGroup parent counts as out of the viewport.
        if ((parent != null) && (parent instanceof ViewGroup))
        {
          // threshold: half of the web view's own area
          int cutOff = (view.getWidth() * view.getHeight()) / 2;
          // The cutOff uses integer division. Example: a 1080 x 1920 view gives 1036800.
          inViewport = AdViewFactory.isAreaVisible(view, manager.viewRect, cutOff);
        }
        boolean viewable = attached && inViewport;
        // notify the page only when the viewability changes
        if (viewable && !wasViewable) {
          // A javascript: URL runs the assignment in the current page, setting a global flag the
          // page can read.
          view.loadUrl("javascript:window.five__document_viewable = true;");
        } else if (!viewable && wasViewable) {
          view.loadUrl("javascript:window.five__document_viewable = false;");
        }
        wasViewable = viewable;
        // check again later
        manager.handler.postDelayed(this, 200L);
      }
    }

    /**
     * Overrides only the String overload; the default WebResourceRequest overload of WebViewClient
     * calls it, so requests on newer releases reach the interceptor too.
     */
    @SuppressWarnings("deprecation")
    static final class InterceptingClient
      extends WebViewClient
    {
      final AdWebViewManager manager;
      final WebViewRequestInterceptor interceptor;
  
      InterceptingClient(AdWebViewManager manager, WebViewRequestInterceptor interceptor)
      {
        this.manager = manager;
        this.interceptor = interceptor;
      }
  
      @Override
      public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
      {
        WebResourceResponse response = interceptor.shouldInterceptRequest(view, url);
        // fall back to the default handling when the interceptor passes the request through
        return response == null ? super.shouldInterceptRequest(view, url) : response;
      }
    }
}
