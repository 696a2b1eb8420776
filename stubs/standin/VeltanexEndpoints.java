/*
 * Stand-in: the VeltaNex ad server, which can't be had. POST /veltanex/load_ad answers a zone listed in
 * veltanex/zones.json with that zone's ads (their "video" file turned into a URL under /veltanex/media/,
 * details left out for the ads that the request says the zone holds, and a button's "btn_img" file also
 * turned into a URL), and any other zone with HTTP 400 and {"message": ...}. GET /veltanex/media/<file>
 * serves the placeholder video and close-button image beside it.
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class VeltanexEndpoints {
    private static final File DATA = new File("stubs/standin/veltanex");
    private static final String MEDIA = "/veltanex/media/";
    private static final List<String> loadAdRequests = new CopyOnWriteArrayList<>();

    private VeltanexEndpoints() {
    }

    static void register(HttpServer server) {
        server.createContext("/veltanex/load_ad", VeltanexEndpoints::loadAd);
        server.createContext(MEDIA, VeltanexEndpoints::media);
    }

    /** The load_ad request bodies received so far, oldest first. */
    public static List<String> loadAdRequests() {
        return loadAdRequests;
    }

    private static void loadAd(HttpExchange exchange) throws IOException {
        String body = AdServer.body(exchange);
        loadAdRequests.add(body);
        try {
            JSONObject request = new JSONObject(body);
            String zoneId = request.optString("zone_id");
            JSONObject zones = new JSONObject(new String(AdServer.read(new FileInputStream(new File(DATA, "zones.json"))),
                    StandardCharsets.UTF_8));
            JSONArray zoneAds = zones.optJSONArray(zoneId);
            if (zoneAds == null) {
                AdServer.reply(exchange, 400, new JSONObject().put("message", "unknown zone: " + zoneId).toString());
                return;
            }
            List<Object> held = toList(request.optJSONArray("ad_ids"));
            JSONArray ids = new JSONArray();
            JSONArray ads = new JSONArray();
            for (int i = 0; i < zoneAds.length(); i++) {
                JSONObject ad = zoneAds.getJSONObject(i);
                ids.put(ad.getString("id"));
                if (!held.contains(ad.getString("id"))) {
                    ad.put("url", AdServer.BASE + MEDIA + ad.remove("video"));
                    JSONObject button = ad.optJSONObject("button");
                    if (button != null && button.has("btn_img")) {
                        button.put("btn_img", AdServer.BASE + MEDIA + button.get("btn_img"));
                    }
                    ads.put(ad);
                }
            }
            AdServer.reply(exchange, 200, new JSONObject().put("message", "").put("ids", ids).put("ads", ads).toString());
        } catch (JSONException e) {
            AdServer.reply(exchange, 400, "{\"message\":" + JSONObject.quote("bad request: " + e.getMessage()) + "}");
        }
    }

    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.get(i));
        }
        return list;
    }

    private static void media(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(MEDIA.length());
        File file = new File(DATA, name);
        if (!name.matches("[\\w.-]+") || !file.isFile()) {
            AdServer.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        AdServer.reply(exchange, 200, name.endsWith(".png") ? "image/png" : "video/mp4", AdServer.read(new FileInputStream(file)));
    }
}
