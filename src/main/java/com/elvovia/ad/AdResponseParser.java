/*
 * Turns JSON text into the ad model objects: a full response (AdData), a single Ad, or a
 * MediaConfig. Each of the three public methods at the end builds a JSONObject and hands it to a
 * tree of private helpers. Every helper checks the value's shape with requireObject or
 * requireArray, creates a fresh model object, and fills it from short keys. Required keys are read
 * with get/getInt/getString, which throw JSONException when the key is absent; optional keys are
 * read only behind a has() check. The helpers keep no state between calls, and an
 * Ad.LookupException from any nested call travels up to the public methods, which rethrow it as
 * JSONException.
 */
package com.elvovia.ad;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses ad responses, single ads and media configs from JSON.
 */
class AdResponseParser implements JsonParser {

    /**
     * Class.toString() prefixes the word "class", so the value is "class
     * com.elvovia.ad.AdResponseParser" rather than the simple or fully qualified name alone.
     */
    private static final String TAG = AdResponseParser.class.toString();

    /**
     * Reads an array of button objects in input order. Each element needs "t" (passed to
     * CtaButtonType.fromCode), "o" (parsed by parseElementObject) and "s" (parsed by
     * parseElementSize). An empty array gives an empty list. A missing key in any element aborts
     * the whole list with JSONException.
     */
    private static List<Ad.AdPolicy.AdButtonListItem> parseCtaButtons(Object obj)
            throws JSONException, Ad.LookupException {
        // requireArray runs before the cast so that a wrong shape surfaces as a JSONException the
        // callers already declare, instead of a ClassCastException. The same check-then-cast
        // pairing recurs in every helper below.
        requireArray(obj);
        JSONArray array = (JSONArray)obj;
        List<Ad.AdPolicy.AdButtonListItem> target = new ArrayList<Ad.AdPolicy.AdButtonListItem>();
        for (int i = 0; i < array.length(); i++) {
            // Elements are fetched with get() and checked with requireObject, so a non-object
            // element such as a number or JSON null fails with "JSONObject expected".
            Object struct = array.get(i);
            requireObject(struct);
            JSONObject object = (JSONObject)struct;
            Ad.AdPolicy.AdButtonListItem item = new Ad.AdPolicy.AdButtonListItem();
            item.buttonType = Ad.AdPolicy.CtaButtonType.fromCode(object.getInt("t"));
            item.object = parseElementObject(object.get("o"));
            item.size = parseElementSize(object.get("s"));
            target.add(item);
        }
        return target;
    }

