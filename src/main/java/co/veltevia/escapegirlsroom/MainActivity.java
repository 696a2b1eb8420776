/*
 * Hosts a set of ad SDKs in one activity and logs every callback they report under TAG. onCreate
 * starts each network in turn. It points each at a server from the app's resources and puts its
 * views in the inline-ads area or its buttons in the full-screen button row. obvanex alone starts
 * later, once jalreza's first ad has loaded or failed. The activity also keeps state between
 * calls: the button row, the ADG views that onResume and onPause start and stop, the Five ad lists
 * that each show replaces, and the reward locations waiting for their ad.
 */
package co.veltevia.escapegirlsroom;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvovia.ad.FiveAd;
import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.FiveAdInFeed;
import com.elvovia.ad.FiveAdInterface;
import com.elvovia.ad.FiveAdInterstitial;
import com.elvovia.ad.FiveAdListener;
import com.elvovia.ad.FiveAdW300H250;
import com.elvovia.ad.FiveAdW320H180;
import com.elvovia.ad.WebViewRequestInterceptor;
import com.jalreza.ad.AdErrorCode;
import com.jalreza.ad.AdListener;
import com.jalreza.ad.BaseAdView;
import com.jalreza.icon.IconView;
import com.jalreza.interstitial.AdstirInterstitial;
import com.jalreza.interstitial.AdstirVideoAds;
import com.jalreza.interstitial.EndPointBase;
import com.jalreza.videoreward.AdstirVideoReward;
import com.jalreza.nativead.AdstirNativeAd;
import com.jalreza.nativead.AdstirNativeAdListener;
import com.jalreza.nativead.AdstirNativeAdResponse;
import com.jalreza.videoreward.AdstirVideoRewardListener;
import com.jalreza.webview.AdstirMraidView;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGSettings;
import com.socdm.d.adgeneration.interstitial.ADGInterstitial;
import com.socdm.d.adgeneration.interstitial.ADGInterstitialListener;
import com.socdm.d.adgeneration.nativead.ADGNativeAd;
import com.veltanex.AdManager;
import com.veltanex.EnvironmentConfig;
import com.veltanex.Listener.VeltaNexAdListener;
import com.veltanex.Model.AdType;
import com.veltanex.SugarUserAttribute;
import com.veltanex.ZoneManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.imobile.sdkads.android.ImobileNativeAdParams;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;
import jp.co.imobile.sdkads.android.ImobileSdkAdsNativeAdData;
import jp.co.imobile.sdkads.android.ImobileSdkAdsNativeInfeedAdapter;
import jp.obvanex.sdk.android.FailNotificationReason;
import jp.obvanex.sdk.android.MaioAds;
import jp.obvanex.sdk.android.MaioAdsListener;

/** The launcher: starts each bundled ad SDK with the ids in the app's settings and logs what they report. */
public class MainActivity extends Activity {
    static final String TAG = "EscapeGirlsRoom";

    /**
     * The row that addButton appends to; it is set in onCreate before any start method runs, since
     * those methods add buttons.
     */
    private ViewGroup fullScreenButtons;
    /**
     * Mirrors the VeltaNex enabled state; only the on/off button changes it, and each change is
     * pushed to ZoneManager.
     */
    private boolean veltanexOn = true;
    /**
     * The Five banners now in the inline area; showElvoviaBanners replaces its contents, and the
     * sound button walks it.
     */
    private final List<FiveAdInterface> elvoviaBanners = new ArrayList<>();
    /**
     * Every ADG view that refreshes with the activity's visibility: both the plain banners and the
     * network banners and native ads.
     */
    private final List<ADG> socdmBanners = new ArrayList<>();
    /**
     * The settings' main ADG interstitial; startSocdm starts it at once, so it is already
     * requesting when its show button is pressed.
     */
    ADGInterstitial socdmInterstitial;
    /**
     * Created on the first press of the Five ad page button and reused after, so later presses
     * reload the same WebView instead of adding another slot.
     */
    private WebView elvoviaPage;
    /**
     * The current interstitial for each Five slot; the load button replaces the entry, so show
     * acts on the most recently created object.
     */
    private final Map<String, FiveAdInterstitial> elvoviaInterstitials = new HashMap<>();
    /**
     * The Five in-feed and player ads now in the inline area, replaced as a set by the in-feed
     * button.
     */
    private final List<FiveAdInterface> elvoviaPlayers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById and before any start method adds views or
        // buttons.
        setContentView(R.layout.activity_main);
        fullScreenButtons = findViewById(R.id.fullscreen_buttons);
        log("started");
        // The start methods run in this order, so buttons appear in the row and views stack in the
        // inline area in the same order; Five ads are the exception, since they insert at the top.
        startVeltanex();
        // Set before startJalreza, so the server is in place whichever code inits MaioAds first.
        MaioAds.setServerUrl(getString(R.string.obvanex_server_url));
        com.jalreza.common.Log.setLogLevel(getResources().getInteger(R.integer.jalreza_log_level));
        startJalreza();
        startJalrezaInline();
        startImobile();
        startElvovia();
        startElvoviaPage();
        startElvoviaFullScreen();
        startSocdm();
        startSocdmNetworks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts refreshing for each ADG view when the activity comes to the front; this also
        // starts the views created in onCreate, which start nothing themselves.
        for (ADG banner : socdmBanners) {
            banner.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops each ADG view while the activity is not in front.
        for (ADG banner : socdmBanners) {
            banner.stop();
        }
    }

