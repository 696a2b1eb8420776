/*
 * Loads and shows one ad per spot, choosing for each request between a mediation network adapter,
 * a parsed video ad and an HTML ad. Static setup comes first: initRequest records the spots and
 * fetches an init response with retries, then initAdapter runs each network's static init on a
 * worker thread and publishes that response. load starts a thread that waits for the published
 * response and posts getDist, whose GetDistTask fetches and parses a dist response and passes it
 * to onReceive. The chosen ad reports through shared listeners into onLoad, onFailed and the other
 * callbacks, which update canShow, isLoading and the static isPlaying flag and relay events on the
 * UI thread.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.jalreza.common.AdStirHttpClient;
import com.jalreza.common.AdStirHttpClient.AdStirHttpResponse;
import com.jalreza.common.AndroidManifest;
import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.common.Network;
import com.jalreza.interstitial.mediationadapter.AdapterBase;
import com.jalreza.interstitial.mediationadapter.AdapterFactory;
import com.jalreza.interstitial.mediationadapter.AdapterListener;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAd;
import com.jalreza.videoincentive.AdstirIncentivizedVideoAdListener;
import com.jalreza.videoincentive.AdstirVideoIncentivizedError;
import com.jalreza.videoincentive.AdstirVideoParser;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.jalreza.videoreward.AdstirVideoRewardStaticParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class to handle a Interstitial Ad.
 */
public class AdstirInterstitial {
    /**
     * Initialize AdstirInterstitial.
     */
    @Deprecated
    public static void init(Activity activity, String mediaId, int[] spotNos) {
        // Delegates to AdstirVideoAds.init with the same arguments; nothing in this method sets
        // any field of this class.
        AdstirVideoAds.init(activity, mediaId, spotNos);
    }

    /**
     * Pause in milliseconds between network initializations, used when the init response gives an
     * interval of 0.
     */
    protected static final int NETWORK_INIT_INTERVAL_MILLISECOND = 0;
    /**
     * Timeout in milliseconds, handed to every HTTP client and request built in this class.
     */
    protected static final int TIMEOUT = 30*1000; // 30 sec
    /**
     * Caps both the number of init request attempts and the number of dist retries onFailed starts
     * before it reports failure.
     */
    protected static final int MAX_RETRY_COUNT = 10;

    /**
     * These values are static, so setLocation and setAppVersion on any instance change what every
     * instance sends; lat, long and acc are added only when a location is set.
     */
    protected static Location location;
    protected static String appVer;
    protected static String userAgent;
    /**
     * Id returned by GooglePlayId during initRequest; while it is null, the uid and uid_type
     * parameters are left out of both request URLs.
     */
    protected static String adid;
    /**
     * The public constructor rejects any mediaId that differs from this value.
     */
    protected static String initialMediaId;
    protected static String userId;
    /**
     * Shared by every instance, so an ad playing from one instance makes show on any other
     * instance report onStartFailed.
     */
    protected static boolean isPlaying;
    /**
     * Sent unchanged as the supports parameter of each dist request.
     */
    protected static String supports;
    protected Activity activity;
    protected String mediaId;
    protected int spotNo;
    /**
     * Shared endpoint set: getDist reads the ad URL from it, and the tracking methods read their
     * own event URLs.
     */
    protected static EndPointBase endPoint = EndPoint.change(0);

    /**
     * Spots registered by initRequest, each at most once; load refuses any spot not listed here,
     * while reload skips this check.
     */
    protected static ArrayList<Integer> initSpots;
    /**
     * Class names of networks whose init status came back as 1; they are joined into the tps
     * parameter of dist requests.
     */
    protected static HashSet<String> initNetworkNames;
    /**
     * Held by the init worker thread for its whole run, so two initAdapter calls initialize their
     * networks one after the other instead of interleaving.
     */
    protected static Object initNetworkLock;
    /**
     * Held for the whole initRequest callback, including its retry sleeps, so concurrent init
     * requests run one at a time.
     */
    protected static Object initLock;
    /**
     * After onReceive, at most one of adapter, videoAd and htmlAd is set, because all three are
     * cleared before one is chosen; show uses whichever one is present.
     */
    protected AdapterBase adapter;
    protected AdstirInterstitialListener listener;
    protected AdstirInterstitialClickListener clickListener;
    /**
     * Keys in "nid|gid" form, plus the permanent names, sent as excl_ids; load resets this list to
     * excludePermanently, while onFailed keeps adding to it across reloads.
     */
    protected ArrayList<String> excludes;
    protected ArrayList<String> excludePermanently;
    /**
     * Last parsed dist response; sendRequest, the reward getters and the exclude step in onFailed
     * all read from it.
     */
    protected AdstirInterstitialDistResponse distResponse;
    protected AdstirIncentivizedVideoAd videoAd;
    protected AdstirInterstitialHtmlAd htmlAd;
    protected AdapterListener adapterListener;

    /**
     * True from onLoad until the ad fails to start, finishes or closes.
     */
    protected boolean canShow;
    /**
     * Set by load and reload before the dist thread starts and cleared by onLoad or onFailed, so a
     * second load during a running request only logs.
     */
    protected boolean isLoading;

    /**
     * Per-instance lock that makes distRunnable threads of the same instance run one at a time.
     */
    protected Object distRunnableLock;

