/*
 * Stand-in: the com.jalreza inline ad server, which can't be had. Under /jalreza (the SDK's base URL setting keeps
 * each endpoint's path) it answers, from the media's data file jalreza/inline/<app_id>.json:
 *   nad?platform=webview&app_id=&ad_spot_no=   native: the spot's reply; a "crtv" gets its "icon" file as a data:
 *                                             URL, its "img" file under media/, "imp" and "cl" (its "lp"); 204 for
 *                                             a spot without an ad, 404 for another app_id
 *   nad/imp?app_id=&ad_spot_no=               a native impression: 200 "OK"
 *   adi2/?symbol=&space_no=&slot=&format=json icon: {"html": a link to the spot's "lp" around its "img"}, else 204
 *   js/<file>                                 the MRAID page's scripts (jalreza/js)
 * The ads' placeholder images (jalreza/media) are served by JalrezaEndpoints' media/.
 * Every request is kept in requests as "<status> <path after /jalreza>?<query>".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JalrezaInlineEndpoints {
    private static final Path DIR = Paths.get("stubs/standin/jalreza");
    private static final String BASE = AdServer.BASE + "/jalreza";

    /** The requests received, as "<status> <path>?<query>". */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    private JalrezaInlineEndpoints() {
    }

    static void register(HttpServer server) {
        for (String path : new String[] {"/jalreza/nad", "/jalreza/adi2/", "/jalreza/js/"}) {
            server.createContext(path, JalrezaInlineEndpoints::handle);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/jalreza".length());
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = AdServer.params(query);
        int status = 404;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        try {
            if (path.equals("/nad") && "webview".equals(params.get("platform"))) {
                JSONObject media = media(params.get("app_id"));
                JSONObject reply = media == null ? null : media.getJSONObject("native").optJSONObject(params.get("ad_spot_no"));
                status = media == null ? 404 : reply == null ? 204 : 200;
                body = reply == null ? body : nativeReply(reply, params).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/nad/imp")) {
                status = media(params.get("app_id")) == null ? 404 : 200;
                body = status == 200 ? "OK".getBytes(StandardCharsets.UTF_8) : body;
            } else if (path.equals("/adi2/") && "json".equals(params.get("format"))) {
                JSONObject media = media(params.get("symbol"));
                JSONObject ad = media == null ? null : media.getJSONObject("icon").optJSONObject(params.get("space_no"));
                status = media == null ? 404 : ad == null ? 204 : 200;
                String html = ad == null ? null : "<a href=\"" + ad.getString("lp") + "\"><img src=\"" + BASE + "/media/"
                        + ad.getString("img") + "\" width=\"57\" height=\"57\" alt=\"" + ad.getString("title") + "\"></a>";
                body = ad == null ? body : new JSONObject().put("html", html).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.matches("/js/[\\w.-]+") && Files.isRegularFile(DIR.resolve(path.substring(1)))) {
                status = 200;
                type = "text/javascript; charset=utf-8";
                body = Files.readAllBytes(DIR.resolve(path.substring(1)));
            }
        } catch (JSONException e) {
            status = 500;
        }
        requests.add(status + " " + path + "?" + query);
        AdServer.reply(exchange, status, type, body);
    }

    /** The media's inline data file, or null when there is none. */
    private static JSONObject media(String appId) throws IOException, JSONException {
        Path file = DIR.resolve("inline").resolve((appId == null ? "" : appId) + ".json");
        if (appId == null || !appId.matches("[\\w.-]+") || !Files.isRegularFile(file)) {
            return null;
        }
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** The spot's native reply, its creative's files and links filled in for this request. */
    private static JSONObject nativeReply(JSONObject data, Map<String, String> params) throws IOException, JSONException {
        JSONObject reply = new JSONObject(data.toString());
        JSONObject crtv = reply.optJSONObject("crtv");
        if (crtv != null) {
            byte[] icon = Files.readAllBytes(DIR.resolve("media").resolve(crtv.getString("icon")));
            crtv.put("icon", "data:image/png;base64," + Base64.getEncoder().encodeToString(icon));
            crtv.put("img", BASE + "/media/" + crtv.getString("img"));
            crtv.put("imp", new JSONArray().put(BASE + "/nad/imp?app_id=" + params.get("app_id") + "&ad_spot_no="
                    + params.get("ad_spot_no")));
            crtv.put("cl", crtv.getString("lp"));
        }
        return reply;
    }
}
