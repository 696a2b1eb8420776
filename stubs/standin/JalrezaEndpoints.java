/*
 * Stand-in: the com.jalreza video ad server, which can't be had. Under /jalreza (the SDK's base URL setting keeps
 * each endpoint's path) it answers, from the media's data file jalreza/<app_id>.json:
 *   video/init?app_id=&spot_nos=1,2     {"lid", "config": the networks' entries for those spots} (404 for another id)
 *   video/instl/dist, video/reward/dist  ?app_id=&spot_no=&excl_ids=nid|gid,...: the spot's first ad not excluded,
 *                                        {"gid","nid","rid","trk","spid"} with, for a network's ad,
 *                                        "med":{"class","params"}, else the ad's own keys ("type":"vast"|"vr" and
 *                                        "crtv", or "html", "preload" and "imp") (+ "reward" on video/reward), else 204
 *   video/reward/{play,fin,clk}?gid=&nid=&rid=&trk=   a beacon: 200 "OK" for an rid/trk that a dist gave, else 400
 *   video/reward/callback/<network>_sdk?spid=&nid=&user=&ifa=&rwd_id=&rwd_currency=&rwd_amount=&validation=
 *                                        a reward: 200 "OK" when validation is the sha1 hex of
 *                                        spid nid rwd_id currency amount user, else 400; 503 while refusing
 *   media/<file>                         a creative beside the data file (the placeholder video, the card), else 404
 *   track?<query>                        a tracking hit of a creative (its impression, events, card): 200 "OK"
 *   rd?uid_type=&uid=&app_id=&spot_no=&cb=&r=<url>   the click redirect: 302 to r (400 without an http(s) r)
 * The data file's URLs name the server as {base}. Every request is kept in requests as
 * "<status> <path after /jalreza>?<query>".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JalrezaEndpoints {
    private static final Path DIR = Paths.get("stubs/standin/jalreza");

    /** The requests received, as "<status> <path>?<query>". */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /** How many of the next reward callbacks to refuse with 503, as a server that is down would. */
    public static final AtomicInteger refuseRewards = new AtomicInteger();
    /** The trk of each rid that a dist answer gave. */
    private static final Map<String, String> issued = new ConcurrentHashMap<>();

    private JalrezaEndpoints() {
    }

    static void register(HttpServer server) {
        server.createContext("/jalreza/", JalrezaEndpoints::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/jalreza".length());
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = AdServer.params(query);
        int status = 400;
        String body = "";
        String type = "application/json; charset=utf-8";
        byte[] bytes = null;
        try {
            if (path.equals("/video/init")) {
                JSONObject media = media(params.get("app_id"));
                status = media == null ? 404 : 200;
                body = media == null ? "" : init(media, params.get("spot_nos")).toString();
            } else if (path.equals("/video/instl/dist") || path.equals("/video/reward/dist")) {
                JSONObject media = media(params.get("app_id"));
                JSONObject ad = media == null ? null : dist(media, params, path.startsWith("/video/reward"));
                status = ad == null ? 204 : 200;
                body = ad == null ? "" : ad.toString();
            } else if (path.matches("/video/reward/(play|fin|clk)")) {
                String rid = params.get("rid");
                status = rid != null && issued.containsKey(rid) && issued.get(rid).equals(params.get("trk")) ? 200 : 400;
                body = status == 200 ? "OK" : "";
            } else if (path.matches("/video/reward/callback/\\w+_sdk")) {
                status = refuseRewards.getAndUpdate(n -> Math.max(0, n - 1)) > 0 ? 503 : signed(params) ? 200 : 400;
                body = status == 200 ? "OK" : "";
            } else if (path.startsWith("/media/")) {
                Path file = DIR.resolve(path.substring(1));
                status = path.matches("/media/[\\w-]+\\.(mp4|html|png)") && Files.isRegularFile(file) ? 200 : 404;
                type = path.endsWith(".mp4") ? "video/mp4" : path.endsWith(".png") ? "image/png"
                        : "text/html; charset=utf-8";
                bytes = status == 200 ? Files.readAllBytes(file) : new byte[0];
            } else if (path.equals("/track")) {
                status = 200;
                body = "OK";
            } else if (path.equals("/rd")) {
                String target = params.get("r");
                status = target != null && target.matches("https?://.+") ? 302 : 400;
                if (status == 302) {
                    exchange.getResponseHeaders().set("Location", target);
                }
            }
        } catch (JSONException e) {
            status = 500;
        }
        requests.add(status + " " + path + "?" + query);
        AdServer.reply(exchange, status, type, bytes != null ? bytes : body.getBytes(StandardCharsets.UTF_8));
    }

    /** The media's data file, or null when there is none. */
    private static JSONObject media(String appId) throws IOException, JSONException {
        Path file = DIR.resolve((appId == null ? "" : appId) + ".json");
        if (appId == null || !appId.matches("[\\w.-]+") || !Files.isRegularFile(file)) {
            return null;
        }
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replace("{base}", AdServer.BASE + "/jalreza"));
    }

    /** The init answer: the media's lid, and each network's entries for the spots asked for. */
    private static JSONObject init(JSONObject media, String spotNos) throws JSONException {
        List<String> spots = Arrays.asList(spotNos == null ? new String[0] : spotNos.split(","));
        JSONArray configs = new JSONArray();
        JSONArray all = media.getJSONArray("config");
        for (int i = 0; i < all.length(); i++) {
            JSONArray chosen = new JSONArray();
            JSONArray entries = all.getJSONObject(i).getJSONArray("spots");
            for (int j = 0; j < entries.length(); j++) {
                if (spots.contains(String.valueOf(entries.getJSONObject(j).getInt("spot")))) {
                    chosen.put(entries.getJSONObject(j));
                }
            }
            if (chosen.length() > 0) {
                configs.put(new JSONObject().put("class", all.getJSONObject(i).getString("class")).put("spots", chosen));
            }
        }
        return new JSONObject().put("lid", media.getInt("lid")).put("config", configs);
    }

    /** The spot's first ad whose nid|gid isn't in excl_ids, as a dist answer; null when none is left. */
    private static JSONObject dist(JSONObject media, Map<String, String> params, boolean reward) throws JSONException {
        JSONArray ads = media.getJSONObject("dist").optJSONArray(String.valueOf(params.get("spot_no")));
        String excluded = "," + params.getOrDefault("excl_ids", "") + ",";
        for (int i = 0; ads != null && i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            if (excluded.contains("," + ad.getInt("nid") + "|" + ad.getInt("gid") + ",")) {
                continue;
            }
            String rid = UUID.randomUUID().toString();
            String trk = Integer.toHexString(rid.hashCode());
            issued.put(rid, trk);
            JSONObject answer = new JSONObject().put("gid", ad.getInt("gid")).put("nid", ad.getInt("nid"))
                    .put("rid", rid).put("trk", trk).put("spid", Integer.parseInt(params.get("spot_no")));
            if (ad.has("class")) {
                answer.put("med", new JSONObject().put("class", ad.getString("class"))
                        .put("params", ad.optJSONObject("params") == null ? new JSONObject() : ad.getJSONObject("params")));
            } else {
                for (Iterator<String> keys = ad.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("nid") && !key.equals("gid")) {
                        answer.put(key, ad.get(key));
                    }
                }
            }
            return reward ? answer.put("reward", media.getJSONObject("reward")) : answer;
        }
        return null;
    }

    /** Whether validation is the sha1 hex of spid, nid, rwd_id, currency, amount and user, joined. */
    private static boolean signed(Map<String, String> p) {
        String text = p.get("spid") + p.get("nid") + p.get("rwd_id") + p.get("rwd_currency") + p.get("rwd_amount")
                + p.get("user");
        return AdServer.hex("SHA-1", text).equals(p.get("validation"));
    }
}
