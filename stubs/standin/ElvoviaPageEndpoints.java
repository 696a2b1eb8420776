/*
 * Stand-in: the web side of com.elvovia.ad (Five), which can't be had, under /elvovia: GET /elvovia/page.html is an
 * ad page that an app shows in its own WebView, and GET /elvovia/adsbyvendorwv.js the ad network's script for such
 * pages, which the SDK fetches under its base URL (elvovia/page.html, elvovia/adsbyvendorwv.js). Each request is
 * recorded.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ElvoviaPageEndpoints {
    /** The page and the script, in the stand-in's data. */
    public static final File PAGE = new File("stubs/standin/elvovia/page.html");
    public static final File SCRIPT = new File("stubs/standin/elvovia/adsbyvendorwv.js");
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    private ElvoviaPageEndpoints() {
    }

    static void register(HttpServer server) {
        server.createContext("/elvovia/page.html", exchange -> serve(exchange, PAGE, "text/html; charset=utf-8"));
        server.createContext("/elvovia/adsbyvendorwv.js", exchange -> serve(exchange, SCRIPT, "text/javascript; charset=utf-8"));
    }

    /** The paths requested, oldest first. */
    public static List<String> requests() {
        return requests;
    }

    private static void serve(HttpExchange exchange, File file, String contentType) throws IOException {
        requests.add(exchange.getRequestURI().getPath());
        AdServer.reply(exchange, 200, contentType, AdServer.read(new FileInputStream(file)));
    }
}