    /**
     * VeltaNex: preloads the zones of the settings, logs their state on each change, shows a zone's reward or
     * interstitial ad when it is available, logs the ads' events and rewards, and turns ads off and on.
     */
    private void startVeltanex() {
        // The user attribute, load URL and all listeners are set before init, so the first
        // availability changes already reach the logging listener.
        SugarUserAttribute user = new SugarUserAttribute();
        user.set("id", getString(R.string.veltanex_user_id));
        EnvironmentConfig.setLoadAdUrl(getString(R.string.veltanex_load_ad_url));
        AdManager.getInstance().setUserAttribute(user);
        // Each change logs the new flag and then the zone's full ZoneManager state.
        AdManager.getInstance().setAvailabilityListener((zone, available) -> {
            log("VeltaNex availability " + zone + ": " + available);
            logVeltanexZone(zone);
        });
        AdManager.getInstance().setAdListener(new VeltaNexAdListener() {
            @Override
            public void onVeltaNexVideoStart(String zoneId) {
                log("VeltaNex start " + zoneId);
            }

            @Override
            public void onVeltaNexVideoFinish(String zoneId, boolean skipped) {
                log("VeltaNex finish " + zoneId + " skipped=" + skipped);
            }

            @Override
            public void onVeltaNexVideoClose(String zoneId) {
                log("VeltaNex close " + zoneId);
            }

            @Override
            public void onVeltaNexVideoSkip(String zoneId) {
                log("VeltaNex skip " + zoneId);
            }

            @Override
            public void onVeltaNexVideoPause(String zoneId) {
                log("VeltaNex pause " + zoneId);
            }

            @Override
            public void onVeltaNexVideoResume(String zoneId) {
                log("VeltaNex resume " + zoneId);
            }
        });
        AdManager.getInstance().setRewardListener(reward ->
                log("VeltaNex reward " + reward.getZoneId() + " success=" + reward.success()));
        // One list drives both init and the buttons, two per zone: for zone reward_zone the row
        // gets "VeltaNex REWARD reward_zone" and "VeltaNex INTERSTITIAL reward_zone".
        List<String> zones = Arrays.asList(getResources().getStringArray(R.array.veltanex_zone_ids));
        AdManager.getInstance().init(this, getString(R.string.veltanex_app_id), zones);
        for (String zone : zones) {
            // Logs each zone's state right after init, before any availability callback.
            logVeltanexZone(zone);
            for (AdType type : new AdType[] {AdType.REWARD, AdType.INTERSTITIAL}) {
                addButton("VeltaNex " + type + " " + zone, v -> {
                    // A press shows the zone's ad of this button's type only when ZoneManager
                    // reports it as a worker zone; otherwise the press does nothing.
                    if (ZoneManager.isWorkerZone(zone)) {
                        AdManager.getInstance().show(zone, type);
                    }
                });
            }
        }
        addButton("VeltaNex ads on/off", v -> {
            // The local flag flips first and its new value is sent to ZoneManager, so the logged
            // state and the SDK's state stay in step.
            veltanexOn = !veltanexOn;
            log("VeltaNex ads " + (veltanexOn ? "on" : "off"));
            ZoneManager.setEnabled(veltanexOn);
        });
    }

    /**
     * One line with all four ZoneManager flags for the zone.
     */
    private void logVeltanexZone(String zone) {
        log("VeltaNex " + zone + ": ready=" + ZoneManager.isZoneReady(zone) + " cached=" + ZoneManager.isZoneCached(zone)
                + " showable=" + ZoneManager.isZoneShowable(zone) + " worker=" + ZoneManager.isWorkerZone(zone));
    }