    /**
     * Maps video ad events onto this instance's callbacks; on start and on click it first sends
     * the impression or transition tracking request, and onIncentivized is ignored.
     */
    protected AdstirIncentivizedVideoAdListener videoAdListener = new AdstirIncentivizedVideoAdListener() {
        @Override
        public void onVideoStarted() {
            AdstirInterstitial.this.impression();
            AdstirInterstitial.this.onStart();
        }

        @Override
        public void onVideoStartFailed(AdstirVideoIncentivizedError e) {
            AdstirInterstitial.this.onStartFailed(AdstirInterstitial.this.spotNo);
        }

        @Override
        public void onVideoCompleted() {
            AdstirInterstitial.this.onFinished();
        }

        // Showing the video clears the shared playing flag through resume, and hiding only pauses
        // the adapter, if one exists.
        @Override
        public void onShow() {
            AdstirInterstitial.this.resume();
        }

        @Override
        public void onIncentivized(boolean incentivized) {}

        @Override
        public void onHide() {
            AdstirInterstitial.this.pause();
        }

        @Override
        public void onFetchedFailed(AdstirVideoIncentivizedError e) {
            AdstirInterstitial.this.onFailed(AdstirInterstitial.this.spotNo);
        }

        @Override
        public void onFetched(AdstirIncentivizedVideoAd ad) {
            AdstirInterstitial.this.onLoad(AdstirInterstitial.this.spotNo);
        }

        @Override
        public void onClose() {
            AdstirInterstitial.this.onClose();
        }

        @Override
        public void onClicked() {
            AdstirInterstitial.this.transition();
            AdstirInterstitial.this.onClick();
        }
    };

    /**
     * Same mapping for the HTML ad, except that no impression request is sent on show; this ad is
     * instead built with the dist response's impression beacons.
     */
    protected AdstirInterstitialHtmlAdListener htmlAdListener = new AdstirInterstitialHtmlAdListener() {
        @Override
        public void onFetched() {
            AdstirInterstitial.this.onLoad(AdstirInterstitial.this.spotNo);
        }

        @Override
        public void onFetchedFailed() {
            AdstirInterstitial.this.onFailed(AdstirInterstitial.this.spotNo);
        }

        @Override
        public void onShow() {
            AdstirInterstitial.this.onStart();
        }

        @Override
        public void onShowFailed() {
            AdstirInterstitial.this.onStartFailed(AdstirInterstitial.this.spotNo);
        }

        @Override
        public void onClose() {
            AdstirInterstitial.this.onClose();
        }

        @Override
        public void onClicked() {
            AdstirInterstitial.this.transition();
            AdstirInterstitial.this.onClick();
        }
    };

    static {
        // Static state is created once when the class loads and is shared by all instances;
        // isPlaying starts false so the first show is not blocked.
        isPlaying = false;
        supports = "med,vast,html";
        initSpots = new ArrayList<Integer>();
        initNetworkNames = new HashSet<String>();
        initNetworkLock = new Object();
        initLock = new Object();
    }

    /**
     * Sets up per-instance state only; the public constructor calls this first and then fills in
     * the activity, media id and spot.
     */
    protected AdstirInterstitial() {
        excludes = new ArrayList<String>();
        excludePermanently = new ArrayList<String>();

        canShow = false;
        isLoading = false;

        distRunnableLock = new Object();
    } // protected AdstirInterstitial() {

    /**
     * To use an AdstirInterstitial object, call this construct.
     * 
     * @param activity The Activity where the Interstitial Ad is placed.
     * @param mediaId MEDIA-ID gave by AdStir.
     * @param spotNo SPOT-NO gave by AdStir.
     */
    public AdstirInterstitial(Activity activity, String mediaId, int spotNo) throws AdstirInterstitialException {
        this();

        this.activity = activity;
        this.mediaId = mediaId;
        this.spotNo = spotNo;
        // Requires mediaId to equal the static initialMediaId; a null mediaId throws a
        // NullPointerException from equals.
        if (!mediaId.equals(initialMediaId)) throw new AdstirInterstitialException("Media Id is not match. Now you set MEDIA-ID " + mediaId + ". But init MEDIA-ID is " + initialMediaId);
    } // public AdstirInterstitial(Activity activity, String mediaId, int spotNo) {

    /**
     * Returns early while a request is running, and for an unregistered spot it logs an error
     * without any listener call. When an ad is already loaded, it reports onLoad again instead of
     * fetching. Otherwise it resets the excludes and waits for init on a new thread.
     */
    public void load() {
        if (isLoading) {
            Log.d("The video is loading in this instance.");
            return;
        }

        if (!initSpots.contains(spotNo)) {
            Log.e("The spot is not initialized yet.");
            return;
        }

        if (canShow) {
            Log.d("The video is already loaded.");
            onLoad(spotNo);
            return;
        }

        // Must be set before the thread starts so that a second call in the meantime is rejected
        // by the first check.
        isLoading = true;

        // excludes init.
        excludes = new ArrayList<String>();
        // Excludes collected by earlier retries are dropped here; only names added with
        // addExcludeNetwork carry over into a new load.
        if (excludePermanently.size() > 0) excludes.addAll(excludePermanently);

        (new Thread(distRunnable)).start();
    } // public void load() {

    /**
     * Retry entry used by onFailed; unlike load, it keeps the accumulated excludes and skips the
     * check for an initialized spot.
     */
    protected void reload() {
        if (isLoading) {
            Log.d("The video is loading in this instance.");
            return;
        }

        if (canShow) {
            Log.d("The video is already loaded.");
            onLoad(spotNo);
            return;
        }

        isLoading = true;

        (new Thread(distRunnable)).start();
    } // protected void reload() {

