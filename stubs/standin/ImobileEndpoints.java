/*
 * Stand-in: the ad server of jp.co.imobile.sdkads.android, which can't be had. Under /imobile it answers, from the
 * spots of imobile/spots.json:
 *   spot?spot_id=<id>                      the spot's config (cacheExpire, insertPositions, insertInterval)
 *   page?spot_id=<id>&count=<n>            the spot's ad page, imobile/page.html, whose script (NATVU) calls ads
 *   ads?spot_id=<id>&count=<n>&offset=<o>  a JSON array of the spot's ads, in turn from offset o, n of them but
 *                                          no more than the spot holds, without their "url"
 *   image/<name>                           the placeholder ad images in imobile/
 *   click?spot_id=<id>&ad=<advertisementId> a click: kept in clicks, then a 302 redirect to the ad's "url"
 * An unknown spot, ad or file gets 404. In the ads, ${BASE} stands for this server's /imobile URL as the client
 * called it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ImobileEndpoints {
    private static final Path DIR = Paths.get("stubs/standin/imobile");

    /** The clicks received, as "<spot id> <advertisementId>". */
    public static final List<String> clicks = new CopyOnWriteArrayList<>();

    private ImobileEndpoints() {
    }

    static void register(HttpServer server) {
        server.createContext("/imobile/", ImobileEndpoints::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/imobile/".length());
        Map<String, String> params = AdServer.params(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/imobile";
        try {
            JSONObject spot = new JSONObject(new String(Files.readAllBytes(DIR.resolve("spots.json")),
                    StandardCharsets.UTF_8).replace("${BASE}", base)).optJSONObject(String.valueOf(params.get("spot_id")));
            if (path.startsWith("image/") && path.matches("image/[\\w-]+\\.png")
                    && Files.isRegularFile(DIR.resolve(path.substring("image/".length())))) {
                AdServer.reply(exchange, 200, "image/png", Files.readAllBytes(DIR.resolve(path.substring("image/".length()))));
            } else if (spot == null) {
                AdServer.reply(exchange, 404, "{}");
            } else if (path.equals("spot")) {
                AdServer.reply(exchange, 200, spot.getJSONObject("config").toString());
            } else if (path.equals("page")) {
                AdServer.reply(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(DIR.resolve("page.html")));
            } else if (path.equals("ads")) {
                JSONArray ads = spot.getJSONArray("ads");
                int count = Math.min(Integer.parseInt(params.get("count")), ads.length());
                int offset = Integer.parseInt(params.get("offset"));
                JSONArray reply = new JSONArray();
                for (int i = 0; i < count; i++) {
                    JSONObject ad = new JSONObject(ads.getJSONObject((offset + i) % ads.length()).toString());
                    ad.remove("url");
                    reply.put(ad);
                }
                AdServer.reply(exchange, 200, reply.toString());
            } else if (path.equals("click") && ad(spot, params.get("ad")) != null) {
                clicks.add(params.get("spot_id") + " " + params.get("ad"));
                exchange.getResponseHeaders().set("Location", ad(spot, params.get("ad")).getString("url"));
                AdServer.reply(exchange, 302, "text/plain", new byte[0]);
            } else {
                AdServer.reply(exchange, 404, "{}");
            }
        } catch (JSONException | NumberFormatException e) {
            AdServer.reply(exchange, 400, "{}");
        }
    }

    /** The spot's ad with this advertisementId, or null. */
    private static JSONObject ad(JSONObject spot, String id) throws JSONException {
        JSONArray ads = spot.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            if (ads.getJSONObject(i).getString("advertisementId").equals(id)) {
                return ads.getJSONObject(i);
            }
        }
        return null;
    }
}