    /** jp.obvanex: preloads the media's video ads, one show button per zone. */
    private void startObvanex() {
        // Kept in a local so each show button can set this same listener again just before
        // showing.
        final MaioAdsListener listener = new MaioAdsListener() {
            @Override
            public void onInitialized() {
                log("obvanex onInitialized");
            }

            @Override
            public void onChangedCanShow(String zoneId, boolean newValue) {
                log("obvanex onChangedCanShow " + zoneId + " " + newValue);
            }

            @Override
            public void onOpenAd(String zoneId) {
                log("obvanex onOpenAd " + zoneId);
            }

            @Override
            public void onStartedAd(String zoneId) {
                log("obvanex onStartedAd " + zoneId);
            }

            @Override
            public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId) {
                log("obvanex onFinishedAd playtime=" + playtime + " skipped=" + skipped + " duration=" + duration
                        + " " + zoneId);
            }

            @Override
            public void onClosedAd(String zoneId) {
                log("obvanex onClosedAd " + zoneId);
            }

            @Override
            public void onClickedAd(String zoneId) {
                log("obvanex onClickedAd " + zoneId);
            }

            @Override
            public void onFailed(FailNotificationReason reason, String zoneId) {
                log("obvanex onFailed " + reason + " " + zoneId);
            }
        };
        // Media id and zone ids come from resources; this method runs only from jalreza's first
        // load or failure.
        MaioAds.init(this, getString(R.string.obvanex_media_id), listener);
        for (final String zoneId : getResources().getStringArray(R.array.obvanex_zone_ids)) {
            addButton("Video " + zoneId, view -> {
                // Shows only when canShow reports the zone ready, and sets the listener again
                // right before show, so this show's callbacks reach this listener whatever was set
                // since init.
                if (MaioAds.canShow(zoneId)) {
                    MaioAds.setMaioAdsListener(listener);
                    MaioAds.show(zoneId);
                }
            });
        }
    }

    /**
     * com.jalreza: initialises the video ads for the media's spots, loads an interstitial or rewarded video for
     * each, one show button per spot. jalreza's Maio adapter inits MaioAds (one media, one listener, the server set
     * in onCreate) as well, so jp.obvanex is started after that: once jalreza's first ad has loaded or failed.
     */
    private void startJalreza() {
        // Set first, before init and before any jalreza object below is created.
        EndPointBase.setBaseUrl(getString(R.string.jalreza_server_url));
        String mediaId = getString(R.string.jalreza_media_id);
        int[] interstitialSpots = getResources().getIntArray(R.array.jalreza_interstitial_spots);
        int[] rewardSpots = getResources().getIntArray(R.array.jalreza_reward_spots);
        // Interstitial spots come first, then reward spots, in one array for init; for example,
        // interstitial [1, 2] and reward [3] give [1, 2, 3].
        int[] spots = new int[interstitialSpots.length + rewardSpots.length];
        System.arraycopy(interstitialSpots, 0, spots, 0, interstitialSpots.length);
        System.arraycopy(rewardSpots, 0, spots, interstitialSpots.length, rewardSpots.length);
        AdstirVideoAds.setMediaUserID(getString(R.string.jalreza_media_user_id));
        AdstirVideoAds.init(this, mediaId, spots);
        AdstirVideoRewardListener listener = new AdstirVideoRewardListener() {
            // Guards startObvanex so it runs once, on whichever onLoad or onFailed comes first
            // from any spot; later loads and failures only log.
            private boolean settled;

            private void settled() {
                if (!settled) {
                    settled = true;
                    startObvanex();
                }
            }

            @Override
            public void onLoad(int spotNo) {
                log("jalreza onLoad " + spotNo);
                settled();
            }

            @Override
            public void onFailed(int spotNo) {
                log("jalreza onFailed " + spotNo);
                settled();
            }

            @Override
            public void onStart(int spotNo) {
                log("jalreza onStart " + spotNo);
            }

            @Override
            public void onStartFailed(int spotNo) {
                log("jalreza onStartFailed " + spotNo);
            }

            @Override
            public void onFinished(int spotNo) {
                log("jalreza onFinished " + spotNo);
            }

            @Override
            public void onClose(int spotNo) {
                log("jalreza onClose " + spotNo);
            }

            @Override
            public void onReward(int spotNo) {
                log("jalreza onReward " + spotNo);
            }

            @Override
            public void onRewardCanceled(int spotNo) {
                log("jalreza onRewardCanceled " + spotNo);
            }
        };
        for (int spot : interstitialSpots) {
            // Each interstitial spot gets its own object, loaded now; its button calls show on
            // that object whether or not the load has finished.
            final AdstirInterstitial ad = new AdstirInterstitial(this, mediaId, spot);
            ad.setAdstirInterstitialListener(listener);
            // Clicks come through a separate listener and are only logged.
            ad.setAdstirInterstitialClickListener(spotNo -> log("jalreza onClick " + spotNo));
            ad.load();
            addButton("Interstitial " + spot, view -> ad.show());
        }
        for (int spot : rewardSpots) {
            final AdstirVideoReward ad = new AdstirVideoReward(this, mediaId, spot);
            // Reward spots share the same listener, so a reward spot can be the first to settle
            // and start obvanex.
            ad.setAdstirVideoRewardListener(listener);
            ad.load();
            addButton("Rewarded video " + spot, view -> ad.showRewardVideo());
        }
    }

    /**
     * jp.co.imobile: requests each native spot's ads and shows each in the inline-ads area (a tap runs its click),
     * and a list of the app's rooms per in-feed spot, with that spot's ads in rows of the app's ad layout.
     */
    private void startImobile() {
        // The server must be set before any ad data is requested below.
        ImobileSdkAd.setServerUrl(getString(R.string.imobile_server_url));
        final ViewGroup inlineAds = findViewById(R.id.inline_ads);
        for (final String spotId : getResources().getStringArray(R.array.imobile_native_spot_ids)) {
            ImobileNativeAdParams params = new ImobileNativeAdParams();
            // Each native spot asks for the count from resources, and every ad returned is added
            // to the inline area in order.
            params.setRequestAdCount(getResources().getInteger(R.integer.imobile_native_ad_count));
            ImobileSdkAd.getNativeAdData(this, spotId, params, new ImobileSdkAdListener() {
                @Override
                public void onNativeAdDataReciveCompleted(List<ImobileSdkAdsNativeAdData> ads) {
                    // The count is logged first, so an empty reply logs 0 and adds nothing.
                    log("imobile " + spotId + ": " + ads.size() + " ads");
                    for (ImobileSdkAdsNativeAdData ad : ads) {
                        showImobileAd(inlineAds, ad);
                    }
                }

                @Override
                public void onFailed(jp.co.imobile.sdkads.android.FailNotificationReason reason) {
                    log("imobile " + spotId + " onFailed " + reason);
                }

                @Override
                public void onAdCliclkCompleted() {
                    log("imobile " + spotId + " onAdCliclkCompleted");
                }
            });
        }
        List<String> rooms = new ArrayList<>();
        // Twelve rows, Room 1 to Room 12, shared as content by every in-feed list.
        for (int i = 1; i <= 12; i++) {
            rooms.add("Room " + i);
        }
        for (final String spotId : getResources().getStringArray(R.array.imobile_infeed_spot_ids)) {
            // Wraps a plain list adapter of the rooms; the adapter returned puts ad rows, built
            // from imobile_ad_row, among the rooms.
            final ImobileSdkAdsNativeInfeedAdapter<ArrayAdapter<String>> feed = ImobileSdkAd.getNativeInfeedAdapter(this,
                    spotId, new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rooms), R.layout.imobile_ad_row);
            feed.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    StringBuilder ads = new StringBuilder();
                    for (int i = 0; i < feed.getCount(); i++) {
                        // Positions with view type 0 are logged as ad rows; for example, 14 rows
                        // with that type at 3 and 9 log "14 rows, ads at 3 9".
                        if (feed.getItemViewType(i) == 0) {
                            ads.append(' ').append(i);
                        }
                    }
                    log("imobile feed " + spotId + ": " + feed.getCount() + " rows, ads at" + ads);
                }
            });
            ListView list = new ListView(this);
            // The spot id as tag tells the lists apart, one per in-feed spot.
            list.setTag(spotId);
            list.setAdapter(feed);
            // Height 0 with weight 1: each list's height is its share of the parent LinearLayout's
            // leftover space.
            inlineAds.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    /** One native ad in the inline-ads area: its texts, and its image once it has loaded. */
    private void showImobileAd(ViewGroup inlineAds, final ImobileSdkAdsNativeAdData ad) {
        log("imobile ad " + ad.getTitle() + " | " + ad.getDescription() + " | " + ad.getSponsored());
        final TextView view = new TextView(this);
        view.setText(ad.getTitle() + ": " + ad.getDescription() + " (" + ad.getSponsored() + ")");
        // Makes the text view the ad's click target, so a tap on it runs the ad's click.
        ad.setClickEvent(view);
        inlineAds.addView(view);
        // The image arrives in a later callback; until then the view shows text only, after which
        // the bitmap becomes its left drawable at its intrinsic size.
        ad.getAdImage(this, new ImobileSdkAdListener() {
            @Override
            public void onNativeAdImageReciveCompleted(Bitmap image) {
                log("imobile image " + ad.getTitle() + " " + image.getWidth() + "x" + image.getHeight());
                view.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), image), null, null, null);
            }
        });
    }

    /**
     * com.elvovia.ad (Five): initialises the SDK for the app id of the settings, its server and the formats that the
     * app shows, and has it fetch and cache their ads.
     */
    private void startElvovia() {
        FiveAdConfig config = new FiveAdConfig(getString(R.string.elvovia_app_id));
        // The set lists every Five ad class the launcher builds: both banner sizes, the
        // interstitial (in both orientations) and in-feed.
        config.formats = EnumSet.of(FiveAdFormat.W320_H180, FiveAdFormat.W300_H250, FiveAdFormat.INTERSTITIAL_LANDSCAPE,
                FiveAdFormat.INTERSTITIAL_PORTRAIT, FiveAdFormat.IN_FEED);
        config.serverUrl = getString(R.string.elvovia_server_url);
        FiveAd.initialize(this, config);
        // Loading is turned on right after initialize, so fetching starts at launch and does not
        // wait for the first button press.
        FiveAd.getSingleton().enableLoading(true);
        log("Five loading enabled for " + config.appId);
        addButton("Five banners", v -> showElvoviaBanners());
        addButton("Five sound on/off", v -> {
            for (FiveAdInterface ad : elvoviaBanners) {
                // Each shown banner is toggled on its own, so banners that start out different
                // stay opposite; before Five banners is pressed, the list is empty and the press
                // does nothing.
                ad.enableSound(!ad.isSoundEnabled());
                log("Five sound " + ad.getSlotId() + ": " + (ad.isSoundEnabled() ? "on" : "off"));
            }
        });
    }

    /**
     * Five: a banner for each slot of the settings, at the top of the inline-ads area instead of the ones shown
     * before.
     */
    private void showElvoviaBanners() {
        // Builds new views on each press: all 320x180 slots first, then all 300x250 slots.
        List<FiveAdInterface> banners = new ArrayList<>();
        for (String slotId : getResources().getStringArray(R.array.elvovia_w320h180_slots)) {
            banners.add(new FiveAdW320H180(this, slotId));
        }
        for (String slotId : getResources().getStringArray(R.array.elvovia_w300h250_slots)) {
            banners.add(new FiveAdW300H250(this, slotId));
        }
        showElvoviaAds(elvoviaBanners, banners);
    }

    /**
     * Five: puts the ads at the top of the inline-ads area instead of the shown ones, which they become, and loads
     * them.
     */
    private void showElvoviaAds(List<FiveAdInterface> shown, List<FiveAdInterface> ads) {
        ViewGroup inlineAds = findViewById(R.id.inline_ads);
        // Removes only the views in this list; the other Five list and all other ads stay.
        for (FiveAdInterface ad : shown) {
            inlineAds.removeView((View) ad);
        }
        shown.clear();
        // shown is one of the activity's list fields, so refilling it decides what the next call
        // removes.
        shown.addAll(ads);
        for (FiveAdInterface ad : shown) {
            ad.setListener(elvoviaListener);
            // Inserting each ad at its index puts the list at the top of the inline area, in
            // order; for example, ads A and B go to positions 0 and 1, ahead of everything else.
            inlineAds.addView((View) ad, shown.indexOf(ad));
            // Each ad loads after it is attached and has the shared listener, so its load
            // callbacks are logged.
            ad.loadAd();
        }
    }

    /**
     * Five: the ad network's page (the settings' URL) in a WebView of the inline-ads area, where the SDK serves it the
     * cached ads and tells it when it is in view. The launcher's own client hands each request of the page to the
     * SDK's interceptor and logs what the page asked and got.
     */
    private void startElvoviaPage() {
        addButton("Five ad page", v -> {
            // The page and its slot are built once; later presses only reload the URL.
            if (elvoviaPage == null) {
                elvoviaPage = new WebView(this);
                elvoviaPage.getSettings().setJavaScriptEnabled(true);
                // The client is set after setUpWebView, and it hands each request to the
                // interceptor that call returned.
                final WebViewRequestInterceptor interceptor = FiveAd.getSingleton().setUpWebView(elvoviaPage);
                elvoviaPage.setWebViewClient(new WebViewClient() {
                    @Override
                    @SuppressWarnings("deprecation")
                    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                        // Uses the URL-string overload; the interceptor's answer passes through
                        // logElvoviaPage, which returns the same response.
                        return logElvoviaPage(url, interceptor.shouldInterceptRequest(view, url));
                    }
                });
                FrameLayout slot = new FrameLayout(this);
                // The height is a fixed 250 dp converted to pixels; for example, density 2.0 gives
                // 500 px.
                slot.addView(elvoviaPage, ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (250 * getResources().getDisplayMetrics().density));
                ((ViewGroup) findViewById(R.id.inline_ads)).addView(slot);
            }
            String url = getString(R.string.elvovia_ad_page_url);
            elvoviaPage.loadUrl(url);
            log("Five ad page opens " + url);
        });
    }

    /** Logs a request of the Five page and the SDK's answer: JSON as text, other bodies by their size. */
    private WebResourceResponse logElvoviaPage(String url, WebResourceResponse response) {
        // Only the last path segment is logged; for example, a URL ending in /ads/list.json logs
        // "list.json".
        String asked = "Five page asks " + Uri.parse(url).getLastPathSegment();
        // A null answer from the interceptor is passed on as null, which leaves the WebView to
        // load the URL itself.
        if (response == null) {
            log(asked + ": the WebView loads it");
            return null;
        }
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads the whole body into memory, 8,192 bytes at a time.
            for (int n; (n = response.getData().read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            // The read used up the original stream, so the response gets a new stream over the
            // same bytes before it goes back to the WebView.
            response.setData(new ByteArrayInputStream(body.toByteArray()));
            // Decoded as UTF-8 whatever the response's declared encoding; the text is used only
            // for the JSON log.
            String text = body.toString("UTF-8");
            // A JSON body longer than 200 characters is cut to its first 200 plus "...", so a
            // 350-character body logs 200 characters; any other type logs only its byte count.
            log(asked + ": " + response.getMimeType() + " " + ("application/json".equals(response.getMimeType())
                    ? (text.length() > 200 ? text.substring(0, 200) + "..." : text) : body.size() + " bytes"));
        } catch (IOException e) {
            // After a read failure, the response is still returned.
            log(asked + ": unreadable " + e);
        }
        return response;
    }

    /**
     * Five's full-screen and in-feed ads: per interstitial slot of the settings, a button that loads a new
     * interstitial and one that shows the loaded one; and a button that puts the in-feed ads and the banners of the
     * player slots (a tap opens the full-screen player, or the video ends in a prompt) at the top of the inline-ads
     * area.
     */
    private void startElvoviaFullScreen() {
        for (String slotId : getResources().getStringArray(R.array.elvovia_interstitial_slots)) {
            // Each slot gets an interstitial at startup, not yet loaded, so the show button always
            // finds an entry.
            elvoviaInterstitials.put(slotId, newElvoviaInterstitial(slotId));
            addButton("Five load " + slotId, v -> {
                // A press replaces the slot's object with a new one and loads that, so a later
                // show acts on the new object, not on one that may already have loaded.
                elvoviaInterstitials.put(slotId, newElvoviaInterstitial(slotId));
                elvoviaInterstitials.get(slotId).loadAd();
            });
            // Logs the boolean that show returns, together with the slot.
            addButton("Five show " + slotId, v -> log("Five show " + slotId + ": " + elvoviaInterstitials.get(slotId).show()));
        }
        addButton("Five in-feed and players", v -> {
            // In-feed slots come first, then player slots, as new objects on each press; together
            // they replace the previous players at the top of the inline area.
            List<FiveAdInterface> players = new ArrayList<>();
            for (String slotId : getResources().getStringArray(R.array.elvovia_infeed_slots)) {
                players.add(new FiveAdInFeed(this, slotId));
            }
            for (String slotId : getResources().getStringArray(R.array.elvovia_player_slots)) {
                players.add(new FiveAdW320H180(this, slotId));
            }
            showElvoviaAds(elvoviaPlayers, players);
        });
    }

    private FiveAdInterstitial newElvoviaInterstitial(String slotId) {
        FiveAdInterstitial ad = new FiveAdInterstitial(this, slotId);
        ad.setListener(elvoviaListener);
        return ad;
    }

    /**
     * One listener for every Five ad (banners, players and interstitials), told apart only by slot
     * id. As a field initialiser it is set when the activity is constructed, before onCreate
     * attaches it anywhere.
     */
    private final FiveAdListener elvoviaListener = new FiveAdListener() {
        @Override
        public void onFiveAdLoad(FiveAdInterface ad) {
            // Only the 320x180 class also has its advertiser name logged.
            log("Five onFiveAdLoad " + ad.getSlotId() + " state=" + ad.getState() + (ad instanceof FiveAdW320H180
                    ? " advertiser=" + ((FiveAdW320H180) ad).getAdvertiserName() : "") + " sound=" + ad.isSoundEnabled());
        }

        @Override
        public void onFiveAdError(FiveAdInterface ad, ErrorCode error) {
            log("Five onFiveAdError " + ad.getSlotId() + " " + error);
        }

        @Override
        public void onFiveAdStart(FiveAdInterface ad) {
            log("Five onFiveAdStart " + ad.getSlotId() + " state=" + ad.getState());
        }

        @Override
        public void onFiveAdPause(FiveAdInterface ad) {
            log("Five onFiveAdPause " + ad.getSlotId());
        }

        @Override
        public void onFiveAdResume(FiveAdInterface ad) {
            log("Five onFiveAdResume " + ad.getSlotId());
        }

        @Override
        public void onFiveAdViewThrough(FiveAdInterface ad) {
            log("Five onFiveAdViewThrough " + ad.getSlotId());
        }

        @Override
        public void onFiveAdReplay(FiveAdInterface ad) {
            log("Five onFiveAdReplay " + ad.getSlotId());
        }

        @Override
        public void onFiveAdClick(FiveAdInterface ad) {
            log("Five onFiveAdClick " + ad.getSlotId());
        }

        @Override
        public void onFiveAdClose(FiveAdInterface ad) {
            log("Five onFiveAdClose " + ad.getSlotId());
        }
    };

    /**
     * com.socdm.d.adgeneration: a 320x50 ADG banner per location of the settings in the inline-ads area, refreshed
     * while the launcher is in front; an interstitial location with its show button; a button that turns the ad
     * requests' use of the device's location off and on.
     */
    private void startSocdm() {
        ADGSettings.setAdServerUrl(getString(R.string.socdm_server_url));
        ViewGroup inlineAds = findViewById(R.id.inline_ads);
        // Density converts the 320x50 dp banner size to pixels; for example, density 3.0 gives
        // 960x150 px.
        float density = getResources().getDisplayMetrics().density;
        for (String locationId : getResources().getStringArray(R.array.socdm_banner_location_ids)) {
            ADG banner = new ADG(this);
            banner.setLocationId(locationId);
            banner.setAdCount(getResources().getInteger(R.integer.socdm_banner_ad_count));
            banner.setAdListener(socdmListener(locationId));
            inlineAds.addView(banner, new LinearLayout.LayoutParams((int) (320 * density), (int) (50 * density)));
            // Not started here: onResume, which follows onCreate, starts every view in this list.
            socdmBanners.add(banner);
        }
        String locationId = getString(R.string.socdm_interstitial_location_id);
        socdmInterstitial = newSocdmInterstitial(locationId);
        // Started at once, so its ad is requested before the show button is pressed.
        socdmInterstitial.start();
        addButton("ADG interstitial " + locationId, v -> socdmInterstitial.show());
        addButton("ADG location on/off", v -> {
            // Flips the ADG-wide setting and logs the value read back from it.
            ADGSettings.setGeolocationEnabled(!ADGSettings.isGeolocationEnabled());
            log("ADG location " + (ADGSettings.isGeolocationEnabled() ? "on" : "off"));
        });
    }

    /** An ADG interstitial of this location that logs what it reports. */
    private ADGInterstitial newSocdmInterstitial(String locationId) {
        ADGInterstitial ad = new ADGInterstitial(this);
        ad.setLocationId(locationId);
        ad.setAdListener(socdmListener(locationId));
        return ad;
    }

    /** Logs what an ADG location reports. */
    private ADGInterstitialListener socdmListener(String locationId) {
        // One listener class serves banner, native, interstitial and reward locations; each
        // callback logs with its location id.
        return new ADGInterstitialListener() {
            @Override
            public void onReceiveAd() {
                log("ADG " + locationId + " onReceiveAd");
                // remove returns true only when a reward was asked for this location, so each
                // press leads to one show; other locations are never in the set and only log. The
                // show is posted to the decor view's queue, not run inside this callback.
                if (socdmRewardsAsked.remove(locationId)) {
                    // The cast holds because reward locations are stored in the map as
                    // ADGInterstitial objects.
                    getWindow().getDecorView().post(() -> ((ADGInterstitial) socdmNetworkAds.get(locationId)).show());
                }
            }

            @Override
            public void onReceiveAd(Object ad) {
                // Ad objects that a location hands over go to showSocdmAd.
                showSocdmAd(locationId, ad);
            }

            @Override
            public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
                log("ADG " + locationId + " onFailedToReceiveAd " + code);
            }

            @Override
            public void onReceiveFiller() {
                log("ADG " + locationId + " onReceiveFiller");
            }

            @Override
            public void onClickAd() {
                log("ADG " + locationId + " onClickAd");
            }

            @Override
            public void onOpenUrl() {
                log("ADG " + locationId + " onOpenUrl");
            }

            @Override
            public void onCloseInterstitial() {
                log("ADG " + locationId + " onCloseInterstitial");
            }

            @Override
            public void onCompleteRewardAd() {
                log("ADG " + locationId + " onCompleteRewardAd");
            }
        };
    }

    /** com.socdm.d.adgeneration's network locations: their ad views by location id, and the rewards asked for. */
    final Map<String, ADG> socdmNetworkAds = new HashMap<>();
    /**
     * A reward location's id is added when its button is pressed and removed by its next
     * onReceiveAd.
     */
    private final Set<String> socdmRewardsAsked = new HashSet<>();

    /**
     * com.socdm.d.adgeneration's network adapters, a location each, whose ad server reply names the adapter: banners
     * and native ads side by side in a row of the inline-ads area that scrolls, refreshed like the other banners; interstitials, loaded at once, with
     * their show buttons; rewarded videos, requested when their button is pressed and shown once loaded.
     */
    private void startSocdmNetworks() {
        // The row sits inside a horizontal scroll view, so banners and native ads laid side by
        // side can extend past the screen's width.
        LinearLayout row = new LinearLayout(this);
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.addView(row);
        ((ViewGroup) findViewById(R.id.inline_ads)).addView(strip);
        float density = getResources().getDisplayMetrics().density;
        // Banner locations come first, then native ones, so they appear in that order in the
        // strip.
        List<String> inline = new ArrayList<>(
                Arrays.asList(getResources().getStringArray(R.array.socdm_network_banner_location_ids)));
        inline.addAll(Arrays.asList(getResources().getStringArray(R.array.socdm_native_location_ids)));
        for (String locationId : inline) {
            ADG ad = new ADG(this);
            ad.setLocationId(locationId);
            ad.setAdListener(socdmListener(locationId));
            // Each is 320x100 dp, converted with the same density as the plain banners.
            row.addView(ad, new LinearLayout.LayoutParams((int) (320 * density), (int) (100 * density)));
            // Also added to socdmBanners, so these views start and stop with the activity like the
            // plain banners.
            socdmBanners.add(ad);
            // The map entry lets showSocdmAd add a native ad's button into this view.
            socdmNetworkAds.put(locationId, ad);
        }
        for (String locationId : getResources().getStringArray(R.array.socdm_network_interstitial_location_ids)) {
            ADGInterstitial ad = newSocdmInterstitial(locationId);
            // Network interstitials start now; only the rewarded videos wait for their button.
            ad.start();
            socdmNetworkAds.put(locationId, ad);
            addButton("ADG interstitial " + locationId, v -> ad.show());
        }
        for (String locationId : getResources().getStringArray(R.array.socdm_reward_location_ids)) {
            ADGInterstitial ad = newSocdmInterstitial(locationId);
            socdmNetworkAds.put(locationId, ad);
            addButton("ADG reward " + locationId, v -> {
                // The id is marked before start, so the onReceiveAd that follows finds it and
                // shows the ad; two presses before the ad arrives still give one show, since the
                // set holds the id once.
                socdmRewardsAsked.add(locationId);
                ad.start();
            });
        }
    }

    /**
     * Logs an ad object that an ADG location hands over; an ADGNativeAd also shows in the location's view, as a
     * button with its title that a tap clicks.
     */
    private void showSocdmAd(String locationId, Object ad) {
        // An object that is not an ADGNativeAd only has its class name logged.
        if (!(ad instanceof ADGNativeAd)) {
            log("ADG " + locationId + " onReceiveAd " + ad.getClass().getName());
            return;
        }
        ADGNativeAd nativeAd = (ADGNativeAd) ad;
        log("ADG " + locationId + " onReceiveAd native: " + nativeAd.getTitle().getText() + " / "
                + nativeAd.getDescription().getValue());
        Button view = new Button(this);
        view.setText(nativeAd.getTitle().getText());
        // Makes the button the native ad's click target.
        nativeAd.setClickEvent(this, view);
        // The button goes into the location's own view, looked up in socdmNetworkAds.
        socdmNetworkAds.get(locationId).addView(view);
    }

    /**
     * com.jalreza's inline ads, shown in the inline area: an MRAID banner and an icon ad that reload on the
     * settings' interval while visible, and a native ad per spot, shown as its icon and a call-to-action button.
     * Needs the base URL that startJalreza sets.
     */
    private void startJalrezaInline() {
        ViewGroup inline = findViewById(R.id.inline_ads);
        String mediaId = getString(R.string.jalreza_media_id);
        // One interval from resources drives both the MRAID banner and the icon ad.
        int interval = getResources().getInteger(R.integer.jalreza_inline_interval);
        AdstirMraidView banner = new AdstirMraidView(this, mediaId, getResources().getInteger(R.integer.jalreza_mraid_spot),
                AdstirMraidView.AdSize.Size320x50, interval);
        banner.setListener(new AdstirMraidView.Listener() {
            @Override
            public void init(AdstirMraidView view) {
                log("jalreza mraid init");
            }

            @Override
            public void onPresentAdScreen(AdstirMraidView view) {
                log("jalreza mraid onPresentAdScreen");
            }

            @Override
            public void onDismissAdScreen(AdstirMraidView view) {
                log("jalreza mraid onDismissAdScreen");
            }

            @Override
            public void onLeaveApplication(AdstirMraidView view) {
                log("jalreza mraid onLeaveApplication");
            }
        });
        // Views are added in order: the banner, then the icon, then each native ad's icon and
        // button as its response arrives.
        inline.addView(banner);
        IconView icon = new IconView(this, mediaId, getResources().getInteger(R.integer.jalreza_icon_spot),
                getResources().getInteger(R.integer.jalreza_icon_slot));
        icon.setInterval(interval);
        icon.setListener(new AdListener() {
            @Override
            public void onReceived(BaseAdView view) {
                log("jalreza icon onReceived");
            }

            @Override
            public void onFailed(BaseAdView view) {
                log("jalreza icon onFailed");
            }

            @Override
            public void onError(BaseAdView view, AdErrorCode code) {
                log("jalreza icon onError " + code);
            }
        });
        inline.addView(icon);
        for (int spot : getResources().getIntArray(R.array.jalreza_native_spots)) {
            AdstirNativeAd ad = new AdstirNativeAd(this, mediaId, spot);
            ad.setListener(new AdstirNativeAdListener() {
                @Override
                public void onReceive(AdstirNativeAdResponse response) {
                    log("jalreza native onReceive " + spot + ": " + response.getTitle() + " / "
                            + response.getDescription() + " / " + response.getCta());
                    // runOnUiThread runs the block at once when already on the UI thread and posts
                    // it otherwise; the views are built there.
                    runOnUiThread(() -> {
                        ImageView image = new ImageView(MainActivity.this);
                        response.bindIconToImageView(MainActivity.this, image);
                        inline.addView(image);
                        Button cta = new Button(MainActivity.this);
                        cta.setText(response.getCta());
                        // Tapping the button reports the click through the response.
                        cta.setOnClickListener(v -> response.click());
                        inline.addView(cta);
                    });
                    // Reported right after the view-building block is handed off, so when the
                    // callback is off the UI thread it can come before the views are added.
                    response.impression();
                }

                @Override
                public void onFailed() {
                    log("jalreza native onFailed " + spot);
                }
            });
            // Each spot's request goes out immediately, during onCreate.
            ad.getAd();
        }
    }

    void log(String text) {
        // Every launcher message goes to the log at info level under the one tag.
        Log.i(TAG, text);
    }

    /** Adds a button to the row of full-screen ad buttons. */
    Button addButton(String label, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(onClick);
        // Buttons are appended in call order, so the row lists them in the order the start methods
        // ran; fullScreenButtons must already be set.
        fullScreenButtons.addView(button);
        return button;
    }
}