    /**
     * Registers the spots, then obtains the advertising id asynchronously and fetches the init
     * response; on success the response is parsed and initAdapter runs on the UI thread. Failures
     * only log, so this call publishes no init response and later loads time out in distRunnable.
     */
    protected static void initRequest(final Activity activity, final String mediaId, final int[] spotNos, final AdstirStaticParams staticParams, final String userId, final String initEndpoint) {
        // Adds each spot once: spotNos {1,2,2} with initSpots [2] leaves [2,1].
        for (int i = 0; i < spotNos.length; i++) if (!initSpots.contains(spotNos[i])) initSpots.add(spotNos[i]);

        GooglePlayId.getGooglePlayId(activity, new GooglePlayId.GooglePlayIdListenner() {
            @Override
            public void returnGooglePlayId(String adid) {

                synchronized (initLock) {

                    // Stored before the URL is built so that getInitializeUrl includes uid and
                    // uid_type whenever an id was returned.
                    AdstirInterstitial.adid = adid;

                    String initializeUrl = getInitializeUrl(activity, mediaId, spotNos, initEndpoint);
                    // A null URL from Http.makeURL means no request is made and nothing is logged.
                    if (initializeUrl == null) {
                        return;
                    }

                    Log.d("initRequest URL : " + initializeUrl);

                    HashMap<String, String> header = new HashMap<String, String>();
                    header.put("User-Agent", userAgent);

                    Log.d("Initializing AdstirInterstitial.");

                    AdStirHttpResponse result = null;
                    // Makes up to MAX_RETRY_COUNT attempts; every null response, including the
                    // last one, is followed by a 15-second sleep. An interruption only prints its
                    // stack trace, and the loop goes on.
                    for (int i = 0; i < MAX_RETRY_COUNT; i++) {
                        result = (new AdStirHttpClient(initializeUrl, TIMEOUT, header)).get();

                        if (result != null) break;

                        try {
                            Thread.sleep(15 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.d("Initializing AdstirInterstitial. Retry count is " + (i+1) + "/" + MAX_RETRY_COUNT + ".");
                    }

                    if (result == null) {
                        Log.d("Failed to initialize AdstirInterstitial.");
                        return;
                    }

                    String responseBody = result.getResponseBody();
                    // Only a 200 response with a non-empty body is parsed; any other code, or a
                    // body that getInitResponse cannot parse, logs a failure.
                    if (result.getResponseCode() == 200 && responseBody != null && responseBody.length() > 0) {
                        final AdstirInterstitialInitResponse initResponse = AdstirInterstitialInitResponse.getInitResponse(responseBody);

                        if (initResponse != null) {
                            // Passes control to the UI thread; initAdapter then starts its own
                            // worker thread, so initLock is released before the networks
                            // initialize.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initAdapter(activity, initResponse, staticParams, userId);
                                }
                            });
                        }
                        else Log.d("Failed to initialize AdstirInterstitial.");
                    } else {
                        Log.d("Failed to initialize AdstirInterstitial.");
                    }

                }

            }
        });
    }

    /**
     * Collects the distinct adapter class names from the init configs, initializes each one on a
     * new thread and then publishes the init response that distRunnable waits for. For example,
     * configs naming A, B and A initialize A and B once each, in HashMap key order rather than
     * config order.
     */
    protected static void initAdapter(final Activity activity, final AdstirInterstitialInitResponse initResponse, final AdstirStaticParams staticParams, String userId) {

        final ArrayList<AdstirInterstitialConfig> configs = initResponse.getConfigs();
        Iterator<AdstirInterstitialConfig> it = configs.iterator();
        // Only the keys are used, so this map works as a set of class names.
        HashMap<String, Object> map = new HashMap<String, Object>();
        while (it.hasNext()) {
            AdstirInterstitialConfig config = it.next();
            map.put(config.getClassName(), null);
        }
        final Iterator<String> iterator = map.keySet().iterator();

        (new Thread(new Runnable() {
            public void run() {

                synchronized (initNetworkLock) {
                    // The value is in milliseconds: an init interval of 2 gives 2000, and 0 falls
                    // back to NETWORK_INIT_INTERVAL_MILLISECOND, which means no pause.
                    int initIntervalSeconds = AdstirInterstitialInitResponse.getInitInterval() != 0 ? AdstirInterstitialInitResponse.getInitInterval() * 1000 : NETWORK_INIT_INTERVAL_MILLISECOND;

                    try {
                        while (iterator.hasNext()) {
                            String className = iterator.next();

                            Log.d("AdstirInterstitial runs initializing method of " + className);

                            // Calls the static init method of the class formed from the package
                            // prefix and the class name, passing every config rather than only
                            // this network's.
                            AdapterFactory.runStaticMethod(staticParams.getPackageName()+className, "init", activity, configs);

                            // Only networks reporting status 1 are added to tps, marked as
                            // initialized and followed by the pause; any other network is skipped
                            // without waiting.
                            if (AdapterFactory.getInitStatus(staticParams.getPackageName()+className) == 1) {
                                if (!initNetworkNames.contains(className)) initNetworkNames.add(className);

                                AdapterFactory.setInitAlready(staticParams.getPackageName()+className);

                                Thread.sleep(initIntervalSeconds);
                            }
                        }
                    } catch (InterruptedException e) {
                        Log.d("AdstirInterstitial Interrupted.");
                    }
                    // Published even after an interrupt, so loads go ahead with whichever networks
                    // did initialize.
                    AdstirInterstitialInitResponse.initResponses = initResponse;

                }

            }
        })).start();
    }

    /**
     * Runs through distHandler; builds the dist URL with this instance's current excludes and
     * starts a new GetDistTask of type "instl".
     */
    protected void getDist() {
        String url = getDistReceiveUrl(supports, AdstirVideoAds.getMediaUserID(), endPoint.get(EndPointType.AD));
        GetDistTask task = new GetDistTask(activity.getApplicationContext(), userAgent, TIMEOUT, "instl");
        task.execute(url); // AsyncTask cannot execute twice.
    } // protected void getDist() {

    /**
     * Sends a tracking call and does not wait for it: it appends the current dist response's gid,
     * nid, rid and trk to baseUrl and only logs whether a non-empty body came back. With gid 3,
     * nid 7, rid "a" and trk "b", the URL is baseUrl?gid=3&nid=7&rid=a&trk=b.
     */
    protected void sendRequest(String baseUrl) {
        if (distResponse == null) return;

        // Locale.US keeps the %d output in ASCII digits whatever the device locale is.
        String requestUrl = String.format(Locale.US, "%s?gid=%d&nid=%d&rid=%s&trk=%s", baseUrl, distResponse.getGid(), distResponse.getNid(), distResponse.getRid(), distResponse.getTrk());
        if (requestUrl != null) Log.d(requestUrl);
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... urls) { return Http.getHttp(urls[0], TIMEOUT, userAgent); }
            @Override
            protected void onPostExecute(String result) {
                if (result != null && result.length() > 0) Log.i("Succeed to send.");
                else Log.e("Failed to send.");
                super.onPostExecute(result);
            }
        };
        task.execute(requestUrl);
    } // protected void sendRequest(String baseUrl) {

    /**
     * Joins the values with delim and leaves no trailing separator: {4,9,12} gives "4,9,12".
     */
    private static String implode(char delim, int[] array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            sb.append(array[i]);
            if (i != array.length -1) sb.append(delim);
        }

        return sb.toString();
    } // private static String implode(char delim, int[] array) {

    /**
     * Builds the init URL from the media id, the spots, and device, network and app data; optional
     * parameters are added only when their values exist.
     */
    protected static String getInitializeUrl(Activity activity, String mediaId, int[] spotNos, String endpoint) {

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("app_id", mediaId);
        params.put("spot_nos", implode(',', spotNos));
        if (adid != null) {
            params.put("uid", adid);
            params.put("uid_type", "google");
        }
        params.put("sdk_ver", Integer.toString(21104));
        params.put("osv", Build.VERSION.RELEASE);
        params.put("device", Build.MODEL);
        params.put("ua", userAgent);
        params.put("locale", Locale.getDefault().toString());
        params.put("cb", Integer.toString(new Random().nextInt()));
        params.put("connt", Network.getNetworkEnvName(activity.getApplicationContext()));
        if (appVer != null) params.put("app_ver", appVer);
        if (location != null) {
            params.put("lat", String.valueOf(location.getLatitude()));
            params.put("long", String.valueOf(location.getLongitude()));
            params.put("acc", String.valueOf(location.getAccuracy()));
        }
        // mcc is the first three characters of the SIM operator and mnc is the rest, each parsed
        // as an integer: "310026" gives mcc 310 and mnc 26. A short or non-numeric operator string
        // throws, and since the exception is caught, both parameters are left out.
        try {
            TelephonyManager tm = (TelephonyManager)activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String simOperator = tm.getSimOperator();
            if(simOperator != null) {
                params.put("mcc", String.valueOf(Integer.parseInt(simOperator.substring(0,3))));
                params.put("mnc", String.valueOf(Integer.parseInt(simOperator.substring(3, simOperator.length()))));
            }
        } catch(Exception e) {}

        return Http.makeURL(endpoint, params);
    }

    /**
     * Builds the dist URL; besides the init parameters it adds the optional media user id, the
     * package name, the excludes, the locale id from the init response, the initialized network
     * names and the supports list.
     */
    protected String getDistReceiveUrl(String supports, String optUserId, String endPoint) {

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("app_id", mediaId);
        params.put("spot_no", Integer.toString(spotNo));
        if (optUserId != null) params.put("muid", optUserId);
        if (adid != null) {
            params.put("uid", adid);
            params.put("uid_type", "google");
        }
        params.put("origin", activity.getPackageName());
        params.put("sdk_ver", Integer.toString(21104));

        // Joins the excludes and drops the trailing comma: ["7|3","9|1"] becomes "7|3,9|1"; with
        // no excludes, the parameter is left out.
        StringBuilder sb = new StringBuilder();
        for (String exclude : excludes) {
            sb.append(exclude);
            sb.append(",");
        }
        String excludeIds = sb.toString();
        if (!excludeIds.isEmpty()) params.put("excl_ids", excludeIds.substring(0, excludeIds.length() - 1));

        params.put("osv", Build.VERSION.RELEASE);
        params.put("device", Build.MODEL);
        params.put("ua", userAgent);
        params.put("locale", Locale.getDefault().toString());
        params.put("locale_id", String.valueOf(AdstirInterstitialInitResponse.getLid()));
        params.put("cb", Integer.toString(new Random().nextInt()));

        // tps is always sent, as an empty string when no network initialized; because it comes
        // from a HashSet, the order of the names is unspecified.
        sb = new StringBuilder();
        for(String name : initNetworkNames) sb.append(name).append(",");
        params.put("tps", sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "");

        params.put("connt", Network.getNetworkEnvName(activity.getApplicationContext()));
        params.put("supports", supports);
        if (appVer != null) params.put("app_ver", appVer);
        if (location != null) {
            params.put("lat", String.valueOf(location.getLatitude()));
            params.put("long", String.valueOf(location.getLongitude()));
            params.put("acc", String.valueOf(location.getAccuracy()));
        }
        // Same SIM operator split as in getInitializeUrl, with the same silent fallback.
        try {
            TelephonyManager tm = (TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String simOperator = tm.getSimOperator();
            if (simOperator != null) {
                params.put("mcc", String.valueOf(Integer.parseInt(simOperator.substring(0, 3))));
                params.put("mnc", String.valueOf(Integer.parseInt(simOperator.substring(3, simOperator.length()))));
            }
        } catch (Exception e) {
        }

        return Http.makeURL(endPoint, params);
    }

    public AdstirInterstitialListener getAdstirInterstitialListener() {
        return listener;
    }

    /**
     * Sets the listener to receive notifications when the Ad is finished loading.
     * 
     * @param l
     */
    public void setAdstirInterstitialListener(AdstirInterstitialListener l) {
        listener = l;
    }

    public AdstirInterstitialClickListener getAdstirInterstitialClickListener() {
        return clickListener;
    }

    /**
     * Sets a click listener that is called when a user clicks an Ad.
     * 
     * @param l The listener receiving an Ad click event.
     */
    public void setAdstirInterstitialClickListener(AdstirInterstitialClickListener l) {
        clickListener = l;
    }

    /**
     * Created on first use and reused for every adapter this instance fetches. Adapter events go
     * to the same callbacks as the video ad: start sends the impression request, click sends the
     * transition request, and reward events are ignored.
     */
    protected AdapterListener getAdapterListener() {
        if (adapterListener == null) adapterListener = new AdapterListener() {
            @Override
            public void onLoad(int spotNo) { AdstirInterstitial.this.onLoad(spotNo); }
            @Override
            public void onFailed(int spotNo) {
                AdstirInterstitial.this.onFailed(spotNo);
            }
            @Override
            public void onStart() {
                impression();
                AdstirInterstitial.this.onStart();
            }
            @Override
            public void onStartFailed(int spotNo) {
                AdstirInterstitial.this.onStartFailed(spotNo);
            }
            @Override
            public void onFinished(AdstirVideoRewardResult result) {
                AdstirInterstitial.this.onFinished();
            }
            @Override
            public void onClose() {
                AdstirInterstitial.this.onClose();
            }
            @Override
            public void onClicked() {
                transition();
                AdstirInterstitial.this.onClick();
            }
            @Override
            public void onReward() {
            }
            @Override
            public void onRewardCanceled() {
            }
        };
        return adapterListener;
    } // protected AdapterListener getAdapterListener() {

    /**
     * To put codes when you received an Interstitial.
     * 
     * @param distResponse
     * @param videoAdListener
     * @param htmlAdListener
     */
    protected void onReceive(
            AdstirInterstitialDistResponse distResponse,
            AdstirIncentivizedVideoAdListener videoAdListener,
            AdstirInterstitialHtmlAdListener htmlAdListener
            ) {
        // Clears the previous ad and then picks one kind by precedence: a mediation class name
        // comes first, then a parsed video, then HTML; with none of them, onFailed is called.
        adapter = null;
        htmlAd = null;
        videoAd = null;

        String className = "com.jalreza.interstitial.mediationadapter." + distResponse.getMediationClassName();
        if (distResponse.getMediationClassName() != null) {
            // A null adapter fails the load at once; otherwise the adapter receives its
            // parameters, the ad id and the dist response before it fetches.
            this.adapter = AdapterFactory.getAdapter(className, distResponse.getType());
            if (adapter != null) {
                adapter.setParameters(distResponse.getMediationParameters());
                adapter.setAdId(adid);
                adapter.setDistResponse(distResponse);
                adapter.fetch(activity, getAdapterListener(), spotNo);
            } else {
                onFailed(spotNo);
                return;
            }
        } else if (distResponse.getVideo() != null) {
            // Video and HTML ads need their activity declared in the manifest; without it, the
            // load fails through onFailed, which retries with this dist's network excluded.
            if (!AndroidManifest.hasActivities(activity.getApplicationContext(), "com.jalreza.videoincentive.AdstirFullscreenActivity")) {
                Log.e("There has no definition of the AdStir's activity in AndroidManifest.xml. Please check the manual.");
                onFailed(spotNo);
                return;
            }

            // videoAd was cleared above, so a new video ad is built for every dist response.
            if (videoAd == null) {
                videoAd = new AdstirIncentivizedVideoAd(activity, mediaId, spotNo);
                videoAd.setAdstirIncentivizedVideoAdListener(videoAdListener);
            }
            videoAd.setClosable(distResponse.isClosable());
            videoAd.setClickable(distResponse.isClickable());

            if (distResponse.getVideo() != null) videoAd.load(distResponse.getVideo());
            else onFailed(spotNo);
        } else if (distResponse.getHtml() != null) {
            if (!AndroidManifest.hasActivities(activity.getApplicationContext(), "com.jalreza.interstitial.AdstirInterstitialHtmlActivity")) {
                Log.e("There has no definition of the AdStir's activity in AndroidManifest.xml. Please check the manual.");
                onFailed(spotNo);
                return;
            }

            if (htmlAd == null && distResponse != null) {
                // Built from the dist response's HTML and impression beacons and then loaded; its
                // listener reports success or failure.
                htmlAd = new AdstirInterstitialHtmlAd(activity, mediaId, spotNo, distResponse.getHtml(), distResponse.getImpressionBeacons());
                htmlAd.setAdstirInterstitialHtmlAdListener(htmlAdListener);

                htmlAd.load();
            } else {
                onFailed(spotNo);
            }
        } else {
            onFailed(spotNo);
        }
    } // protected void onReceive(

    /**
     * To check the Ads are READY or NOT.
     * 
     * @return true if Ads READY, false if Ads NOT READY.
     */
    public boolean canShow() {
        return canShow;
    } // public boolean canShow() {

    /**
     * To put codes when you failed to get an Interstitial.
     * 
     * @param spotNo The spot ID where failed to load an Interstitial.
     */
    protected void onFailed(int spotNo) {
        onFailed(spotNo, false);
    }

    /**
     * When noRetry is false and fewer than MAX_RETRY_COUNT retries have run, it excludes the pair
     * just tried as "nid|gid" and calls reload. Otherwise it resets the counter and tells the
     * listener on the UI thread. For example, the eleventh failure in a row, or any 204 response,
     * reaches the listener.
     */
    protected void onFailed(int spotNo, boolean noRetry) {
        // reload returns early while isLoading is set, so the flag must be cleared before the
        // retry below.
        isLoading = false;
        canShow = false;

        if (distRetry < MAX_RETRY_COUNT && !noRetry) {
            distRetry++;
            if (distResponse != null) excludes.add(distResponse.getNid() + "|" + distResponse.getGid());
            reload();
        } else {
            distRetry = 0;

            final AdstirInterstitialListener listener = this.getAdstirInterstitialListener();
            if (listener != null) activity.runOnUiThread(new Runnable() { @Override public void run() { listener.onFailed(AdstirInterstitial.this.spotNo); } });
        }
    } // protected void onFailed(int spotNo, boolean noRetry) {

    /**
     * To put codes when AdStir is starting.
     */
    protected void onStart() {
        // The flag is static, so this blocks show on every instance until the ad finishes, closes,
        // fails to start or resume is called.
        isPlaying = true;

        final AdstirInterstitialListener listener = this.getAdstirInterstitialListener();
        if (listener != null) activity.runOnUiThread(new Runnable() { @Override public void run() { listener.onStart(AdstirInterstitial.this.spotNo); } });
    } // protected void onStart() {

    /**
     * To put codes when AdStir failed to start.
     */
    protected void onStartFailed(int spotNo) {
        // Also clears readiness, so after a failed start a new load is needed before show can
        // succeed.
        isPlaying = false;
        canShow = false;

        final AdstirInterstitialListener listener = this.getAdstirInterstitialListener();
        if (listener != null) activity.runOnUiThread(new Runnable() { @Override public void run() { listener.onStartFailed(AdstirInterstitial.this.spotNo); } });
    } // protected void onStartFailed(int spotNo) {

    /**
     * To put codes when you successfully got an Interstitial.
     * 
     * @param spot_no The spot ID where successfully got an Interstitial.
     */
    protected void onLoad(final int spot_no) {
        isLoading = false;
        // Resets the retry counter so the next load gets its full number of retries.
        distRetry = 0;
        canShow = true;

        final AdstirInterstitialListener listener = this.getAdstirInterstitialListener();
        if (listener != null) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onLoad(spot_no);
            }
        });
    } // protected void onLoad(int spotNo) {

    /**
     * To put codes when AdStir is finished.
     */
    protected void onFinished() {
        canShow = false;
        isPlaying = false;

        final AdstirInterstitialListener listener = this.getAdstirInterstitialListener();
        if (listener != null) activity.runOnUiThread(new Runnable() { @Override public void run() {
            listener.onFinished(AdstirInterstitial.this.spotNo);
        } });
    } // protected void onFinished() {

    /**
     * To put codes when AdStir is closed.
     */
    protected void onClose() {
        // After finishing or closing, the ad cannot be shown again; load must fetch a new one.
        canShow = false;
        isPlaying = false;

        final AdstirInterstitialListener listener = this.getAdstirInterstitialListener();
        if (listener != null) activity.runOnUiThread(new Runnable() { @Override public void run() {
            listener.onClose(AdstirInterstitial.this.spotNo);
        } });
    } // protected void onClose() {

    /**
     * To put codes when an Ad is clicked.
     */
    protected void onClick() {
        // Called on whatever thread delivered the click, unlike the listener events, which go
        // through runOnUiThread.
        if (clickListener != null) clickListener.onClick(spotNo);
    } // protected void onClick() {

    /**
     * Each tracking request goes to the endpoint's URL for its event type and is skipped when
     * there is no endpoint; sendRequest also needs a dist response. Nothing in this class calls
     * incentive.
     */
    protected void impression() {
        if (endPoint == null) return;
        sendRequest(endPoint.get(EndPointType.IMPRESSION));
    } // protected void impression() {

    protected void incentive() {
        if (endPoint == null) return;
        sendRequest(endPoint.get(EndPointType.INCENTIVE));
    } // protected void incentive() {

    protected void transition() {
        if (endPoint == null) return;
        sendRequest(endPoint.get(EndPointType.TRANSITION));
    }

    /**
     * To show the Interstitial.
     */
    public void show() {
        // Checks run in order: another ad is playing, or nothing is loaded; otherwise the first ad
        // object present (adapter, then video, then HTML) is shown, and isPlaying takes its show
        // result.
        if (isPlaying) {
            onStartFailed(spotNo);
            isPlaying = true;
        } else if (!this.canShow()) {
            onStartFailed(spotNo);
        } else if (adapter != null && !isPlaying) {
            isPlaying = true;
            isPlaying = adapter.show(spotNo);
        } else if (videoAd != null && !isPlaying) {
            isPlaying = true;
            isPlaying = videoAd.show();
        } else if (htmlAd != null && !isPlaying) {
            isPlaying = true;
            isPlaying = htmlAd.show();
        } else {
            onStartFailed(spotNo);
        }
    } // public void show() {

    /**
     * Clears the shared playing flag and resumes the adapter if one was chosen; the video listener
     * calls this when the video is shown.
     */
    public void resume() {
        isPlaying = false;
        if (adapter != null) adapter.resume(activity);
    }

    /**
     * Replaces the stored activity, which later callbacks and fetches use, and then behaves like
     * resume().
     */
    public void resume(Activity activity) {
        this.activity = activity;
        resume();
    }

    public void pause() {
        if (adapter != null) {
            adapter.pause();
        }
    }

    /**
     * Replaces the stored activity and then behaves like pause(), which only affects an adapter.
     */
    public void pause(Activity activity) {
        this.activity = activity;
        pause();
    }

    /**
     * Releases only the video ad; the adapter and HTML ad references are left in place.
     */
    public void destroy() {
        if (videoAd != null) {
            videoAd.destroy();
            videoAd = null;
        }
    }

    /**
     * Names added here survive every load, because load copies them into excludes.
     */
    protected void addExcludeNetwork(String name) {
        excludePermanently.add(name);
    } // protected void addExcludeNetwork(String name) {

    /**
     * Sets the Location information.
     * 
     * @param l Location information.
     */
    public void setLocation(Location l) {
        location = l;
    } // public void setLocation(Location l) {

    /**
     * Sets the version of your application.
     * 
     * @param version the version of your application.
     */
    public void setAppVersion(String version) {
        appVer = version;
    } // public void setAppVersion(String version) {

    @Deprecated
    public static void setMediaUserID(String mediaUserID) {
        // Both deprecated methods only forward to AdstirVideoAds.
        AdstirVideoAds.setMediaUserID(mediaUserID);
    }

    @Deprecated
    public static String getMediaUserID() {
        return AdstirVideoAds.getMediaUserID();
    }

    /**
     * Counts dist retries in a row; onLoad resets it, and so does onFailed when it gives up.
     */
    private int distRetry = 0;

    /**
     * Gets the reward currency of completed motions.
     * 
     * @return the reward currency.
     */
    public String getRewardCurrency() {
        // Null until a dist response exists; currency and amount are filled in only for "vrm"
        // responses that carry a reward object.
        return distResponse == null ? null : distResponse.getCurrency();
    } // public String getRewardCurrency() {

    /**
     * Gets the reward amount of completed motions.
     * 
     * @return the reward amount.
     */
    public String getRewardAmount() {
        return distResponse == null ? null : distResponse.getAmount();
    } // public String getRewardAmount() {

    /**
     * Parses a dist body into a response whose enable flag is set only if every step succeeds;
     * gid, nid, rid, trk and spid are required. Any exception is logged and the partly filled
     * object is still returned, so callers must check isEnable.
     */
    protected AdstirInterstitialDistResponse getDistResponse(final Activity activity, String responseBody, String type) {
        AdstirInterstitialDistResponse dist = new AdstirInterstitialDistResponse();
        dist.setType(type);

        HashMap<String, String> params = new HashMap<String, String>();
        dist.setMediationParameters(params);

        try {
            JSONObject json = new JSONObject(responseBody);

            dist.setGid(json.getInt("gid"));
            dist.setNid(json.getInt("nid"));
            dist.setRid(json.getString("rid"));
            dist.setTrk(json.getString("trk"));
            dist.setSpId(json.getInt("spid"));

            AdstirStaticParams staticParams = null;
            // The type picks the static params that supply the keys used below; an unknown type
            // throws and leaves enable false.
            if (dist.getType().equals("instl")) {
                staticParams = new AdstirInterstitialStaticParams();
            } else if (dist.getType().equals("vrm")) {
                staticParams = new AdstirVideoRewardStaticParams();

                if (json.has("reward")) {
                    JSONObject reward = json.getJSONObject("reward");
                    dist.setCurrency(reward.getString("currency"));
                    dist.setAmount(reward.getString("amount"));
                }
            } else {
                throw new JSONException("Dist response has wrong type.");
            }

            // Kind precedence: a mediation object (a class plus optional string params), then a
            // type field equal to the vast key, then, for "instl" only, the HTML key; anything
            // else is rejected.
            if (json.has(staticParams.getMediation())) {
                JSONObject mediation = json.getJSONObject(staticParams.getMediation());
                dist.setMediationClassName(mediation.getString("class"));
                Log.d("Network Selected : " + mediation.getString("class"));

                if (mediation.has("params")) {
                    JSONObject mediationParams = mediation.getJSONObject("params");
                    for (Iterator<String> i = mediationParams.keys(); i.hasNext();) {
                        String key = i.next();
                        dist.setMediationParameter(key, mediationParams.getString(key));
                    }
                }
            } else if (json.has("type") && json.getString("type").equals(staticParams.getVast())) {
                dist.setVideo(AdstirVideoParser.parse(activity, responseBody));
                // Closable and clickable are true only when the vast key is exactly "vast".
                dist.setClosable(staticParams.getVast().equals("vast"));
                dist.setClickable(staticParams.getVast().equals("vast"));
            } else if (dist.getType().equals("instl") && json.has(staticParams.getHtml())) {
                if (json.has("html")) dist.setHtml(json.getString("html"));
                if (json.has("preload")) dist.setPreload(json.getBoolean("preload"));
                if (json.has("imp")) {
                    JSONArray impBeacons = json.getJSONArray("imp");
                    for (int i = 0; i < impBeacons.length(); i++) dist.setImpressionBeacon(impBeacons.getString(i));
                }
            } else {
                throw new JSONException("Dist response has wrong med.");
            }

            dist.setEnable(true);
        } catch (JSONException e) {
            Log.e(e);
        } catch (Exception e) {
            Log.e(e);
        }

        return dist;
    } // protected AdstirInterstitialDistResponse getDistResponse(final Activity activity, String responseBody, String type) {

    /**
     * Created with the Looper of the thread that builds the instance; Handler() throws on a thread
     * without a Looper, and getDist runs on that thread.
     */
    protected Handler distHandler = new Handler();
    /**
     * Checks once a second, up to 15 times, for the published init response; when it is found, the
     * runnable posts getDist and stops. If init has not finished after 15 tries, the load fails
     * through onFailed, which may retry through reload and wait again.
     */
    protected Runnable distRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (distRunnableLock) {
                int i;
                for (i = 0; i < 15; i++) {
                    try {
                        if (AdstirInterstitialInitResponse.initResponses == null) {
                            Thread.sleep(1000);
                            continue;
                        }

                        distHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AdstirInterstitial.this.getDist();
                            }
                        });

                        break;
                    } catch (InterruptedException e) {
                        Log.e(e);
                    }
                }

                // i reaches 15 only when the loop runs out without hitting the break.
                if (i == 15) {
                    AdstirInterstitial.this.onFailed(spotNo);
                }
            }
        }
    };

    private static void isCurrent(Activity activity) {
        // Logs whether the caller runs on the activity's main thread.
        if (Thread.currentThread().equals(activity.getMainLooper().getThread())) Log.d("This is ui thread.");
        else Log.d("This is background thread.");
    }

    /**
     * Single-use task: it fetches the dist URL in the background and then, on the UI thread, sends
     * the result to parsing and onReceive, or to onFailed.
     */
    public class GetDistTask extends AsyncTask<String, Void, AdStirHttpResponse> {
        private Context context;
        private String userAgent;
        private int timeout;
        private String type;

        protected AdstirIncentivizedVideoAdListener videoListener;
        protected AdstirInterstitialHtmlAdListener htmlListener;


        public GetDistTask(Context context, String userAgent, int timeout, String type) {
            this.context = context;
            this.userAgent = userAgent;
            this.timeout = timeout;
            this.type = type;

            videoListener = null;
            htmlListener = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected AdStirHttpResponse doInBackground(String... urls) {
            Log.d(urls[0]);
            HashMap<String, String> header = new HashMap<String, String>();
            header.put("User-Agent", userAgent);
            AdStirHttpResponse result = (new AdStirHttpClient(urls[0], timeout, header)).get();
            // A null result is returned after a 1.5-second pause, which delays the failure and the
            // retry that follows it.
            if (result == null) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    Log.e(e);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(AdStirHttpResponse result) {
            // Falls back to the outer instance's video and HTML listeners when none were set on
            // the task.
            if (videoListener == null) videoListener = videoAdListener;
            if (htmlListener == null) htmlListener = htmlAdListener;

            if (result == null) {
                AdstirInterstitial.this.onFailed(spotNo);
                return;
            }

            String responseBody = result.getResponseBody();
            int responseCode = result.getResponseCode();

            AdstirInterstitial.this.getAdstirInterstitialListener();
            // A 200 response with a body is parsed; a body that fails to parse still yields a
            // response, but with enable false, so it goes to onFailed and may be retried.
            if (responseCode == 200 && responseBody != null && responseBody.length() > 0) {
                Log.d("distResponse : " + responseBody);

                // Stored in the field even when disabled, so the exclude step in onFailed and
                // later tracking calls use this response.
                distResponse = AdstirInterstitial.this.getDistResponse(activity, responseBody, type);

                if (distResponse != null && distResponse.isEnable()) AdstirInterstitial.this.onReceive(distResponse, videoListener, htmlListener);
                else AdstirInterstitial.this.onFailed(spotNo);
            }
            else if (responseCode == 204) {
                // 204 ends the request at once: onFailed with noRetry reports straight to the
                // listener.
                Log.d("Dist API returns 204.");
                AdstirInterstitial.this.onFailed(spotNo, true);
            } else {
                Log.d("Something is wrong at Dist API.");
                AdstirInterstitial.this.onFailed(spotNo);
            }
            
            super.onPostExecute(result);
        }
    }

} // public class AdstirInterstitial {