    /**
     * Reads [{"k":..., "v":...}, ...] into MacroEntry objects, keeping order and duplicates.
     * Unlike most helpers, it uses getJSONObject, which throws JSONException itself when an
     * element isn't an object.
     */
    private static List<Ad.MacroEntry> parseMoatAdIds(Object obj)
            throws JSONException, Ad.LookupException {
        requireArray(obj);
        JSONArray array = (JSONArray)obj;
        List<Ad.MacroEntry> keyValues = new ArrayList<Ad.MacroEntry>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Ad.MacroEntry keyValue = new Ad.MacroEntry();
            keyValue.key = object.getString("k");
            keyValue.value = object.getString("v");
            keyValues.add(keyValue);
        }
        return keyValues;
    }

    /**
     * Builds a map from slot id ("i") to that slot's score list ("s"). Because HashMap.put
     * replaces existing values, a repeated slot id keeps only its last entry:
     * [{"i":"x","s":[A]},{"i":"x","s":[B]}] yields {"x":[B]}. The map's iteration order does not
     * follow the array order.
     */
    private static Map<String, List<AdScore>> parseSlotIdMap(Object obj)
            throws JSONException, Ad.LookupException {
        requireArray(obj);
        JSONArray array = (JSONArray)obj;
        Map<String, List<AdScore>> scoresBySlotId = new HashMap<String, List<AdScore>>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String slotId = object.getString("i");
            scoresBySlotId.put(slotId, parseAdScores(object.get("s")));
        }
        return scoresBySlotId;
    }

    /**
     * Each element needs the integers "a", "av", "c" and "s". The first three become a CcId and
     * "s" becomes the score. Non-integer values make getInt throw.
     */
    private static List<AdScore> parseAdScores(Object obj)
            throws JSONException, Ad.LookupException {
        requireArray(obj);
        JSONArray array = (JSONArray)obj;
        List<AdScore> scores = new ArrayList<AdScore>();
        for (int i = 0; i < array.length(); ++i) {
            Object struct = array.get(i);
            requireObject(struct);
            JSONObject object = (JSONObject)struct;
            AdScore score = new AdScore();
            // The CcId arguments are taken in the order a, av, c; parseCreativeConfig uses the
            // same keys and order, while parseAd fills its CcId from cm, cmv, cr.
            score.ccId = new CcId(object.getInt("a"), object.getInt("av"), object.getInt("c"));
            score.score = object.getInt("s");
            scores.add(score);
        }
        return scores;
    }

    /**
     * Requires "ds" (array of deliverable slots) and "sn" (boolean). The optional "wm" and "tpf"
     * keys are filled only when present. parseConfig calls this directly, and
     * parseAdResponseObject calls it for "mcfg".
     */
    private static MediaConfig parseMediaConfig(Object obj) throws JSONException, Ad.LookupException {
        requireObject(obj);
        JSONObject object = (JSONObject)obj;
        MediaConfig config = new MediaConfig();
        // The whole object is re-serialized before any field is read, so jsonString holds the
        // complete input object, though its whitespace can differ from the original text.
        config.jsonString = object.toString();

        Object info = object.get("ds");
        requireArray(info);
        JSONArray array = (JSONArray)info;
        List<MediaConfig.DeliverableSlot> slots = new ArrayList<MediaConfig.DeliverableSlot>();
        for (int i = 0; i < array.length(); ++i) {
            MediaConfig.DeliverableSlot slot = parseDeliverableSlot(array.get(i));
            slots.add(slot);
        }
        config.deliverableSlots = slots;

        // getBoolean is used here, while the nested "moat" flag below is an integer, so the two
        // boolean-like settings take different JSON types.
        config.soundEnabled = object.getBoolean("sn");

        // optJSONArray returns null both when "wm" is absent and when it holds a non-array value;
        // in either case webViewMediaIds is not assigned here. A present but empty array sets an
        // empty list, which keeps "absent" and "empty" apart.
        JSONArray arrayWebViewMediaIds = object.optJSONArray("wm");
        if (arrayWebViewMediaIds != null) {
            config.webViewMediaIds = new ArrayList<Integer>();
            for (int i = 0; i < arrayWebViewMediaIds.length(); i++) {
                // getInt throws JSONException for an element it can't read as a number, so one bad
                // id rejects the whole config.
                config.webViewMediaIds.add(arrayWebViewMediaIds.getInt(i));
            }
        }

        // Once "tpf" is present, a ThirdPartyMediaFeature is assigned even if it lacks "moat":
        // {"tpf":{}} yields a non-null feature whose moatMediaConfig stays unset.
        if (object.has("tpf")) {
            Object tpfObj = object.get("tpf");
            requireObject(tpfObj);
            JSONObject tpfObject = (JSONObject)tpfObj;
            MediaConfig.ThirdPartyMediaFeature feature =
                    new MediaConfig.ThirdPartyMediaFeature();
            if (tpfObject.has("moat")) {
                Object moatObj = tpfObject.get("moat");
                requireObject(moatObj);
                JSONObject moatObject = (JSONObject)moatObj;
                MediaConfig.MoatMediaConfig moatMediaConfig =
                        new MediaConfig.MoatMediaConfig();
                // Any nonzero integer counts as enabled: "en":1 or "en":2 gives true, and "en":0
                // gives false.
                moatMediaConfig.enabled = (moatObject.getInt("en") != 0);
                feature.moatMediaConfig = moatMediaConfig;
            }
            config.thirdPartyMediaFeature = feature;
        }
        return config;
    }

    /**
     * Requires "i" (slot id) and "f" (array of format codes, each passed to
     * FiveAdFormat.fromCode). "nd" is optional; without it notDeliverablePossibility keeps the
     * value it had when the object was constructed.
     */
    private static MediaConfig.DeliverableSlot parseDeliverableSlot(Object obj)
            throws JSONException, Ad.LookupException {
        requireObject(obj);
        JSONObject object = (JSONObject)obj;
        MediaConfig.DeliverableSlot slot = new MediaConfig.DeliverableSlot();
        slot.slotId = object.getString("i");
        // getJSONArray throws JSONException when "f" is missing or is not an array, so this path
        // needs no requireArray call.
        JSONArray formatCodes = object.getJSONArray("f");
        slot.adFormats = new ArrayList<FiveAdFormat>();
        for (int i = 0; i < formatCodes.length(); i++) {
            slot.adFormats.add(FiveAdFormat.fromCode(formatCodes.getInt(i)));
        }
        if (object.has("nd")) {
            slot.notDeliverablePossibility = object.getDouble("nd");
        }
        return slot;
    }

    /**
     * Each element needs "t" (format type code) and the integers "a", "av", "c" for the CcId.
     * "npt" is optional and read as a long.
     */
    private static List<AdFormat> parseCreativeConfig(Object obj)
            throws JSONException, Ad.LookupException {
        requireArray(obj);
        JSONArray array = (JSONArray)obj;
        List<AdFormat> creativeConfigs = new ArrayList<AdFormat>();
        for (int i = 0; i < array.length(); i++) {
            Object struct = array.get(i);
            requireObject(struct);
            JSONObject object = (JSONObject)struct;
            AdFormat creativeConfig = new AdFormat();
            creativeConfig.type = AdFormat.FormatType.fromCode(object.getInt("t"));
            creativeConfig.adId = new CcId(object.getInt("a"),
                                            object.getInt("av"),
                                            object.getInt("c"));
            // nextPlayTime is only written when "npt" exists, so a missing key leaves the
            // constructor's default rather than zero from JSON.
            if (object.has("npt")) {
                creativeConfig.nextPlayTime = object.getLong("npt");
            }
            creativeConfigs.add(creativeConfig);
        }
        return creativeConfigs;
    }

    /**
     * An instance method because it calls the instance method parseAd(Object). An
     * Ad.LookupException is not caught here; it passes through to parseAdData.
     */
    private AdData parseAdResponseObject(JSONObject responseObject)
            throws JSONException, Ad.LookupException {
        AdData response = new AdData();
        // Steps run in this order: ads, then scores, then config, then creatives. "ads", "mcfg"
        // and "cc" are required. An absent "ss" leaves scoresBySlotId untouched.
        try {
            // Ad metadata.
            Object ads = responseObject.get("ads");
            requireArray(ads);
            List<Ad> adList = new ArrayList<Ad>();
            JSONArray adArray = (JSONArray)ads;
            for (int i = 0; i < adArray.length(); i++) {
                // One malformed ad aborts the whole response; the loop never returns a partial
                // list or skips bad entries.
                adList.add(parseAd(adArray.get(i)));
            }
            // The list is assigned only after every element parsed, so response.ads is never left
            // half filled on failure, and the method then throws anyway.
            response.ads = adList;

            // Ad scores.
            if (responseObject.has("ss")) {
                response.scoresBySlotId = parseSlotIdMap(responseObject.get("ss"));
            }

            // Globals.
            response.config = parseMediaConfig(responseObject.get("mcfg"));

            // Creative metadata.
            response.items = parseCreativeConfig(responseObject.get("cc"));

            return response;
        } catch (NullPointerException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * Copies each Pair's first and second into a new AdMeta, keeping order. The input may be a
     * fixed-size list from Arrays.asList; the result is always a fresh ArrayList.
     */
    private static List<Ad.AdMeta> toNameValuePairs(List<Pair<String, String>> pairs) {
        List<Ad.AdMeta> nameValuePairs = new ArrayList<Ad.AdMeta>();
        for (int i = 0; i < pairs.size(); i++) {
            Pair<String, String> pair = pairs.get(i);
            nameValuePairs.add(new Ad.AdMeta(pair.first, pair.second));
        }
        return nameValuePairs;
    }

    /**
     * instanceof is false for null and for JSONObject.NULL, so a key mapped to JSON null is
     * rejected here the same way as a string or number.
     */
    private static void requireObject(Object obj) throws JSONException {
        if (!(obj instanceof JSONObject)) {
            throw new JSONException("JSONObject expected");
        }
    }

    /**
     * Same rule as requireObject for arrays: null, JSONObject.NULL and every non-array value throw
     * "JSONArray expected".
     */
    private static void requireArray(Object obj) throws JSONException {
        if (!(obj instanceof JSONArray)) {
            throw new JSONException("JSONArray expected");
        }
    }

    // Parse an ad metadata.
    private Ad parseAd(Object obj) throws JSONException, Ad.LookupException {
        // Required keys: ots, ts, cm, cmv, cr, fqt, cmt, m, mms, scfg, cfgs, and either both w and
        // h or else as. Every other key is optional and only read after has(). Fields with no key
        // in the JSON keep their constructor defaults.
        requireObject(obj);
        JSONObject object = (JSONObject)obj;
        Ad ad = new Ad();
        // The full ad object is re-serialized and kept on the Ad before any field is read,
        // independent of which keys are parsed below.
        ad.jsonString = object.toString();
        ad.ots = object.getString("ots");
        ad.timestampMs = object.getLong("ts");
        ad.ccId = new CcId(object.getInt("cm"),
                            object.getInt("cmv"),
                            object.getInt("cr"));
        // The "fqt" integer is mapped through ImpressionType.fromCode; whatever that call throws
        // for an unknown code propagates out of parseAd.
        ad.frequencyCapType =
                ImpressionType.fromCode(object.getInt("fqt"));
        ad.campaignEndTimestampMs = object.getLong("cmt");
        if (object.has("sr")) {
            ad.screenRatio = object.getDouble("sr");
        }
        MovieSize size;
        // Explicit dimensions win only when both keys exist. With {"w":640} but no "h", the w
        // value is ignored and the "as" code below decides the size.
        if (object.has("w") && object.has("h")) {
            size = new MovieSize(object.getInt("w"), object.getInt("h"));
        } else {
            // In this branch "as" is required; getInt throws JSONException when it is absent, so
            // an ad with neither w+h nor as cannot be parsed.
            switch (object.getInt("as")) {
                // Codes 1 to 4 select the landscape-named and square-like constants W320_H180,
                // W640_H360, W300_H250 and W600_H500; codes 5 to 8 select W180_H320, W360_H640,
                // W250_H300 and W500_H600.
                case 1:
                    size = MovieSize.fromSizeType(
                            MovieSize.SizeType.W320_H180);
                    break;
                case 2:
                    size = MovieSize.fromSizeType(
                            MovieSize.SizeType.W640_H360);
                    break;
                case 3:
                    size = MovieSize.fromSizeType(
                            MovieSize.SizeType.W300_H250);
                    break;
                case 4:
                    size = MovieSize.fromSizeType(
                            MovieSize.SizeType.W600_H500);
                    break;
                case 5:
                    size = MovieSize.fromSizeType(
                            MovieSize.SizeType.W180_H320);
                    break;
                case 6:
                    size = MovieSize.fromSizeType(
                            MovieSize.SizeType.W360_H640);
                    break;
                case 7:
                    size = MovieSize.fromSizeType(
                            MovieSize.SizeType.W250_H300);
                    break;
                case 8:
                    size = MovieSize.fromSizeType(
                            MovieSize.SizeType.W500_H600);
                    break;
                default:
                    // Any code outside 1..8 ends here; for example "as":9 throws JSONException
                    // with the message "Unsupported size: 9". "as" is read a second time only to
                    // build that message.
                    throw new JSONException("Unsupported size: " + object.getInt("as"));
            }
        }
        ad.movieSize = size;
        if (object.has("p")) {
            ad.adParameter = object.getString("p");
        }
        // "m" is required and wrapped in an AdItem, while the optional "pi" and "i" images below
        // are wrapped the same way only when present.
        ad.movie = new Ad.AdItem(object.getString("m"));
        // The length is read with getInt, so the stored millisecond value is limited to the int
        // range, unlike ts and cmt, which use getLong.
        ad.movieLengthMs = object.getInt("mms");
        if (object.has("pi")) {
            ad.previewImage = new Ad.AdItem(object.getString("pi"));
        }
        if (object.has("i")) {
            ad.postviewImage = new Ad.AdItem(object.getString("i"));
        }
        if (object.has("rt")) {
            ad.sdkRedirectType = Ad.RedirectMode.fromCode(object.getInt("rt"));
        }
        if (object.has("au")) {
            ad.appUrl = object.getString("au");
        }
        // The "blcksi" and "whitesi" lists are parsed independently; both can be set on one Ad,
        // and neither is checked against the other here.
        if (object.has("blcksi")) {
            ad.blackListedSlotIds = parseStringList(object.get("blcksi"));
        }
        if (object.has("whitesi")) {
            ad.whiteListedSlotIds = parseStringList(object.get("whitesi"));
        }
        if (object.has("an")) {
            ad.advertiserName = object.getString("an");
        }
        if (object.has("bt")) {
            ad.buttonText = object.getString("bt");
        }
        if (object.has("r")) {
            // "r" is stored exactly as JSONObject.get returns it, so restriction can hold a
            // JSONObject, JSONArray, String, Number, Boolean or JSONObject.NULL; no shape is
            // checked here.
            ad.restriction = object.get("r");
        }
        // Inside "v", the keys "ct", "bs" and "p" are each optional. Once "p" is present, its "ev"
        // and "d" are required and "t" is optional.
        if (object.has("v")) {
            Object vastObj = object.get("v");
            requireObject(vastObj);
            JSONObject vastObject = (JSONObject)vastObj;
            Ad.TrackingInfo tracking = new Ad.TrackingInfo();
            if (vastObject.has("ct")) {
                tracking.clickThrough = vastObject.getString("ct");
            }
            if (vastObject.has("bs")) {
                tracking.extraTrackingBeacons = parseExtraTrackingBeacons(vastObject.get("bs"));
            }
            if (vastObject.has("p")) {
                Object eventObj = vastObject.get("p");
                requireObject(eventObj);
                JSONObject eventObject = (JSONObject)eventObj;
                Ad.TrackingInfo.PaymentInfo event = new Ad.TrackingInfo.PaymentInfo();
                event.paymentBeaconType = Ad.TrackingInfo.TrackingTrigger.fromCode(
                        eventObject.getInt("ev"));
                event.paymentPayload = eventObject.getString("d");
                if (eventObject.has("t")) {
                    event.timeInMs = eventObject.getInt("t");
                }
                tracking.paymentInfo = event;
            }
            // The TrackingInfo is assigned even when "v" is {}, giving a non-null vast with every
            // field unset.
            ad.vast = tracking;
        }
        if (object.has("tr")) {
            // The same beacon parser serves the top-level "tr" and the nested "v"."bs"; the
            // results go to different fields, ad.extraTrackingBeacons and
            // ad.vast.extraTrackingBeacons.
            ad.extraTrackingBeacons = parseExtraTrackingBeacons(object.get("tr"));
        }
        // get throws JSONException for a missing key, so both "scfg" and "cfgs" are required even
        // when they are empty arrays.
        ad.slotToConfigIds = parseSlotToConfigIds(object.get("scfg"));
        ad.configWithIds = parseConfigWithIds(object.get("cfgs"));

        if (object.has("vimpms")) {
            ad.vimpMs = object.getLong("vimpms");
        }
        // Inside "tpf", "moat" is optional; once present, "pc", "adids" and "t" are all required.
        // Without "moat" the feature object is still assigned with moatAdConfig unset.
        if (object.has("tpf")) {
            Object tpfObj = object.get("tpf");
            requireObject(tpfObj);
            JSONObject tpfObject = (JSONObject)tpfObj;
            Ad.ThirdPartyAdFeature adFeature = new Ad.ThirdPartyAdFeature();
            if (tpfObject.has("moat")) {
                Object moatObj = tpfObject.get("moat");
                requireObject(moatObj);
                JSONObject moatObject = (JSONObject)moatObj;
                Ad.BridgeInfo bridgeInfo = new Ad.BridgeInfo();
                bridgeInfo.partnerCode = moatObject.getString("pc");
                bridgeInfo.moatAdIds = parseMoatAdIds(moatObject.get("adids"));
                bridgeInfo.moatTrackingStartTiming = Ad.ImpressionTiming.fromCode(moatObject.getInt("t"));
                adFeature.moatAdConfig = bridgeInfo;
            }
            ad.thirdPartyAdFeature = adFeature;
        }

        return ad;
    }

    /**
     * Reads each array element with getString into a list in input order; an empty array gives an
     * empty list, and a JSON null element makes the call fail.
     */
    private static List<String> parseStringList(Object obj)
            throws JSONException, Ad.LookupException {
        requireArray(obj);
        List<String> strings = new ArrayList<String>();
        JSONArray array = (JSONArray)obj;
        for (int i = 0; i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    /**
     * Each element must be an object with "s" (slot id string) and "c" (integer config id).
     * Repeated slot ids are kept as separate list entries.
     */
    private static List<Ad.SlotToConfigId> parseSlotToConfigIds(Object obj)
            throws JSONException, Ad.LookupException {
        requireArray(obj);
        List<Ad.SlotToConfigId> slotToConfigIds = new ArrayList<Ad.SlotToConfigId>();
        JSONArray array = (JSONArray)obj;
        for (int i = 0; i < array.length(); i++) {
            Ad.SlotToConfigId slotToConfigId = new Ad.SlotToConfigId();
            JSONObject object = array.getJSONObject(i);
            slotToConfigId.slotId = object.getString("s");
            slotToConfigId.configId = object.getInt("c");
            slotToConfigIds.add(slotToConfigId);
        }
        return slotToConfigIds;
    }

    /**
     * Each element needs "id". The sections mid, post, il, ip, in, bo, w32h18, w30h25, lo and fs
     * are each optional, and any number may appear together. An absent section leaves its field on
     * the AdCreative unassigned.
     */
    private static List<Ad.AdCreative> parseConfigWithIds(Object obj)
            throws JSONException, Ad.LookupException {
        requireArray(obj);
        List<Ad.AdCreative> items = new ArrayList<Ad.AdCreative>();
        JSONArray array = (JSONArray)obj;
        for (int i = 0; i < array.length(); i++) {
            Object struct = array.get(i);
            requireObject(struct);
            JSONObject object = (JSONObject)struct;
            Ad.AdCreative item = new Ad.AdCreative();
            item.configId = object.getInt("id");

            // Both corners inside "mid" are optional, so {"mid":{}} still produces a
            // MidMovieConfig with neither position set.
            if (object.has("mid")) {
                Object midObj = object.get("mid");
                requireObject(midObj);
                JSONObject midObject = (JSONObject)midObj;
                Ad.AdCreative.MidMovieConfig midMovie = new Ad.AdCreative.MidMovieConfig();
                if (midObject.has("i")) {
                    midMovie.infoIconPosition = Ad.AdCreative.AdCorner.fromCode(midObject.getInt("i"));
                }
                if (midObject.has("c")) {
                    midMovie.countDownPosition = Ad.AdCreative.AdCorner.fromCode(midObject.getInt("c"));
                }
                item.midMovieConfig = midMovie;
            }

            if (object.has("post")) {
                Object postObj = object.get("post");
                requireObject(postObj);
                JSONObject postObject = (JSONObject)postObj;
                Ad.AdCreative.PostMovieConfig postMovie = new Ad.AdCreative.PostMovieConfig();
                // optInt returns 0 when "e" or "t" is missing or not numeric, so fromCode(0)
                // supplies the values in those cases instead of a JSONException.
                postMovie.postMovieEventType = Ad.AdCreative.ReplayMode.fromCode(
                        postObject.optInt("e", 0));
                postMovie.postMovieLayoutType = Ad.AdCreative.PromptType.fromCode(
                        postObject.optInt("t", 0));
                // The dialog requires "t" (title) and "d" (description); "b" and "i" are optional
                // button texts.
                if (postObject.has("o")) {
                    Object dialogObj = postObject.get("o");
                    requireObject(dialogObj);
                    JSONObject dialogObject = (JSONObject)dialogObj;
                    Ad.AdCreative.DialogInfo dialogInfo = new Ad.AdCreative.DialogInfo();
                    dialogInfo.titleText = dialogObject.getString("t");
                    dialogInfo.descriptionText = dialogObject.getString("d");
                    if (dialogObject.has("b")) {
                        dialogInfo.installButtonText = dialogObject.getString("b");
                    }
                    if (dialogObject.has("i")) {
                        dialogInfo.backButtonText = dialogObject.getString("i");
                    }
                    postMovie.osPrompt = dialogInfo;
                }
                if (postObject.has("h")) {
                    postMovie.htmlPrompt = parseHtmlContent(postObject.get("h"));
                }
                // Inside "f", "w", "h" and "c" are required, while the image rectangle "i" is
                // optional.
                if (postObject.has("f")) {
                    Object adDataObj = postObject.get("f");
                    requireObject(adDataObj);
                    JSONObject adDataObject = (JSONObject)adDataObj;
                    Ad.AdCreative.AdData adData = new Ad.AdCreative.AdData();
                    adData.width = adDataObject.getInt("w");
                    adData.height = adDataObject.getInt("h");
                    if (adDataObject.has("i")) {
                        adData.imageArea = parseRect(adDataObject.get("i"));
                    }
                    adData.clickArea = parseRect(adDataObject.get("c"));
                    postMovie.lastFrame = adData;
                }
                item.postMovieConfig = postMovie;
            }

            if (object.has("il")) {
                Object ilObj = object.get("il");
                requireObject(ilObj);
                JSONObject ilObject = (JSONObject)ilObj;
                Ad.AdCreative.InterstitialLandscapeConfig interstitialLandscape =
                        new Ad.AdCreative.InterstitialLandscapeConfig();
                // The landscape, portrait, in-feed, bounce and both size-named sections all read
                // "cb" and "clk" through parseControlButtonConfig and parseClickConfig, so their
                // JSON format is the same wherever it appears.
                if (ilObject.has("cb")) {
                    interstitialLandscape.controlButtonConfig = parseControlButtonConfig(ilObject.get("cb"));
                }
                if (ilObject.has("clk")) {
                    interstitialLandscape.clickConfig = parseClickConfig(ilObject.get("clk"));
                }
                if (ilObject.has("pre")) {
                    interstitialLandscape.preMovieConfig = parsePreMovieConfig(ilObject.get("pre"));
                }
                item.interstitialLandscapeConfig = interstitialLandscape;
            }

            if (object.has("ip")) {
                Object ipObj = object.get("ip");
                requireObject(ipObj);
                JSONObject ipObject = (JSONObject)ipObj;
                Ad.AdCreative.InterstitialPortraitConfig interstitialPortrait =
                        new Ad.AdCreative.InterstitialPortraitConfig();
                if (ipObject.has("cb")) {
                    interstitialPortrait.controlButtonConfig = parseControlButtonConfig(ipObject.get("cb"));
                }
                if (ipObject.has("clk")) {
                    interstitialPortrait.clickConfig = parseClickConfig(ipObject.get("clk"));
                }
                if (ipObject.has("pre")) {
                    interstitialPortrait.preMovieConfig = parsePreMovieConfig(ipObject.get("pre"));
                }
                // Once "pop" is present, "i", "bg", "nbt", "cbt", "t", "nc" and "cc" are all
                // required.
                if (ipObject.has("pop")) {
                    Object popObj = ipObject.get("pop");
                    requireObject(popObj);
                    JSONObject popObject = (JSONObject)popObj;
                    Ad.AdCreative.PopupConfig popup = new Ad.AdCreative.PopupConfig();
                    popup.designId = popObject.getInt("i");
                    popup.backgroundImageUrl = popObject.getString("bg");
                    popup.notClickableButtonImageUrl = popObject.getString("nbt");
                    popup.clickableButtonImageUrl = popObject.getString("cbt");
                    popup.buttonText = popObject.getString("t");
                    popup.notClickableButtonTextColor = popObject.getString("nc");
                    popup.clickableButtonTextColor = popObject.getString("cc");
                    // The resource names are built by plain string concatenation with designId.
                    // For designId 3 they are "pop-bg3", "pop-cbt3" and "pop-nbt-3", paired with
                    // the background, clickable and not-clickable image URLs.
                    List<Pair<String, String>> pairs = Arrays.asList(
                        Pair.of("pop-bg" + popup.designId, popup.backgroundImageUrl),
                        Pair.of("pop-cbt" + popup.designId, popup.clickableButtonImageUrl),
                        Pair.of("pop-nbt-" + popup.designId, popup.notClickableButtonImageUrl));
                    // toNameValuePairs copies the fixed-size Arrays.asList result into a new
                    // ArrayList of AdMeta, in the same three-entry order.
                    popup.sharedResources = toNameValuePairs(pairs);
                    interstitialPortrait.popupInterstitialConfig = popup;
                }
                item.interstitialPortraitConfig = interstitialPortrait;
            }

            if (object.has("in")) {
                Object inObj = object.get("in");
                requireObject(inObj);
                JSONObject inObject = (JSONObject)inObj;
                Ad.AdCreative.InFeedConfig interstitial = new Ad.AdCreative.InFeedConfig();
                if (inObject.has("cb")) {
                    interstitial.controlButtonConfig = parseControlButtonConfig(inObject.get("cb"));
                }
                if (inObject.has("clk")) {
                    interstitial.clickConfig = parseClickConfig(inObject.get("clk"));
                }
                // Beyond the optional cb, clk, d and b, the in-feed section requires w, h, x, y, r
                // and s.
                interstitial.width = inObject.getInt("w");
                interstitial.height = inObject.getInt("h");
                if (inObject.has("d")) {
                    interstitial.descriptionText = inObject.getString("d");
                }
                if (inObject.has("b")) {
                    interstitial.buttonText = inObject.getString("b");
                }
                interstitial.movieX = inObject.getInt("x");
                interstitial.movieY = inObject.getInt("y");
                // "r" is required here, whereas parseHtmlContent treats the same shared-resource
                // key as optional.
                interstitial.sharedResources = parseSharedResources(inObject.get("r"));
                interstitial.html = inObject.getString("s");
                item.inFeedConfig = interstitial;
            }

            if (object.has("bo")) {
                Object boObj = object.get("bo");
                requireObject(boObj);
                JSONObject boObject = (JSONObject)boObj;
                Ad.AdCreative.BounceConfig bounce = new Ad.AdCreative.BounceConfig();
                if (boObject.has("cb")) {
                    bounce.controlButtonConfig = parseControlButtonConfig(boObject.get("cb"));
                }
                if (boObject.has("clk")) {
                    bounce.clickConfig = parseClickConfig(boObject.get("clk"));
                }
                // After the optional cb and clk, the bounce section requires i, cbt, nbt, t, cc
                // and nc; bg is optional.
                bounce.designId = boObject.getInt("i");
                bounce.clickableButtonImageUrl = boObject.getString("cbt");
                bounce.notClickableButtonImageUrl = boObject.getString("nbt");
                bounce.buttonText = boObject.getString("t");
                bounce.clickableButtonTextColor = boObject.getString("cc");
                bounce.notClickableButtonTextColor = boObject.getString("nc");
                if (boObject.has("bg")) {
                    bounce.bgColor = boObject.getString("bg");
                }
                // Only the two button images become shared resources. For designId 5 the names are
                // "bo-cbt-5" and "bo-nbt-5", and bgColor is not added.
                List<Pair<String, String>> pairs = Arrays.asList(
                    Pair.of("bo-cbt-" + bounce.designId, bounce.clickableButtonImageUrl),
                    Pair.of("bo-nbt-" + bounce.designId, bounce.notClickableButtonImageUrl));
                bounce.sharedResources = toNameValuePairs(pairs);
                item.bounceConfig = bounce;
            }

            if (object.has("w32h18")) { // 32x18 feature
                Object configObj = object.get("w32h18");
                requireObject(configObj);
                JSONObject configObject = (JSONObject)configObj;
                Ad.AdCreative.W320H180Config icon = new Ad.AdCreative.W320H180Config();
                if (configObject.has("cb")) {
                    icon.controlButtonConfig = parseControlButtonConfig(configObject.get("cb"));
                }
                if (configObject.has("clk")) {
                    icon.clickConfig = parseClickConfig(configObject.get("clk"));
                }
                item.w320H180Config = icon;
            }

            // Handled exactly like "w32h18" above except that the result is a W300H250Config
            // stored in item.w300H250Config.
            if (object.has("w30h25")) { // 30x25 feature
                Object configObj = object.get("w30h25");
                requireObject(configObj);
                JSONObject configObject = (JSONObject)configObj;
                Ad.AdCreative.W300H250Config icon = new Ad.AdCreative.W300H250Config();
                if (configObject.has("cb")) {
                    icon.controlButtonConfig = parseControlButtonConfig(configObject.get("cb"));
                }
                if (configObject.has("clk")) {
                    icon.clickConfig = parseClickConfig(configObject.get("clk"));
                }
                item.w300H250Config = icon;
            }

            // This item-level layout is optional, while the "cf" blocks in the fullscreen mid and
            // post configs below require their own "lo".
            if (object.has("lo")) { // layout feature
                item.customLayoutConfig = parseLayoutInfo(object.get("lo"));
            }

            // Once "fs" is present, all four sub-objects "fen", "fex", "fmid" and "fpost" are
            // required, and each must be an object.
            if (object.has("fs")) {
                Object fsObject = object.get("fs");
                requireObject(fsObject);
                JSONObject fsConfObject = (JSONObject) fsObject;
                Ad.NewFullScreenConfig fsConfig = new Ad.NewFullScreenConfig();

                // fullscreen enter page config.
                Object fenObject = fsConfObject.get("fen");
                requireObject(fenObject);
                JSONObject fenConfObject = (JSONObject) fenObject;
                Ad.AdPolicy.SoundPolicy enter = new Ad.AdPolicy.SoundPolicy();
                // The enter config requires a boolean "con" and an integer "sn" code.
                enter.continuePlaying = fenConfObject.getBoolean("con");
                enter.soundConfig = Ad.AdPolicy.EnterSoundOption.fromCode(fenConfObject.getInt("sn"));
                fsConfig.enterConfig = enter;

                // fullscreen exit page config.
                Object fexObject = fsConfObject.get("fex");
                requireObject(fexObject);
                JSONObject fexConfObject = (JSONObject) fexObject;
                Ad.AdPolicy.ExitConfig exit = new Ad.AdPolicy.ExitConfig();
                // The exit config reads only "sn", but through ExitSoundOption rather than the
                // EnterSoundOption used for the enter page.
                exit.soundConfig = Ad.AdPolicy.ExitSoundOption.fromCode(fexConfObject.getInt("sn"));
                fsConfig.exitConfig = exit;

                // fullscreen mid page config.
                Object fmidObject = fsConfObject.get("fmid");
                requireObject(fmidObject);
                JSONObject fmidConfObject = (JSONObject) fmidObject;
                Ad.AdPolicy.MidConfig mid = new Ad.AdPolicy.MidConfig();
                // "t" is required; "p" and "cf" below are each optional and may both be set on the
                // same MidConfig.
                mid.midType = Ad.AdPolicy.MidType.fromCode(fmidConfObject.getInt("t"));

                if (fmidConfObject.has("p")) {
                    Object layoutObj = fmidConfObject.get("p");
                    requireObject(layoutObj);
                    JSONObject layoutObject = (JSONObject) layoutObj;
                    // Requires "o" and "sw". c, vc, bc, t, ex, rd, sn and sk are optional and go
                    // through the shared button and bar helpers.
                    Ad.AdPolicy.ViewAdSpec layout = new Ad.AdPolicy.ViewAdSpec();
                    layout.orientationType = Ad.AdPolicy.AdKind.fromCode(layoutObject.getInt("o"));
                    layout.swipable = layoutObject.getBoolean("sw");
                    if (layoutObject.has("c")) {
                        layout.exitFullScreenAfterRedirect = layoutObject.getBoolean("c");
                    }

                    if (layoutObject.has("vc")) {
                        layout.videoClickType = Ad.AdPolicy.AdTypeInfo.fromCode(layoutObject.getInt("vc"));
                    }

                    if (layoutObject.has("bc")) {
                        layout.blankSpaceClickType = Ad.AdPolicy.AdEventSpec.fromCode(layoutObject.getInt("bc"));
                    }

                    if (layoutObject.has("t")) {
                        layout.tapControlConfig = parseTapControlConfig(layoutObject.get("t"));
                    }

                    if (layoutObject.has("ex")) {
                        layout.exitButtonConfig = parseExitButtonConfig(layoutObject.get("ex"));
                    }

                    if (layoutObject.has("rd")) {
                        layout.redirectButtonConfig = parseRedirectButtonConfig(layoutObject.get("rd"));
                    }

                    if (layoutObject.has("sn")) {
                        layout.toggleSoundButtonConfig = parseToggleSoundButtonConfig(layoutObject.get("sn"));
                    }

                    if (layoutObject.has("sk")) {
                        layout.seekBarConfig = parseSeekBarConfig(layoutObject.get("sk"));
                    }

                    mid.midButtonPlacementConfig = layout;
                }

                if (fmidConfObject.has("cf")) {
                    Object layoutObj = fmidConfObject.get("cf");
                    requireObject(layoutObj);
                    JSONObject layoutObject = (JSONObject) layoutObj;
                    // Reads the same keys as the "p" block above into an AdLayoutRecord, plus a
                    // required "lo" custom layout.
                    Ad.AdPolicy.AdLayoutRecord layout = new Ad.AdPolicy.AdLayoutRecord();
                    layout.orientationType = Ad.AdPolicy.AdKind.fromCode(layoutObject.getInt("o"));
                    layout.swipable = layoutObject.getBoolean("sw");
                    if (layoutObject.has("c")) {
                        layout.exitFullScreenAfterRedirect = layoutObject.getBoolean("c");
                    }

                    if (layoutObject.has("vc")) {
                        layout.videoClickType = Ad.AdPolicy.AdTypeInfo.fromCode(layoutObject.getInt("vc"));
                    }

                    if (layoutObject.has("bc")) {
                        layout.blankSpaceClickType = Ad.AdPolicy.AdEventSpec.fromCode(layoutObject.getInt("bc"));
                    }

                    if (layoutObject.has("t")) {
                        layout.tapControlConfig = parseTapControlConfig(layoutObject.get("t"));
                    }

                    if (layoutObject.has("ex")) {
                        layout.exitButtonConfig = parseExitButtonConfig(layoutObject.get("ex"));
                    }

                    if (layoutObject.has("rd")) {
                        layout.redirectButtonConfig = parseRedirectButtonConfig(layoutObject.get("rd"));
                    }

                    if (layoutObject.has("sn")) {
                        layout.toggleSoundButtonConfig = parseToggleSoundButtonConfig(layoutObject.get("sn"));
                    }

                    if (layoutObject.has("sk")) {
                        layout.seekBarConfig = parseSeekBarConfig(layoutObject.get("sk"));
                    }

                    // get throws JSONException when "lo" is absent, so a "cf" without a custom
                    // layout rejects the whole creative list.
                    layout.customLayoutConfig = parseLayoutInfo(layoutObject.get("lo"));
                    mid.midCustomLayoutConfig = layout;
                }
                fsConfig.midConfig = mid;

                // fullscreen post page config.
                Object fpostObject = fsConfObject.get("fpost");
                requireObject(fpostObject);
                JSONObject fpostConfObject = (JSONObject) fpostObject;
                Ad.AdPolicy.PostConfig post = new Ad.AdPolicy.PostConfig();
                // "tp" is required; "cta" and "cf" below are optional and may both be present.
                post.postType = Ad.AdPolicy.PostType.fromCode(fpostConfObject.getInt("tp"));

                if (fpostConfObject.has("cta")) {
                    Object ctaObject = fpostConfObject.get("cta");
                    requireObject(ctaObject);
                    JSONObject footerObject = (JSONObject) ctaObject;
                    // Unlike the mid-page blocks, this one reads the button list "bns" and the
                    // image "i", but has no sound button ("sn") key.
                    Ad.AdPolicy.ImageAdSpec ctaObj = new Ad.AdPolicy.ImageAdSpec();
                    ctaObj.orientationType = Ad.AdPolicy.AdKind.fromCode(footerObject.getInt("o"));
                    ctaObj.swipable = footerObject.getBoolean("sw");

                    if (footerObject.has("c")) {
                        ctaObj.exitFullScreenAfterRedirect = footerObject.getBoolean("c");
                    }

                    if (footerObject.has("vc")) {
                        ctaObj.videoClickType = Ad.AdPolicy.AdTypeInfo.fromCode(footerObject.getInt("vc"));
                    }

                    if (footerObject.has("bc")) {
                        ctaObj.blankSpaceClickType = Ad.AdPolicy.AdEventSpec.fromCode(footerObject.getInt("bc"));
                    }

                    if (footerObject.has("bns")) {
                        ctaObj.buttons = parseCtaButtons(footerObject.get("bns"));
                    }

                    if (footerObject.has("t")) {
                        ctaObj.tapControlConfig = parseTapControlConfig(footerObject.get("t"));
                    }

                    if (footerObject.has("i")) {
                        ctaObj.image = parseUrlOrId(footerObject.get("i"));
                    }

                    if (footerObject.has("ex")) {
                        ctaObj.exitButtonConfig = parseExitButtonConfig(footerObject.get("ex"));
                    }

                    if (footerObject.has("rd")) {
                        ctaObj.redirectButtonConfig = parseRedirectButtonConfig(footerObject.get("rd"));
                    }

                    if (footerObject.has("sk")) {
                        ctaObj.seekBarConfig = parseSeekBarConfig(footerObject.get("sk"));
                    }

                    post.callToActionButtonPlacementConfig = ctaObj;
                }

                if (fpostConfObject.has("cf")) {
                    Object layoutObject = fpostConfObject.get("cf");
                    requireObject(layoutObject);
                    JSONObject layoutConfObject = (JSONObject) layoutObject;
                    // Reads the same keys as the "cta" block except "bns", and adds a required
                    // "lo" custom layout.
                    Ad.AdPolicy.AdLayoutVariant layout = new Ad.AdPolicy.AdLayoutVariant();
                    layout.orientationType = Ad.AdPolicy.AdKind.fromCode(layoutConfObject.getInt("o"));
                    layout.swipable = layoutConfObject.getBoolean("sw");
                    if (layoutConfObject.has("c")) {
                        layout.exitFullScreenAfterRedirect = layoutConfObject.getBoolean("c");
                    }

                    if (layoutConfObject.has("vc")) {
                        layout.videoClickType = Ad.AdPolicy.AdTypeInfo.fromCode(layoutConfObject.getInt("vc"));
                    }

                    if (layoutConfObject.has("bc")) {
                        layout.blankSpaceClickType = Ad.AdPolicy.AdEventSpec.fromCode(layoutConfObject.getInt("bc"));
                    }

                    if (layoutConfObject.has("t")) {
                        layout.tapControlConfig = parseTapControlConfig(layoutConfObject.get("t"));
                    }

                    if (layoutConfObject.has("i")) {
                        layout.image = parseUrlOrId(layoutConfObject.get("i"));
                    }

                    if (layoutConfObject.has("ex")) {
                        layout.exitButtonConfig = parseExitButtonConfig(layoutConfObject.get("ex"));
                    }

                    if (layoutConfObject.has("rd")) {
                        layout.redirectButtonConfig = parseRedirectButtonConfig(layoutConfObject.get("rd"));
                    }

                    if (layoutConfObject.has("sk")) {
                        layout.seekBarConfig = parseSeekBarConfig(layoutConfObject.get("sk"));
                    }

                    layout.customLayoutConfig = parseLayoutInfo(layoutConfObject.get("lo"));
                    post.layoutVariant = layout;
                }
                fsConfig.postConfig = post;
                item.newFullScreenConfig = fsConfig;
            }

            // An item is appended only after every present section parsed; any failure above
            // discards the whole list.
            items.add(item);
        }
        return items;
    }

    /**
     * Every key is optional: {} yields an AnimationSpec with effectType, lengthMs and color left
     * at their defaults. "len" is read as a long.
     */
    private static Ad.AdCreative.AnimationSpec parsePreMovieConfig(Object obj)
            throws JSONException, Ad.LookupException {
        requireObject(obj);
        JSONObject object = (JSONObject)obj;
        Ad.AdCreative.AnimationSpec animation = new Ad.AdCreative.AnimationSpec();
        if (object.has("t")) {
            animation.effectType = Ad.AdCreative.EffectType.fromCode(object.getInt("t"));
        }
        if (object.has("len")) {
            animation.lengthMs = object.getLong("len");
        }
        if (object.has("c")) {
            animation.color = object.getString("c");
        }
        return animation;
    }

    /**
     * Requires "w", "h", the component array "ls" and the click-area array "cs". Each component
     * needs an "o" object plus x, y, z, w and h; "cn" is optional.
     */
    private static Ad.AdCreative.CustomLayoutConfig parseLayoutInfo(Object obj)
            throws JSONException, Ad.LookupException {
        requireObject(obj);
        JSONObject object = (JSONObject)obj;
        Ad.AdCreative.CustomLayoutConfig layout = new Ad.AdCreative.CustomLayoutConfig();
        layout.width = object.getInt("w");
        layout.height = object.getInt("h");

        Object elemObj = object.get("ls");
        requireArray(elemObj);
        JSONArray components = (JSONArray) elemObj;
        List<Ad.AdCreative.Component> elements = new ArrayList<Ad.AdCreative.Component>();
        for (int i = 0; i < components.length(); ++i) {
            Object compObj = components.get(i);
            requireObject(compObj);
            JSONObject compInfo = (JSONObject) compObj;
            Ad.AdCreative.Component element = new Ad.AdCreative.Component();

            Object objObj = compInfo.get("o");
            requireObject(objObj);
            JSONObject objInfo = (JSONObject)objObj;
            Ad.AdCreative.CustomLayoutObject layoutObject = new Ad.AdCreative.CustomLayoutObject();
            // The component's "o" holds another "o", the type code. The optional parts t, i, m, h
            // and a are checked independently, so one component can carry several of them.
            layoutObject.objectType = Ad.AdCreative.ComponentType.fromCode(objInfo.getInt("o"));

            if (objInfo.has("t")) {
                Object textObj = objInfo.get("t");
                requireObject(textObj);
                JSONObject textObject = (JSONObject) textObj;
                Ad.AdCreative.TextStyle text = new Ad.AdCreative.TextStyle();
                // Text requires "t", "c" and "bg". g, f, s and tvshackhs are optional.
                text.text = textObject.getString("t");
                text.textColorArgb = textObject.getString("c");
                text.backgroundColorArgb = textObject.getString("bg");

                if (textObject.has("g")) {
                    text.gravity = Ad.AdCreative.TextGravity.fromCode(textObject.getInt("g"));
                }

                if (textObject.has("f")) {
                    text.isRenderFrame = textObject.getBoolean("f");
                }

                if (textObject.has("s")) {
                    text.fontSize = textObject.getInt("s");
                }

                if (textObject.has("tvshackhs")) {
                    text.tvsHackHorizontalSpace = textObject.getInt("tvshackhs");
                }

                layoutObject.text = text;
            }

            if (objInfo.has("i")) {
                layoutObject.resourceOrImage = parseUrlOrId(objInfo.get("i"));
            }

            if (objInfo.has("m")) {
                Object movObj = objInfo.get("m");
                requireObject(movObj);
                JSONObject movieInfo = (JSONObject) movObj;
                Ad.AdCreative.CustomLayoutObjectMovie movie = new Ad.AdCreative.CustomLayoutObjectMovie();
                // The crop is optional, so "m":{} still sets a movie object, just without
                // cropConfig; with "c" present, x, y, w and h are all required.
                if (movieInfo.has("c")) {
                    Object cropObj = movieInfo.get("c");
                    requireObject(cropObj);
                    JSONObject cropObject = (JSONObject) cropObj;
                    Ad.AdCreative.Crop crop = new Ad.AdCreative.Crop();
                    crop.x = cropObject.getInt("x");
                    crop.y = cropObject.getInt("y");
                    crop.width = cropObject.getInt("w");
                    crop.height = cropObject.getInt("h");
                    movie.cropConfig = crop;
                }
                layoutObject.movie = movie;
            }

            if (objInfo.has("h")) {
                layoutObject.html = parseHtmlContent(objInfo.get("h"));
            }

            if (objInfo.has("a")) {
                Object aniObj = objInfo.get("a");
                requireObject(aniObj);
                JSONObject animeInfo = (JSONObject) aniObj;
                Ad.AdCreative.AnimatedImage anime = new Ad.AdCreative.AnimatedImage();
                // An animated image requires "r" (boolean), "is" (array of url-or-id objects) and
                // "ms" (integer).
                anime.repeated = animeInfo.getBoolean("r");
                anime.images = parseImages(animeInfo.get("is"));
                anime.peroidMs = animeInfo.getInt("ms");
                layoutObject.animatedImage = anime;
            }

            element.object = layoutObject;

            // Position and size are read after the object details, so a component with a bad
            // nested object fails before these keys are checked.
            element.x = compInfo.getInt("x");
            element.y = compInfo.getInt("y");
            element.zIndex = compInfo.getInt("z");
            element.width = compInfo.getInt("w");
            element.height = compInfo.getInt("h");

            if (compInfo.has("cn")) {
                element.condition = parseDisplayCondition(compInfo.get("cn"));
            }

            elements.add(element);
        }
        layout.objects = elements;

        // "cs" is required even when there are no clickable areas; an empty array gives an empty
        // list.
        layout.clicks = parseClickAreas(object.get("cs"));
        return layout;
    }

    /**
     * All three keys are optional, so {} gives a DisplayCondition with nothing set. Once "tr" is
     * present, its "t" is required and the play-time bounds "s" and "e" are optional.
     */
    private static Ad.AdCreative.DisplayCondition parseDisplayCondition(Object obj)
            throws JSONException, Ad.LookupException {
        requireObject(obj);
        JSONObject object = (JSONObject)obj;
        Ad.AdCreative.DisplayCondition condition = new Ad.AdCreative.DisplayCondition();
        if (object.has("tr")) {
            Object timingObj = object.get("tr");
            requireObject(timingObj);
            JSONObject timingObject = (JSONObject)timingObj;
            Ad.TimeRange timing = new Ad.TimeRange();
            timing.timeRangeType = Ad.TimeRangeType.fromCode(timingObject.getInt("t"));
            if (timingObject.has("s")) {
                timing.startPlayTimeMs = timingObject.getInt("s");
            }
            if (timingObject.has("e")) {
                timing.endPlayTimeMs = timingObject.getInt("e");
            }
            condition.timeRange = timing;
        }
        if (object.has("sn")) {
            condition.soundCondition =
                    Ad.AdCreative.SoundCondition.fromCode(object.getInt("sn"));
        }
        if (object.has("ps")) {
            condition.playbackCondition =
                    Ad.AdCreative.PlaybackCondition.fromCode(
                            object.getInt("ps"));
        }
        return condition;
    }

    /**
     * Each element goes through parseUrlOrId, so every image needs "u" and may carry a
     * shared-resource id "i".
     */
    private static List<Ad.ImageContent> parseImages(Object obj)
            throws JSONException, Ad.LookupException {
        requireArray(obj);
        JSONArray array = (JSONArray)obj;
        List<Ad.ImageContent> targetList = new ArrayList<Ad.ImageContent>();
        for (int i = 0; i < array.length(); i++) {
            targetList.add(parseUrlOrId(array.get(i)));
        }
        return targetList;
    }

    /**
     * Each area needs t, x, y, z, w and h; "cn" (display condition) and "url" are optional.
     */
    private static List<Ad.AdCreative.CustomLayoutClickConfig> parseClickAreas(Object obj)
            throws JSONException, Ad.LookupException {
        requireArray(obj);
        JSONArray array = (JSONArray)obj;
        List<Ad.AdCreative.CustomLayoutClickConfig> targetList = new ArrayList<Ad.AdCreative.CustomLayoutClickConfig>();
        for (int i = 0; i < array.length(); i++) {
            Object areaObj = array.get(i);
            requireObject(areaObj);
            JSONObject areaObject = (JSONObject)areaObj;
            Ad.AdCreative.CustomLayoutClickConfig event = new Ad.AdCreative.CustomLayoutClickConfig();
            event.clickType = Ad.AdCreative.CustomLayoutClickType.fromCode(areaObject.getInt("t"));
            event.x = areaObject.getInt("x");
            event.y = areaObject.getInt("y");
            event.zIndex = areaObject.getInt("z");
            event.width = areaObject.getInt("w");
            event.height = areaObject.getInt("h");
            if (areaObject.has("cn")) {
                event.condition = parseDisplayCondition(areaObject.get("cn"));
            }
            if (areaObject.has("url")) {
                event.url = areaObject.getString("url");
            }
            targetList.add(event);
        }
        return targetList;
    }

    /**
     * Requires "w", "h" and the markup string "s"; "r" is optional. Used by post-movie prompts and
     * custom layout components.
     */
    private static Ad.AdCreative.HtmlContent parseHtmlContent(Object obj)
            throws JSONException, Ad.LookupException {
        requireObject(obj);
        JSONObject object = (JSONObject)obj;
        Ad.AdCreative.HtmlContent textInfo = new Ad.AdCreative.HtmlContent();
        textInfo.width = object.getInt("w");
        textInfo.height = object.getInt("h");
        if (object.has("r")) {
            textInfo.sharedResources = parseSharedResources(object.get("r"));
        }
        textInfo.html = object.getString("s");
        return textInfo;
    }

    /**
     * Each element is {"i": name, "u": url}, which becomes AdMeta(name, url) in input order.
     * getJSONObject throws for non-object elements.
     */
    private static List<Ad.AdMeta> parseSharedResources(Object obj)
            throws JSONException, Ad.LookupException {
        requireArray(obj);
        JSONArray nameUrlPairs = (JSONArray)obj;
        List<Ad.AdMeta> metas = new ArrayList<Ad.AdMeta>();
        for (int i = 0; i < nameUrlPairs.length(); ++i) {
            JSONObject pairObject = nameUrlPairs.getJSONObject(i);
            metas.add(new Ad.AdMeta(pairObject.getString("i"), pairObject.getString("u")));
        }
        return metas;
    }

    /**
     * All four of "x", "y", "w" and "h" are required integers.
     */
    private static Ad.AdCreative.RectangleArea parseRect(Object obj)
            throws JSONException, Ad.LookupException {
        requireObject(obj);
        JSONObject object = (JSONObject)obj;
        Ad.AdCreative.RectangleArea rectangle = new Ad.AdCreative.RectangleArea();
        rectangle.x = object.getInt("x");
        rectangle.y = object.getInt("y");
        rectangle.width = object.getInt("w");
        rectangle.height = object.getInt("h");
        return rectangle;
    }

    /**
     * Every key is optional. "c", "r" and "s" are mapped through the same AdTrackingMode.fromCode,
     * and "cs", "rs" and "ss" are read as doubles.
     */
    private static Ad.AdCreative.AdSettings parseControlButtonConfig(Object obj)
            throws JSONException, Ad.LookupException {
        requireObject(obj);
        JSONObject actions = (JSONObject)obj;
        Ad.AdCreative.AdSettings setting = new Ad.AdCreative.AdSettings();
        if (actions.has("c")) {
            setting.showCloseButtonType = Ad.AdCreative.AdTrackingMode.fromCode(actions.getInt("c"));
        }
        if (actions.has("r")) {
            setting.showReplayButtonType = Ad.AdCreative.AdTrackingMode.fromCode(actions.getInt("r"));
        }
        if (actions.has("s")) {
            setting.showSoundButtonType = Ad.AdCreative.AdTrackingMode.fromCode(actions.getInt("s"));
        }
        if (actions.has("cs")) {
            setting.closeButtonRatio = actions.getDouble("cs");
        }
        if (actions.has("rs")) {
            setting.replayButtonRatio = actions.getDouble("rs");
        }
        if (actions.has("ss")) {
            setting.soundButtonRatio = actions.getDouble("ss");
        }
        return setting;
    }

    /**
     * Both "t" and "ms" are optional, so {} gives a Redirect with both fields unset.
     */
    private static Ad.AdCreative.Redirect parseClickConfig(Object obj)
            throws JSONException, Ad.LookupException {
        requireObject(obj);
        JSONObject click = (JSONObject)obj;
        Ad.AdCreative.Redirect redirect = new Ad.AdCreative.Redirect();
        if (click.has("t")) {
            redirect.clickType = Ad.AdCreative.AdType.fromCode(click.getInt("t"));
        }
        if (click.has("ms")) {
            redirect.enablePlaytimeMs = click.getInt("ms");
        }
        return redirect;
    }

    /**
     * Each beacon needs "ev" (BeaconType code) and "u" (URL); "t" is optional and read as an int.
     */
    private static List<Ad.Tracker> parseExtraTrackingBeacons(Object obj)
            throws JSONException, Ad.LookupException {
        requireArray(obj);
        JSONArray trackers = (JSONArray)obj;
        List<Ad.Tracker> trackerList = new ArrayList<Ad.Tracker>();
        for (int i = 0; i < trackers.length(); ++i) {
            Object trackerObj = trackers.get(i);
            requireObject(trackerObj);
            JSONObject trackerObject = (JSONObject)trackerObj;
            Ad.Tracker tracker = new Ad.Tracker();
            tracker.extraTrackingEventType = Ad.BeaconType.fromCode(trackerObject.getInt("ev"));
            if (trackerObject.has("t")) {
                tracker.timeInMs = trackerObject.getInt("t");
            }
            tracker.url = trackerObject.getString("u");
            trackerList.add(tracker);
        }
        return trackerList;
    }

    /**
     * "u" is always required. When "i" is also present, the result carries a shared AdMeta;
     * otherwise it carries a standalone AdItem. Only one of the two is set.
     */
    private static Ad.ImageContent parseUrlOrId(Object obj)
            throws JSONException, Ad.LookupException {
        requireObject(obj);
        JSONObject object = (JSONObject)obj;
        Ad.ImageContent icon = new Ad.ImageContent();
        if (object.has("i")) {
            icon.resourceId = object.getString("i");
        }
        icon.url = object.getString("u");
        // The branch tests the field assigned just above. {"i":"a1","u":"x"} sets sharedResource =
        // AdMeta("a1","x"), while {"u":"x"} sets nonSharedResource = AdItem("x") and leaves
        // resourceId null.
        if (icon.resourceId != null) {
            icon.sharedResource = new Ad.AdMeta(icon.resourceId, icon.url);
        } else {
            icon.nonSharedResource = new Ad.AdItem(icon.url);
        }
        return icon;
    }

    /**
     * Reads the same keys as parseRedirectButtonConfig: "p", "s", "d" and "o" are all required.
     */
    private static Ad.AdPolicy.AdCloseButton parseExitButtonConfig(Object obj)
            throws JSONException, Ad.LookupException {
        requireObject(obj);
        JSONObject object = (JSONObject)obj;
        Ad.AdPolicy.AdCloseButton button = new Ad.AdPolicy.AdCloseButton();
        // All four keys are read before the button is returned, so any missing key throws and no
        // partial AdCloseButton is handed back.
        button.position = Ad.AdPolicy.AdGravity.fromCode(object.getInt("p"));
        button.size = parseElementSize(object.get("s"));
        button.displayType = Ad.AdPolicy.AdDisplayMode.fromCode(object.getInt("d"));
        button.object = parseElementObject(object.get("o"));
        return button;
    }

    /**
     * Same keys and helpers as parseExitButtonConfig, but the result type is AdActionButton.
     */
    private static Ad.AdPolicy.AdActionButton parseRedirectButtonConfig(Object obj)
            throws JSONException, Ad.LookupException {
        requireObject(obj);
        JSONObject object = (JSONObject)obj;
        Ad.AdPolicy.AdActionButton button = new Ad.AdPolicy.AdActionButton();
        button.position = Ad.AdPolicy.AdGravity.fromCode(object.getInt("p"));
        button.size = parseElementSize(object.get("s"));
        button.displayType = Ad.AdPolicy.AdDisplayMode.fromCode(object.getInt("d"));
        button.object = parseElementObject(object.get("o"));
        return button;
    }

    /**
     * Requires "p", "s" and "d" like the other buttons, plus two element objects: "eo" for the
     * enabled state and "do" for the disabled state.
     */
    private static Ad.AdPolicy.AdToggleButtons parseToggleSoundButtonConfig(Object obj)
            throws JSONException, Ad.LookupException {
        requireObject(obj);
        JSONObject object = (JSONObject)obj;
        Ad.AdPolicy.AdToggleButtons button = new Ad.AdPolicy.AdToggleButtons();
        button.position = Ad.AdPolicy.AdGravity.fromCode(object.getInt("p"));
        button.size = parseElementSize(object.get("s"));
        button.displayType = Ad.AdPolicy.AdDisplayMode.fromCode(object.getInt("d"));
        button.enabledObject = parseElementObject(object.get("eo"));
        button.disabledObject = parseElementObject(object.get("do"));
        return button;
    }

    /**
     * Requires "d", "bg" and "bl"; the element lists "l" and "r" and the flag "nshacklargebutton"
     * are optional.
     */
    private static Ad.AdPolicy.AdSeekBarSpec parseSeekBarConfig(Object obj)
            throws JSONException, Ad.LookupException {
        requireObject(obj);
        JSONObject object = (JSONObject)obj;
        Ad.AdPolicy.AdSeekBarSpec seekBar = new Ad.AdPolicy.AdSeekBarSpec();
        seekBar.displayType = Ad.AdPolicy.AdDisplayMode.fromCode(object.getInt("d"));
        seekBar.backgroundColorArgb = object.getString("bg");
        seekBar.seekable = object.getBoolean("bl");

        if (object.has("l")) {
            Object viewObj = object.get("l");
            // Left codes are parsed inline into ControlButtonType, while the right codes go
            // through parseRightElements into ControlButtonKind, so the two sides use different
            // enums.
            requireArray(viewObj);
            JSONArray codes = (JSONArray) viewObj;
            List<Ad.AdPolicy.ControlButtonType> leftElements = new ArrayList<Ad.AdPolicy.ControlButtonType>();
            for (int i = 0; i < codes.length(); ++i) {
                leftElements.add(Ad.AdPolicy.ControlButtonType.fromCode(codes.getInt(i)));
            }
            seekBar.leftElements = leftElements;
        }

        if (object.has("r")) {
            seekBar.rightElements = parseRightElements(object.get("r"));
        }

        if (object.has("nshacklargebutton")) {
            seekBar.newsSuiteHackUseLargeButton = object.getBoolean("nshacklargebutton");
        }
        return seekBar;
    }

    /**
     * Maps each integer code to ControlButtonKind in input order; a non-numeric element makes
     * getInt throw.
     */
    private static List<Ad.AdPolicy.ControlButtonKind> parseRightElements(Object obj)
            throws JSONException, Ad.LookupException {
        requireArray(obj);
        JSONArray codes = (JSONArray) obj;
        List<Ad.AdPolicy.ControlButtonKind> rightElements = new ArrayList<Ad.AdPolicy.ControlButtonKind>();
        for (int i = 0; i < codes.length(); ++i) {
            rightElements.add(Ad.AdPolicy.ControlButtonKind.fromCode(codes.getInt(i)));
        }
        return rightElements;
    }

    /**
     * All four doubles are required: portrait width and aspect ratio from "pw" and "pr", and
     * landscape width and aspect ratio from "lw" and "lr".
     */
    private static Ad.AdPolicy.AdPosition parseElementSize(Object obj)
            throws JSONException, Ad.LookupException {
        requireObject(obj);
        JSONObject object = (JSONObject)obj;
        Ad.AdPolicy.AdPosition adSize = new Ad.AdPolicy.AdPosition();
        adSize.portraitWidth = object.getDouble("pw");
        adSize.portraitAspectRatio = object.getDouble("pr");
        adSize.landscapeWidth = object.getDouble("lw");
        adSize.landscapeAspectRatio = object.getDouble("lr");
        return adSize;
    }

    /**
     * "t" is a required boolean for default visibility; the hide delays "o" and "i" are optional
     * ints.
     */
    private static Ad.AdPolicy.AdStickyOverlay parseTapControlConfig(Object obj)
            throws JSONException, Ad.LookupException {
        requireObject(obj);
        JSONObject object = (JSONObject)obj;
        Ad.AdPolicy.AdStickyOverlay target = new Ad.AdPolicy.AdStickyOverlay();
        target.visibleByDefault = object.getBoolean("t");
        if (object.has("o")) {
            target.hideAfterBeginningMs = object.getInt("o");
        }
        if (object.has("i")) {
            target.hideWhenIdleMs = object.getInt("i");
        }
        return target;
    }

    /**
     * "t" is required. The text block "tx", which needs bg, t and tc, and the image "iu" are both
     * optional and can both be set.
     */
    private static Ad.AdPolicy.AdElement parseElementObject(Object obj)
            throws JSONException, Ad.LookupException {
        requireObject(obj);
        JSONObject object = (JSONObject)obj;
        Ad.AdPolicy.AdElement style = new Ad.AdPolicy.AdElement();
        style.objectType = Ad.AdPolicy.ElementType.fromCode(object.getInt("t"));

        if (object.has("tx")) {
            Object txObj = object.get("tx");
            requireObject(txObj);
            JSONObject txObject = (JSONObject) txObj;
            Ad.AdPolicy.TextElement txInfo = new Ad.AdPolicy.TextElement();
            txInfo.backgroundColorArgb = txObject.getString("bg");
            txInfo.buttonText = txObject.getString("t");
            txInfo.buttonTextColor = txObject.getString("tc");
            style.text = txInfo;
        }

        if (object.has("iu")) {
            style.resourceOrImage = parseUrlOrId(object.get("iu"));
        }

        return style;
    }

    @Override
    public final AdData parseAdData(String response) throws JSONException {
        try {
            // new JSONObject throws JSONException for text that isn't a JSON object. The parsed
            // tree then flows through parseAdResponseObject, which also turns
            // NullPointerExceptions into JSONException.
            return parseAdResponseObject(new JSONObject(response));
        } catch (Ad.LookupException e) {
            // The new exception's message is the full stack trace string of the LookupException
            // rather than its own message, so callers see only JSONException.
            throw new JSONException(Log.getStackTraceString(e));
        }
    }

    @Override
    public final Ad parseAd(String response) throws JSONException {
        try {
            // The argument is a JSONObject, which matches only the private parseAd(Object), so
            // this call reaches the field parser rather than calling itself again.
            return parseAd(new JSONObject(response));
        } catch (Ad.LookupException e) {
            throw new JSONException(Log.getStackTraceString(e));
        }
    }

    @Override
    public final MediaConfig parseConfig(String config) throws JSONException {
        try {
            // A bare config document is parsed with the same parseMediaConfig used for the "mcfg"
            // part of a full response, so both must have the same shape.
            return parseMediaConfig(new JSONObject(config));
        } catch (Ad.LookupException e) {
            throw new JSONException(Log.getStackTraceString(e));
        }
    }

}
