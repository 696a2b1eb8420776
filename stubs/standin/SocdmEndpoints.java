/*
 * Stand-in: the ad server of com.socdm.d.adgeneration (ADG), which can't be had. GET /socdm/adsv/v1?id=<location>&...
 * (the ADG core's request, and SideMenuMediation's with posall=sidemenu) answers a location of socdm/locations.json
 * with the first of its schedules whose scheduleId the request doesn't leave out in wo-sch-id (the first when it
 * leaves out all), in the JSON that ADGResponse reads, and any other location with {"invalid": true}. It keeps each
 * request's query and counts the schedule ids it was sent in wo-sch-id. GET /socdm/beacon is the schedules'
 * impression beacon. In the data, ${BASE} stands for this server's /socdm URL as the client called it.
 * The ad networks that ADG's adapters fetch native ads from, whose hosts the ADG base URL moves here, answer from
 * socdm/networks.json (${ROOT} is this server's root URL): AJA's GET /socdm/ad?ad_spot=<spot>&... the spot's "ads"
 * (none for another spot), Gunosy's GET /socdm/adn/<version>/android_show?frame_id=<frame>&... the frame's
 * "response" (none for another frame). The trackers (/socdm/aja/..., /socdm/adn/impression and /socdm/adn/click) are
 * kept in the order they come and answered 204.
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
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SocdmEndpoints {
    /** The ad requests' query strings, oldest first. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /** The ad networks' tracker hits: path and query, oldest first. */
    public static final List<String> trackers = new CopyOnWriteArrayList<>();
    /** How often each schedule id was sent in wo-sch-id. */
    public static final Map<String, Integer> excludedScheduleIds = new ConcurrentHashMap<>();

    private SocdmEndpoints() {
    }

    static void register(HttpServer server) {
        server.createContext("/socdm/adsv/v1", SocdmEndpoints::ad);
        server.createContext("/socdm/beacon", exchange -> AdServer.reply(exchange, 204, "text/plain", new byte[0]));
        server.createContext("/socdm/ad", exchange -> network(exchange, "aja", "ad_spot", "ads"));
        server.createContext("/socdm/adn/", exchange -> network(exchange, "gunosy", "frame_id", "response"));
        server.createContext("/socdm/aja/", SocdmEndpoints::tracker);
        server.createContext("/socdm/adn/impression", SocdmEndpoints::tracker);
        server.createContext("/socdm/adn/click", SocdmEndpoints::tracker);
    }

    private static void ad(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query);
        Map<String, String> params = AdServer.params(query);
        List<String> excluded = params.containsKey("wo-sch-id")
                ? Arrays.asList(params.get("wo-sch-id").split(",")) : List.of();
        for (String id : excluded) {
            excludedScheduleIds.merge(id, 1, Integer::sum);
        }
        try {
            JSONArray schedules = new JSONObject(data(exchange, "locations.json")).optJSONArray(params.get("id"));
            if (schedules == null) {
                AdServer.reply(exchange, 200, "{\"invalid\":true}");
                return;
            }
            JSONObject reply = schedules.getJSONObject(0);
            for (int i = schedules.length() - 1; i >= 0; i--) {
                if (!excluded.contains(schedules.getJSONObject(i).getString("scheduleId"))) {
                    reply = schedules.getJSONObject(i);
                }
            }
            AdServer.reply(exchange, 200, reply.toString());
        } catch (JSONException e) {
            AdServer.reply(exchange, 500, "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    /** A network's native ads of the slot that the query names, under the reply's key: {"<key>": [...]}. */
    private static void network(HttpExchange exchange, String network, String slotParam, String key)
            throws IOException {
        if (!exchange.getRequestURI().getPath().matches("/socdm/(ad|adn/[^/]+/android_show)")) {
            AdServer.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String slot = AdServer.params(exchange.getRequestURI().getRawQuery()).get(slotParam);
        try {
            JSONArray ads = slot == null ? null
                    : new JSONObject(data(exchange, "networks.json")).getJSONObject(network).optJSONArray(slot);
            AdServer.reply(exchange, 200, new JSONObject().put(key, ads == null ? new JSONArray() : ads).toString());
        } catch (JSONException e) {
            AdServer.reply(exchange, 500, "{\"error\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }

    /** A file of the stand-in's data, ${BASE} and ${ROOT} replaced by this server's URLs as the client called it. */
    private static String data(HttpExchange exchange, String name) throws IOException {
        String root = "http://" + exchange.getRequestHeaders().getFirst("Host");
        return new String(Files.readAllBytes(Paths.get("stubs/standin/socdm", name)), StandardCharsets.UTF_8)
                .replace("${BASE}", root + "/socdm").replace("${ROOT}", root);
    }

    private static void tracker(HttpExchange exchange) throws IOException {
        trackers.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery());
        AdServer.reply(exchange, 204, "text/plain", new byte[0]);
    }
}
