/*
 * Turns a JSON ad response into an AdstirVideo holding impression URLs, a click URL, playback
 * tracking events, the one media file that best fits the screen, and an optional companion card
 * with its own tracking. parse reads everything under the root crtv object. getAspect and
 * nearestPrime choose the media entry by comparing the natural log of height over width, scaled by
 * MAGNIFY to integers, for the display and for each usable entry. Missing required keys surface as
 * JSONException, and content that cannot be used surfaces as AdstirVideoParserException.
 */
package com.jalreza.videoincentive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Display;

import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdstirVideoParser {

    /**
     * Scale applied to log aspect ratios before truncating them to int, keeping seven decimal
     * places; even ln(4999) ≈ 8.517 becomes about 85,170,000, well inside the int range.
     */
    private static final int MAGNIFY = 10*1000*1000;

    // Returns the value mapped to the key closest to base.
    private static int nearestPrime(HashMap<Integer, Integer> ht, int base) {
        // The sorted set lets floor and ceiling find the nearest keys below and above base. When
        // base lies outside every key, floor or ceiling returns null, the int cast throws
        // NullPointerException, and the catch falls back to the first or last key. The map must
        // not be empty, because first and last throw on an empty set.
        TreeSet<Integer> ts = new TreeSet<Integer>();

        for(int i : ht.keySet()) {
            ts.add(i);
        }

        int r1 = 0;
        int r2 = 0;

        try {
            r1 = (int) ts.floor(base);
        } catch(NullPointerException e) {
            r1 = (int) ts.first();
        }

        try {
            r2 = (int) ts.ceiling(base);
        } catch(NullPointerException e) {
            r2 = (int) ts.last();
        }

        // Ties go to the lower key. Example: keys -5753641 (16:9 landscape) and 0 (square) with
        // base -4700036 (16:10 landscape) give distances 1053605 and 4700036, so the 16:9 entry's
        // index is returned.
        int distance1 = Math.abs(r1 - base);
        int distance2 = Math.abs(r2 - base);

        int r = 0;
        r = (distance1 <= distance2) ? r1 : r2;

        return ht.get(r);
    }

    /**
     * Throws JSONException when crtv, video, track, media or any field read with a get method is
     * missing or has the wrong type. Throws AdstirVideoParserException for a negative progress
     * offset or when no media entry passes the filter.
     */
    @SuppressLint("UseSparseArrays")
    public static AdstirVideo parse(Activity activity, String json) throws Exception {
        // Uses the same scale as the media keys: a 1080x1920 portrait screen gives ln(1920/1080) ≈
        // 0.5754, about 5753641 after scaling, and the landscape orientation gives the negative of
        // that.
        int displayAspect =
                (int) (getAspect(activity) * AdstirVideoParser.MAGNIFY);

        AdstirVideo video = new AdstirVideo();

        JSONObject o = new JSONObject(json).getJSONObject("crtv");

        // Impression URLs are optional; each string is added in array order.
        if(o.has("imp")) {
            JSONArray imp = o.getJSONArray("imp");
            if(imp != null && imp.length() > 0) {
                for (int i = 0; i < imp.length(); i++) {
                    video.addImplessionUrl(imp.getString(i));
                }
            }
        }

        JSONObject video_o = o.getJSONObject("video");
        if(video_o == null) {
            throw new AdstirVideoParserException();
        }

        if(video_o.has("click")) {
            String click = video_o.getString("click");
            if(click != null) {
                video.setClick(click);
            }
        }

        // track is required in practice, because getJSONObject throws when the key is absent. Each
        // recognized key yields one event holding all its URLs, and events are added in this fixed
        // order whatever order the JSON uses.
        JSONObject track_o = video_o.getJSONObject("track");
        if(track_o != null) {
            AdstirMediaEventList eventList = new AdstirMediaEventList();

            if(track_o.has("start")) {
                JSONArray urls_o = track_o.getJSONArray("start");
                if (urls_o != null) {
                    AdstirMediaEvent e = new AdstirMediaEvent();
                    e.setName(MediaTrackEvent.START);
                    for (int i = 0; i < urls_o.length(); i++) {
                        e.addUrl(urls_o.getString(i));
                    }
                    eventList.add(e);
                }
            }

            if(track_o.has("firstQuartile")) {
                JSONArray urls_o = track_o.getJSONArray("firstQuartile");
                if (urls_o != null) {
                    AdstirMediaEvent e = new AdstirMediaEvent();
                    e.setName(MediaTrackEvent.FIRST_QUARTILE);
                    for (int i = 0; i < urls_o.length(); i++) {
                        e.addUrl(urls_o.getString(i));
                    }
                    eventList.add(e);
                }
            }

            if(track_o.has("midpoint")) {
                JSONArray urls_o = track_o.getJSONArray("midpoint");
                if (urls_o != null) {
                    AdstirMediaEvent e = new AdstirMediaEvent();
                    e.setName(MediaTrackEvent.MID_POINT);
                    for (int i = 0; i < urls_o.length(); i++) {
                        e.addUrl(urls_o.getString(i));
                    }
                    eventList.add(e);
                }
            }

            if(track_o.has("thirdQuartile")) {
                JSONArray urls_o = track_o.getJSONArray("thirdQuartile");
                if (urls_o != null) {
                    AdstirMediaEvent e = new AdstirMediaEvent();
                    e.setName(MediaTrackEvent.THIRD_QUARTILE);
                    for (int i = 0; i < urls_o.length(); i++) {
                        e.addUrl(urls_o.getString(i));
                    }
                    eventList.add(e);
                }
            }

            if(track_o.has("complete")) {
                JSONArray urls_o = track_o.getJSONArray("complete");
                if (urls_o != null) {
                    AdstirMediaEvent e = new AdstirMediaEvent();
                    e.setName(MediaTrackEvent.COMPLETED);
                    for (int i = 0; i < urls_o.length(); i++) {
                        e.addUrl(urls_o.getString(i));
                    }
                    eventList.add(e);
                }
            }

            if(track_o.has("mute")) {
                JSONArray urls_o = track_o.getJSONArray("mute");
                if (urls_o != null) {
                    AdstirMediaEvent e = new AdstirMediaEvent();
                    e.setName(MediaTrackEvent.MUTED);
                    for (int i = 0; i < urls_o.length(); i++) {
                        e.addUrl(urls_o.getString(i));
                    }
                    eventList.add(e);
                }
            }

            if(track_o.has("unmute")) {
                JSONArray urls_o = track_o.getJSONArray("unmute");
                if (urls_o != null) {
                    AdstirMediaEvent e = new AdstirMediaEvent();
                    e.setName(MediaTrackEvent.UNMUTED);
                    for (int i = 0; i < urls_o.length(); i++) {
                        e.addUrl(urls_o.getString(i));
                    }
                    eventList.add(e);
                }
            }

            if(track_o.has("pause")) {
                JSONArray urls_o = track_o.getJSONArray("pause");
                if (urls_o != null) {
                    AdstirMediaEvent e = new AdstirMediaEvent();
                    e.setName(MediaTrackEvent.PAUSE);
                    for (int i = 0; i < urls_o.length(); i++) {
                        e.addUrl(urls_o.getString(i));
                    }
                    eventList.add(e);
                }
            }

            if(track_o.has("resume")) {
                JSONArray urls_o = track_o.getJSONArray("resume");
                if (urls_o != null) {
                    AdstirMediaEvent e = new AdstirMediaEvent();
                    e.setName(MediaTrackEvent.RESUME);
                    for (int i = 0; i < urls_o.length(); i++) {
                        e.addUrl(urls_o.getString(i));
                    }
                    eventList.add(e);
                }
            }

            // Unlike the other keys, progress yields one event per array element; each element is
            // an object with an offset, which must be non-negative and is stored in params, and a
            // single url, and a missing offset or url throws.
            if(track_o.has("progress")) {
                JSONArray urls_o = track_o.getJSONArray("progress");
                if (urls_o != null && urls_o.length() > 0) {
                    int progressLen = urls_o.length();
                    for(int i = 0; i < progressLen; i++) {
                        AdstirMediaEvent progress = new AdstirMediaEvent();

                        JSONObject o_temp = urls_o.getJSONObject(i);
                        HashMap<Object, Object> params = new HashMap<Object, Object>();

                        int offset = o_temp.getInt("offset");
                        if(offset < 0) {
                            throw new AdstirVideoParserException();
                        }
                        params.put("offset", offset);

                        progress.setName(MediaTrackEvent.PROGRESS);
                        progress.addUrl(o_temp.getString("url"));
                        progress.setParams(params);

                        eventList.add(progress);
                    }
                }
            }

            video.setMediaEvents(eventList);
        }

        JSONArray o_media = video_o.getJSONArray("media");

        if(o_media == null) {
            throw new AdstirVideoParserException();
        }

        // Maps the scaled log aspect ratio of each usable media entry to its index.
        HashMap<Integer, Integer> aspectHt = new HashMap<Integer, Integer>();

        // Every entry must carry deliv, src, type, w and h, or the whole parse throws. Only
        // progressive video/mp4 entries with both sides between 1 and 4999 become candidates.
        for(int i = 0; i < o_media.length(); i++) {
            JSONObject o_temp = o_media.getJSONObject(i);
            String deliv = o_temp.getString("deliv");
            String src = o_temp.getString("src");
            String type = o_temp.getString("type");
            int w = o_temp.getInt("w");
            int h = o_temp.getInt("h");

            if(deliv != null && deliv.equals("progressive") &&
                    src != null && type != null &&
                    type.equals("video/mp4") && w > 0 &&  w < 5000 && h > 0 && h < 5000) {
                // The float cast keeps the division fractional: w=1920, h=1080 gives 0.5625, whose
                // log -0.5753641 scales to key -5753641. Entries with the same scaled ratio share
                // a key, so the later index overwrites the earlier one.
                int aspectRatio = (int) (MAGNIFY * Math.log((float) h/w));
                aspectHt.put(aspectRatio, i);
            }
        }

        // Checking here means nearestPrime never receives an empty map.
        if(aspectHt.size() == 0) {
            throw new AdstirVideoParserException();
        }

        int mediaIndex = AdstirVideoParser.nearestPrime(aspectHt, displayAspect);

        // The chosen index points back into the original media array, so src, w and h all come
        // from the same entry.
        JSONObject o_temp = o_media.getJSONObject(mediaIndex);
        video.setMediaUrl(o_temp.getString("src"));
        video.setWidth(o_temp.getInt("w"));
        video.setHeight(o_temp.getInt("h"));

        // The card is optional, but once present its type is required; iframe stores src as a URL,
        // html stores inline markup, and any other type stores neither.
        if(o.has("card")) {
            JSONObject card_o = o.getJSONObject("card");

            if(card_o == null) {
                throw new AdstirVideoParserException();
            }

            String companionType = card_o.getString("type");

            if(companionType != null) {
                if(companionType.equals("iframe")) {
                    video.setCompanionUrl(card_o.getString("src"));
                } else if(companionType.equals("html")) {
                    video.setCompanionHTML(card_o.getString("html"));
                }
            }

            // Card tracking is optional and reads only click and creativeView, collecting each
            // into one event.
            if(card_o.has("track")) {
                JSONObject track_card_o = card_o.getJSONObject("track");

                if(track_card_o != null) {
                    AdstirCardEventList cardEventList = new AdstirCardEventList();

                    if(track_card_o.has("click")) {
                        JSONArray click_o = track_card_o.getJSONArray("click");
                        if(click_o != null) {
                            AdstirCardEvent clickEvent = new AdstirCardEvent();
                            clickEvent.setName(CardTrackEvent.CLICK);
                            for(int i = 0; i < click_o.length(); i++) {
                                clickEvent.addUrl(click_o.getString(i));
                            }
                            cardEventList.add(clickEvent);
                        }
                    }

                    if(track_card_o.has("creativeView")) {
                        JSONArray creativeView_o = track_card_o.getJSONArray("creativeView");
                        if(creativeView_o != null) {
                            AdstirCardEvent creativeViewEvent = new AdstirCardEvent();
                            creativeViewEvent.setName(CardTrackEvent.CREATIVE_VIEW);
                            for(int i = 0; i < creativeView_o.length(); i++) {
                                creativeViewEvent.addUrl(creativeView_o.getString(i));
                            }
                            cardEventList.add(creativeViewEvent);
                        }
                    }

                    video.setCardEvents(cardEventList);
                }
            }
        }

        return video;
    }

    /**
     * Uses the display size in its current orientation, so rotating the device flips the sign of
     * the log ratio and can change which media entry wins.
     */
    private static double getAspect(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();

        int width = display.getWidth();
        int height = display.getHeight();

        double aspectRatio = Math.log((float)height / width);

        return aspectRatio;
    }
}
