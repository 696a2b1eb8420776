/*
 * Stand-in: the ad server of jp.obvanex.sdk.android (MaioAds), which can't be had. Under /obvanex it answers
 *   media?media_id=<id>&...   the media's config and zones: the data file obvanex/<id>.json (404 for another id)
 *   files/<name>              the placeholder creatives in obvanex/ (404 for a missing one)
 *   viewlog?<query>&cd=<md5>  a view log: kept in viewLogs when cd is the md5 hex of the query before it, else 400
 *   click?app=<id>&...&cd=... a click: cd checked the same way, then a 302 redirect to the app's store page
 * In the text files, ${BASE} stands for this server's /obvanex URL as the client called it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ObvanexEndpoints {
    private static final Path DIR = Paths.get("stubs/standin/obvanex");
    private static final Pattern NAME = Pattern.compile("[\\w.-]+");
    private static final Pattern SIGNED = Pattern.compile("(.*)&cd=([0-9a-f]{32})");

    /** The query strings of the view logs received, cd included. */
    public static final List<String> viewLogs = new CopyOnWriteArrayList<>();

    private ObvanexEndpoints() {
    }

    static void register(HttpServer server) {
        server.createContext("/obvanex/", ObvanexEndpoints::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/obvanex/".length());
        String query = exchange.getRequestURI().getRawQuery();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/obvanex";
        if (path.equals("media")) {
            file(exchange, AdServer.params(query).get("media_id") + ".json", base);
        } else if (path.startsWith("files/")) {
            file(exchange, path.substring("files/".length()), base);
        } else if (path.equals("viewlog") && signed(query)) {
            viewLogs.add(query);
            AdServer.reply(exchange, 200, "{}");
        } else if (path.equals("click") && signed(query)) {
            exchange.getResponseHeaders().set("Location",
                    "https://play.google.com/store/apps/details?id=" + AdServer.params(query).get("app"));
            AdServer.reply(exchange, 302, "text/plain", new byte[0]);
        } else {
            AdServer.reply(exchange, 400, "{}");
        }
    }

    /** Serves a file of obvanex/, with ${BASE} filled in when it is text. */
    private static void file(HttpExchange exchange, String name, String base) throws IOException {
        Path file = DIR.resolve(name == null ? "" : name);
        if (name == null || !NAME.matcher(name).matches() || !Files.isRegularFile(file)) {
            AdServer.reply(exchange, 404, "{}");
        } else if (name.endsWith(".json") || name.endsWith(".html")) {
            String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("${BASE}", base);
            AdServer.reply(exchange, 200, name.endsWith(".json") ? "application/json; charset=utf-8"
                    : "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        } else {
            AdServer.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
        }
    }

    /** Whether the query ends in cd=<md5 hex of the query before it>. */
    private static boolean signed(String query) {
        Matcher m = SIGNED.matcher(query == null ? "" : query);
        return m.matches() && AdServer.hex("MD5", m.group(1)).equals(m.group(2));
    }
}
