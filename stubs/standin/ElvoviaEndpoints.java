/*
 * Stand-in: the com.elvovia.ad (Five) ad and event servers, which can't be had, under /elvovia.
 * GET /elvovia/ad answers an app id of APPS with the ads of elvovia/ad.json that serve a format of the request's
 * "af" (through a slot of the reply's "mcfg"), with its "mcfg" and "cc"; an empty body when none does, and 404 for
 * an app id it doesn't know. GET /elvovia/bc records each event report and answers 200, a click's report with
 * "to=" is redirected there, one without it (an ad page's, tp=3) to the click-through ("ct") of the ad of ad.json
 * that its campaign and creative ("a", "c") name; a test can have it refuse the next reports with 503.
 * POST /elvovia/err records the error code and message. GET /elvovia/media/<file> serves the placeholder video (its
 * playback is the MediaPlayer shadow's) and images beside it. Any other path (the ads' tracker URLs, the landing
 * page) is recorded and answered 200.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public final class ElvoviaEndpoints {
    private static final File DATA = new File("stubs/standin/elvovia");
    private static final String MEDIA = "/elvovia/media/";
    /** The app ids the server knows; a test may remove one. */
    public static final Set<String> APPS = new CopyOnWriteArraySet<>(Arrays.asList("egr-elvovia"));
    /** How many of the next event reports the server refuses with 503. */
    public static final AtomicInteger eventsToRefuse = new AtomicInteger();
    private static final List<Map<String, String>> adRequests = new CopyOnWriteArrayList<>();
    private static final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
    private static final List<String> errors = new CopyOnWriteArrayList<>();
    private static final List<String> others = new CopyOnWriteArrayList<>();

    private ElvoviaEndpoints() {
    }

    static void register(HttpServer server) {
        server.createContext("/elvovia/ad", ElvoviaEndpoints::ad);
        server.createContext("/elvovia/bc", ElvoviaEndpoints::event);
        server.createContext("/elvovia/err", ElvoviaEndpoints::error);
        server.createContext(MEDIA, ElvoviaEndpoints::media);
        server.createContext("/elvovia/", ElvoviaEndpoints::other);
    }

    /** The ad requests' parameters, oldest first. */
    public static List<Map<String, String>> adRequests() {
        return adRequests;
    }

    /** The event reports' parameters that the server accepted, oldest first. */
    public static List<Map<String, String>> events() {
        return events;
    }

    /** The error reports, each "c=<code> sl=<slot> <message>", oldest first. */
    public static List<String> errors() {
        return errors;
    }

    /** The paths with their queries of the other requests (trackers, landing page), oldest first. */
    public static List<String> others() {
        return others;
    }

    private static void ad(HttpExchange exchange) throws IOException {
        Map<String, String> params = AdServer.params(exchange.getRequestURI().getRawQuery());
        adRequests.add(params);
        if (!APPS.contains(params.get("i"))) {
            AdServer.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        try {
            List<String> formats = Arrays.asList(params.getOrDefault("af", "").split(","));
            JSONObject reply = adReply();
            List<String> slots = new ArrayList<>();
            JSONArray deliverable = reply.getJSONObject("mcfg").getJSONArray("ds");
            for (int i = 0; i < deliverable.length(); i++) {
                JSONArray slotFormats = deliverable.getJSONObject(i).getJSONArray("f");
                for (int f = 0; f < slotFormats.length(); f++) {
                    if (formats.contains(String.valueOf(slotFormats.getInt(f)))) {
                        slots.add(deliverable.getJSONObject(i).getString("i"));
                    }
                }
            }
            JSONArray ads = new JSONArray();
            JSONArray all = reply.getJSONArray("ads");
            for (int i = 0; i < all.length(); i++) {
                JSONArray slotConfigs = all.getJSONObject(i).getJSONArray("scfg");
                for (int s = 0; s < slotConfigs.length(); s++) {
                    if (slots.contains(slotConfigs.getJSONObject(s).getString("s"))) {
                        ads.put(all.getJSONObject(i));
                        break;
                    }
                }
            }
            AdServer.reply(exchange, 200, ads.length() == 0 ? "" : reply.put("ads", ads).toString());
        } catch (JSONException e) {
            AdServer.reply(exchange, 500, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void event(HttpExchange exchange) throws IOException {
        if (eventsToRefuse.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            AdServer.reply(exchange, 503, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> params = AdServer.params(exchange.getRequestURI().getRawQuery());
        events.add(params);
        String to = params.containsKey("to") ? params.get("to")
                : "3".equals(params.get("tp")) ? clickThrough(params.get("a"), params.get("c")) : null;
        if (to != null) {
            exchange.getResponseHeaders().set("Location", to);
            AdServer.reply(exchange, 302, "text/plain", new byte[0]);
        } else {
            AdServer.reply(exchange, 200, "text/plain", new byte[0]);
        }
    }

    private static JSONObject adReply() throws IOException, JSONException {
        return new JSONObject(new String(AdServer.read(new FileInputStream(new File(DATA, "ad.json"))),
                StandardCharsets.UTF_8));
    }

    /** The click-through of the ad of ad.json with this campaign and creative, or null. */
    private static String clickThrough(String campaign, String creative) throws IOException {
        try {
            JSONArray ads = adReply().getJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);
                if (ad.getString("cm").equals(campaign) && ad.getString("cr").equals(creative)) {
                    return ad.getJSONObject("v").optString("ct", null);
                }
            }
            return null;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void error(HttpExchange exchange) throws IOException {
        Map<String, String> params = AdServer.params(exchange.getRequestURI().getRawQuery());
        errors.add("c=" + params.get("c") + " sl=" + params.get("sl") + " " + AdServer.body(exchange));
        AdServer.reply(exchange, 200, "text/plain", new byte[0]);
    }

    private static void media(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(MEDIA.length());
        File file = new File(DATA, name);
        if (!name.matches("[\\w.-]+") || name.endsWith(".json") || !file.isFile()) {
            AdServer.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        AdServer.reply(exchange, 200, name.endsWith(".png") ? "image/png" : "video/mp4", AdServer.read(new FileInputStream(file)));
    }

    private static void other(HttpExchange exchange) throws IOException {
        others.add(exchange.getRequestURI().toString());
        AdServer.reply(exchange, 200, "text/plain", new byte[0]);
    }
}
