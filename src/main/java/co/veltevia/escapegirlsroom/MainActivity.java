package co.veltevia.escapegirlsroom;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elvovia.ad.FiveAd;
import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.FiveAdInFeed;
import com.elvovia.ad.FiveAdInterface;
import com.elvovia.ad.FiveAdInterstitial;
import com.elvovia.ad.FiveAdListener;
import com.elvovia.ad.FiveAdW300H250;
import com.elvovia.ad.FiveAdW320H180;
import com.jalreza.interstitial.AdstirInterstitial;
import com.jalreza.interstitial.AdstirVideoAds;
import com.jalreza.interstitial.EndPointBase;
import com.jalreza.videoreward.AdstirVideoReward;
import com.jalreza.videoreward.AdstirVideoRewardListener;
import com.veltanex.AdManager;
import com.veltanex.EnvironmentConfig;
import com.veltanex.Listener.VeltaNexAdListener;
import com.veltanex.Model.AdType;
import com.veltanex.SugarUserAttribute;
import com.veltanex.ZoneManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obvanex.sdk.android.FailNotificationReason;
import jp.obvanex.sdk.android.MaioAds;
import jp.obvanex.sdk.android.MaioAdsListener;

/** The launcher: starts each bundled ad SDK with the ids in the app's settings and logs what they report. */
public class MainActivity extends Activity {
    static final String TAG = "EscapeGirlsRoom";

