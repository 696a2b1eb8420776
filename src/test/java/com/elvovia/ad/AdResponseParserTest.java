/*
 * Checks that AdResponseParser turns the ad reply served by the local ad server into the AdData
 * model. The reply is read from a JSON file in the project, and its first ad is checked field by
 * field: ids, timing, media URLs, tracking beacons, and the creative reached through a slot
 * lookup. The test then checks the reply's deliverable slots, scores, command items, and reading
 * one cached ad back from its own JSON. A single test covers the whole reply, so the first wrong
 * field stops it.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdResponseParserTest {

    /** The ad reply that the stand-in ad server serves for this SDK's ad request. */
    private static String adReply() throws Exception {
        // The path is relative to the working directory and the bytes are decoded as UTF-8; if the
        // test runs from another directory, the read throws and the test fails.
        return new String(Files.readAllBytes(Paths.get("stubs/standin/elvovia/ad.json")), StandardCharsets.UTF_8);
    }

    @Test
    public void readsAFullAdReplyIntoTheAdModel() throws Exception {
        // Typed as JsonParser, so the test goes through the interface that parses both whole
        // replies and single ads.
        JsonParser parser = new AdResponseParser();
        AdData reply = parser.parseAdData(adReply());

        // The reply holds four ads; the checks that follow look only at the first.
        assertEquals(4, reply.ads.size());
        Ad ad = reply.ads.get(0);
        assertEquals("elvovia-ad-1", ad.ots);
        assertEquals(Long.valueOf(1700000000000L), ad.timestampMs);
        assertEquals(new CcId(101, 2, 301), ad.ccId);
        assertEquals(ImpressionType.VIEW_THROUGH, ad.frequencyCapType);
        assertEquals(Long.valueOf(4102444800000L), ad.campaignEndTimestampMs);
        assertEquals(0.8, ad.screenRatio, 0.0);
        assertEquals(MovieSize.SizeType.W320_H180, ad.movieSize.sizeType);
        assertEquals("campaign=spring", ad.adParameter);
        assertEquals("http://127.0.0.1:18080/elvovia/media/movie.mp4", ad.movie.url);
        assertEquals("mp4", ad.movie.extension);
        assertEquals(Integer.valueOf(15000), ad.movieLengthMs);
        assertEquals("http://127.0.0.1:18080/elvovia/media/preview.png", ad.previewImage.url);
        assertEquals("http://127.0.0.1:18080/elvovia/media/postview.png", ad.postviewImage.url);
        assertEquals(Ad.RedirectMode.REDIRECT_IN_BROWSER, ad.sdkRedirectType);
        assertEquals("Elvovia Sample Advertiser", ad.advertiserName);
        assertEquals("Learn more", ad.buttonText);
        assertEquals(Long.valueOf(2000), ad.vimpMs);

        assertEquals("http://127.0.0.1:18080/elvovia/landing", ad.vast.clickThrough);
        // Beacons appear both inside vast and directly on the ad; the second of the ad's own
        // beacons fires by time, at 3000 ms.
        assertEquals(Ad.BeaconType.IMPRESSION, ad.vast.extraTrackingBeacons.get(0).extraTrackingEventType);
        assertEquals(Ad.TrackingInfo.TrackingTrigger.VIEW_THROUGH, ad.vast.paymentInfo.paymentBeaconType);
        assertEquals("view-through", ad.vast.paymentInfo.paymentPayload);
        assertEquals(Integer.valueOf(5000), ad.vast.paymentInfo.timeInMs);
        assertEquals(Ad.BeaconType.TIME_IN_MS, ad.extraTrackingBeacons.get(1).extraTrackingEventType);
        assertEquals(Integer.valueOf(3000), ad.extraTrackingBeacons.get(1).timeInMs);

        // Each slot reaches the ad's creative through "scfg".
        Ad.AdCreative creative = AdLookup.findByCcId(ad, "elvovia-interstitial");
        // assertSame: the lookup must return the first creative object itself, not an equal copy.
        assertSame(ad.configWithIds.get(0), creative);
        assertEquals(Ad.AdCreative.AdCorner.TOP_LEFT, creative.midMovieConfig.infoIconPosition);
        assertEquals(Ad.AdCreative.AdCorner.TOP_RIGHT, creative.midMovieConfig.countDownPosition);
        assertEquals(Ad.AdCreative.PromptType.NONE, creative.postMovieConfig.postMovieLayoutType);
        assertEquals(Ad.AdCreative.AdTrackingMode.AFTER_VIEW_THROUGH, creative.w320H180Config.controlButtonConfig.showCloseButtonType);
        assertEquals(Ad.AdCreative.AdTrackingMode.ALL_TIME, creative.w320H180Config.controlButtonConfig.showSoundButtonType);
        assertEquals(0.1, creative.w320H180Config.controlButtonConfig.closeButtonRatio, 0.0);
        assertEquals(Ad.AdCreative.AdType.REDIRECT, creative.w300H250Config.clickConfig.clickType);
        assertEquals(Ad.AdCreative.EffectType.FADE_IN, creative.interstitialLandscapeConfig.preMovieConfig.effectType);
        assertEquals(Integer.valueOf(2000), creative.interstitialPortraitConfig.clickConfig.enablePlaytimeMs);
        Ad.AdCreative.PopupConfig popup = creative.interstitialPortraitConfig.popupInterstitialConfig;
        assertEquals("Learn more", popup.buttonText);
        assertEquals("#FFFFFFFF", popup.clickableButtonTextColor);
        // The popup's images are the ad's shared resources, found again by their URL.
        assertEquals(3, ad.getAdMetas().size());
        // The popup's background URL must resolve to the shared resource pop-bg1.
        assertEquals("pop-bg1", ad.findMetaByUrl(popup.backgroundImageUrl).resourceId);

        // Slot formats keep their order: the first slot has one format, and the third has both
        // interstitial orientations.
        assertEquals(Arrays.asList(FiveAdFormat.W320_H180), reply.config.deliverableSlots.get(0).adFormats);
        assertEquals(Arrays.asList(FiveAdFormat.INTERSTITIAL_LANDSCAPE, FiveAdFormat.INTERSTITIAL_PORTRAIT),
                reply.config.deliverableSlots.get(2).adFormats);
        assertEquals(Boolean.FALSE, reply.config.soundEnabled);
        // A slot's scores point back to the same ad by its CcId.
        assertEquals(ad.ccId, reply.scoresBySlotId.get("elvovia-banner").get(0).ccId);

        // The first item sets a next playable time for ad 101/1/300, a different id from the first
        // ad's; the second item is a delete.
        assertEquals(AdFormat.FormatType.SET_NEXT_PLAYABLE_TIMESTAMP_MS, reply.items.get(0).type);
        assertEquals(new CcId(101, 1, 300), reply.items.get(0).adId);
        assertEquals(Long.valueOf(1700000600000L), reply.items.get(0).nextPlayTime);
        assertEquals(AdFormat.FormatType.DELETE, reply.items.get(1).type);

        // A cached ad is read back from the JSON the reply gave it.
        assertEquals(ad.ccId, parser.parseAd(ad.jsonString).ccId);
    }
}
