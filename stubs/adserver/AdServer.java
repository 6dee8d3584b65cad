/*
 * STAND-IN AD SERVER. The SDK's real ad server can't be had here; this small program takes its
 * place for tests, the example and by hand. It is not the real service.
 *
 * It answers the SDK's two addresses: /v1/android/ads (BusinessConstants.HOST_AD(): the next ad of
 * inventory.txt that fits the requested ad type, banner size and placement, or {"message":"no ad"})
 * and /previewer/android/ad?src_id= (HOST_SRC_ID(): the ad with that id). It serves the creatives
 * in creatives/ under /creative/, a small file under /app/ for app downloads, and records every
 * tracker URL sent to /track/ so that a test or a run can read back what was reported.
 *
 * Run: java stubs/adserver/AdServer.java [port]   (from the project's root)
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer {
    /** Each tracker event and the macros that the SDK fills in it. */
    private static final String[][] EVENTS = {
        {"impression"}, {"click", "replay_num", "click_x", "click_y"}, {"install"}, {"start", "replay_num"},
        {"finish", "replay_num"}, {"fail", "replay_num"}, {"close", "seconds"},
        {"landing_page_open", "type"}, {"landing_page_click", "type"}, {"landing_page_dismiss", "type"},
        {"gesture", "data"}, {"material_download", "download_state"},
        {"download_complete"}};

    private final HttpServer server;
    private final Path dir;
    private final List<String[]> inventory = new ArrayList<>();
    private final AtomicInteger turn = new AtomicInteger();
    private final List<String> tracked = new ArrayList<>();
    private final List<Map<String, String>> adRequests = new ArrayList<>();

    public AdServer(int port, Path dir) throws IOException {
        this.dir = dir;
        for (String line : Files.readAllLines(dir.resolve("inventory.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                inventory.add(line.split("\t", 5));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The tracker URLs received so far, as path and query. */
    public List<String> tracked() {
        synchronized (tracked) {
            return new ArrayList<>(tracked);
        }
    }

    /** The parameters of each ad request received so far. */
    public List<Map<String, String>> adRequests() {
        synchronized (adRequests) {
            return new ArrayList<>(adRequests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parse(query);
        try {
            if (path.equals("/v1/android/ads")) {
                synchronized (adRequests) {
                    adRequests.add(params);
                }
                answer(exchange, 200, "application/json", pick(params));
            } else if (path.equals("/previewer/android/ad")) {
                answer(exchange, 200, "application/json", byId(params.get("src_id")));
            } else if (path.startsWith("/track/")) {
                synchronized (tracked) {
                    tracked.add(path + (query == null ? "" : "?" + query));
                }
                answer(exchange, 200, "text/plain", "");
            } else if (path.startsWith("/creative/") && Files.isRegularFile(creative(path))) {
                answer(exchange, 200, "text/html", Files.readString(creative(path)));
            } else if (path.startsWith("/app/")) {
                answer(exchange, 200, "application/vnd.android.package-archive", "stand-in app");
            } else {
                answer(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            answer(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private Path creative(String path) {
        return dir.resolve("creatives").resolve(Paths.get(path).getFileName().toString());
    }

    /** The next ad, in turn, whose type, size and placement pattern fit the request. */
    private String pick(Map<String, String> params) {
        List<String[]> fits = new ArrayList<>();
        for (String[] ad : inventory) {
            boolean sizeFits = ad[2].equals("-") || ad[2].equals(params.get("banner_size"));
            if (ad[1].equals(params.get("ad_type")) && sizeFits
                    && String.valueOf(params.get("placement_id")).matches(ad[3])) {
                fits.add(ad);
            }
        }
        return fits.isEmpty() ? noAd() : ad(fits.get(turn.getAndIncrement() % fits.size()));
    }

    private String byId(String id) {
        for (String[] ad : inventory) {
            if (ad[0].equals(id)) {
                return ad(ad);
            }
        }
        return noAd();
    }

    private static String noAd() {
        return "{\"message\":\"no ad\"}";
    }

    private String ad(String[] ad) {
        StringBuilder trackers = new StringBuilder();
        for (String[] event : EVENTS) {
            trackers.append(trackers.length() == 0 ? "" : ",").append('"').append(event[0]).append("\":[\"$HOST/track/")
                    .append(event[0]).append("?ad=").append(ad[0]);
            for (int i = 1; i < event.length; i++) {
                trackers.append('&').append(event[i]).append("={").append(event[i]).append('}');
            }
            trackers.append("\"]");
        }
        String json = ad[4].replace("$TRACKERS", "{" + trackers + "}").replace("$HOST", host());
        return "{\"ad\":{\"id\":\"" + ad[0] + "\",\"ad_type\":\"" + ad[1] + "\"," + json.substring(1) + "}";
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        AdServer server = new AdServer(port, Paths.get(System.getProperty("adserver.dir", "stubs/adserver")));
        System.out.println("Stand-in ad server at " + server.host()
                + "; point the SDK at it with -Dsytalia.host=" + server.host());
    }
}