    private ViewGroup fullScreenButtons;
    private boolean veltanexOn = true;
    private final List<FiveAdInterface> elvoviaBanners = new ArrayList<>();
    private final Map<String, FiveAdInterstitial> elvoviaInterstitials = new HashMap<>();
    private final List<FiveAdInterface> elvoviaPlayers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fullScreenButtons = findViewById(R.id.fullscreen_buttons);
        log("started");
        startVeltanex();
        MaioAds.setServerUrl(getString(R.string.obvanex_server_url));
        startJalreza();
        startElvovia();
        startElvoviaFullScreen();
    }

    /**
     * VeltaNex: preloads the zones of the settings, logs their state on each change, shows a zone's reward or
     * interstitial ad when it is available, logs the ads' events and rewards, and turns ads off and on.
     */
    private void startVeltanex() {
        SugarUserAttribute user = new SugarUserAttribute();
        user.set("id", getString(R.string.veltanex_user_id));
        EnvironmentConfig.setLoadAdUrl(getString(R.string.veltanex_load_ad_url));
        AdManager.getInstance().setUserAttribute(user);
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
        List<String> zones = Arrays.asList(getResources().getStringArray(R.array.veltanex_zone_ids));
        AdManager.getInstance().init(this, getString(R.string.veltanex_app_id), zones);
        for (String zone : zones) {
            logVeltanexZone(zone);
            for (AdType type : new AdType[] {AdType.REWARD, AdType.INTERSTITIAL}) {
                addButton("VeltaNex " + type + " " + zone, v -> {
                    if (ZoneManager.isWorkerZone(zone)) {
                        AdManager.getInstance().show(zone, type);
                    }
                });
            }
        }
        addButton("VeltaNex ads on/off", v -> {
            veltanexOn = !veltanexOn;
            log("VeltaNex ads " + (veltanexOn ? "on" : "off"));
            ZoneManager.setEnabled(veltanexOn);
        });
    }

    private void logVeltanexZone(String zone) {
        log("VeltaNex " + zone + ": ready=" + ZoneManager.isZoneReady(zone) + " cached=" + ZoneManager.isZoneCached(zone)
                + " showable=" + ZoneManager.isZoneShowable(zone) + " worker=" + ZoneManager.isWorkerZone(zone));
    }

    /** jp.obvanex: preloads the media's video ads, one show button per zone. */
    private void startObvanex() {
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
        MaioAds.init(this, getString(R.string.obvanex_media_id), listener);
        for (final String zoneId : getResources().getStringArray(R.array.obvanex_zone_ids)) {
            addButton("Video " + zoneId, view -> {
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
        EndPointBase.setBaseUrl(getString(R.string.jalreza_server_url));
        String mediaId = getString(R.string.jalreza_media_id);
        int[] interstitialSpots = getResources().getIntArray(R.array.jalreza_interstitial_spots);
        int[] rewardSpots = getResources().getIntArray(R.array.jalreza_reward_spots);
        int[] spots = new int[interstitialSpots.length + rewardSpots.length];
        System.arraycopy(interstitialSpots, 0, spots, 0, interstitialSpots.length);
        System.arraycopy(rewardSpots, 0, spots, interstitialSpots.length, rewardSpots.length);
        AdstirVideoAds.setMediaUserID(getString(R.string.jalreza_media_user_id));
        AdstirVideoAds.init(this, mediaId, spots);
        AdstirVideoRewardListener listener = new AdstirVideoRewardListener() {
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
            final AdstirInterstitial ad = new AdstirInterstitial(this, mediaId, spot);
            ad.setAdstirInterstitialListener(listener);
            ad.setAdstirInterstitialClickListener(spotNo -> log("jalreza onClick " + spotNo));
            ad.load();
            addButton("Interstitial " + spot, view -> ad.show());
        }
        for (int spot : rewardSpots) {
            final AdstirVideoReward ad = new AdstirVideoReward(this, mediaId, spot);
            ad.setAdstirVideoRewardListener(listener);
            ad.load();
            addButton("Rewarded video " + spot, view -> ad.showRewardVideo());
        }
    }

    /**
     * com.elvovia.ad (Five): initialises the SDK for the app id of the settings, its server and the formats that the
     * app shows, and has it fetch and cache their ads.
     */
    private void startElvovia() {
        FiveAdConfig config = new FiveAdConfig(getString(R.string.elvovia_app_id));
        config.formats = EnumSet.of(FiveAdFormat.W320_H180, FiveAdFormat.W300_H250, FiveAdFormat.INTERSTITIAL_LANDSCAPE,
                FiveAdFormat.INTERSTITIAL_PORTRAIT, FiveAdFormat.IN_FEED);
        config.serverUrl = getString(R.string.elvovia_server_url);
        FiveAd.initialize(this, config);
        FiveAd.getSingleton().enableLoading(true);
        log("Five loading enabled for " + config.appId);
        addButton("Five banners", v -> showElvoviaBanners());
        addButton("Five sound on/off", v -> {
            for (FiveAdInterface ad : elvoviaBanners) {
                ad.enableSound(!ad.isSoundEnabled());
                log("Five sound " + ad.getSlotId() + ": " + (ad.isSoundEnabled() ? "on" : "off"));
            }
        });
    }

    /** Five: a banner for each slot of the settings, in the inline-ads area instead of the ones shown before. */
    private void showElvoviaBanners() {
        ViewGroup inlineAds = findViewById(R.id.inline_ads);
        for (FiveAdInterface ad : elvoviaBanners) {
            inlineAds.removeView((View) ad);
        }
        elvoviaBanners.clear();
        for (String slotId : getResources().getStringArray(R.array.elvovia_w320h180_slots)) {
            elvoviaBanners.add(new FiveAdW320H180(this, slotId));
        }
        for (String slotId : getResources().getStringArray(R.array.elvovia_w300h250_slots)) {
            elvoviaBanners.add(new FiveAdW300H250(this, slotId));
        }
        for (FiveAdInterface ad : elvoviaBanners) {
            ad.setListener(elvoviaListener);
            inlineAds.addView((View) ad);
            ad.loadAd();
        }
    }

    /**
     * Five's full-screen and in-feed ads: per interstitial slot of the settings, a button that loads a new
     * interstitial and one that shows the loaded one; and a button that puts the in-feed ads and the banners of the
     * player slots (a tap opens the full-screen player, or the video ends in a prompt) in the inline-ads area.
     */
    private void startElvoviaFullScreen() {
        for (String slotId : getResources().getStringArray(R.array.elvovia_interstitial_slots)) {
            elvoviaInterstitials.put(slotId, newElvoviaInterstitial(slotId));
            addButton("Five load " + slotId, v -> {
                elvoviaInterstitials.put(slotId, newElvoviaInterstitial(slotId));
                elvoviaInterstitials.get(slotId).loadAd();
            });
            addButton("Five show " + slotId, v -> log("Five show " + slotId + ": " + elvoviaInterstitials.get(slotId).show()));
        }
        addButton("Five in-feed and players", v -> {
            ViewGroup inlineAds = findViewById(R.id.inline_ads);
            for (FiveAdInterface ad : elvoviaPlayers) {
                inlineAds.removeView((View) ad);
            }
            elvoviaPlayers.clear();
            for (String slotId : getResources().getStringArray(R.array.elvovia_infeed_slots)) {
                elvoviaPlayers.add(new FiveAdInFeed(this, slotId));
            }
            for (String slotId : getResources().getStringArray(R.array.elvovia_player_slots)) {
                elvoviaPlayers.add(new FiveAdW320H180(this, slotId));
            }
            for (FiveAdInterface ad : elvoviaPlayers) {
                ad.setListener(elvoviaListener);
                inlineAds.addView((View) ad);
                ad.loadAd();
            }
        });
    }

    private FiveAdInterstitial newElvoviaInterstitial(String slotId) {
        FiveAdInterstitial ad = new FiveAdInterstitial(this, slotId);
        ad.setListener(elvoviaListener);
        return ad;
    }

    private final FiveAdListener elvoviaListener = new FiveAdListener() {
        @Override
        public void onFiveAdLoad(FiveAdInterface ad) {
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

    void log(String text) {
        Log.i(TAG, text);
    }

    /** Adds a button to the row of full-screen ad buttons. */
    Button addButton(String label, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(onClick);
        fullScreenButtons.addView(button);
        return button;
    }
}
