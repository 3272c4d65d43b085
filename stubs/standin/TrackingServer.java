/*
 * Stand-in for the tracking server, which can't be had here. JDK only, on 127.0.0.1. It serves the
 * three tracker paths, recomputes each request's sig by the rule GSNTracker used for that URL and
 * action, answers {"Result":1} when it matches and {"Result":0} when not, keeps what it received
 * and prints one line per request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer {

    public static final String PATH_REQUEST = "/TrackClickInstall/log_directclient.php";
    public static final String PATH_DEBUG = "/TrackClickInstall/log_direct_debug.php";
    public static final String PATH_DIRECT = "/TrackClickInstall/log_directstep.php";

    /** One GET as received: its path, decoded parameters, whether the sig matched, the answer. */
    public static class Request {
        public final String path;
        public final Map<String, String> params;
        public final boolean sigMatched;
        public final String answer;

        Request(String path, Map<String, String> params, boolean sigMatched, String answer) {
            this.path = path;
            this.params = params;
            this.sigMatched = sigMatched;
            this.answer = answer;
        }

        public String get(String name) {
            return params.get(name);
        }
    }

    public final List<Request> received = new CopyOnWriteArrayList<>();
    /** When set, the body sent instead of the Result answer (for a test's own call only). */
    public volatile String answerOverride;
    private final HttpServer server;

    /** Listens on the host and port of url, such as http://127.0.0.1:18642. */
    public TrackingServer(String url) throws IOException {
        URI uri = URI.create(url);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        for (String path : new String[]{PATH_REQUEST, PATH_DEBUG, PATH_DIRECT}) {
            server.createContext(path, this::handle);
        }
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> raw = new LinkedHashMap<>();
        Map<String, String> decoded = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int split = pair.indexOf('=');
            String name = split < 0 ? pair : pair.substring(0, split);
            String value = split < 0 ? "" : pair.substring(split + 1);
            raw.put(name, value);
            decoded.put(name, decode(value));
        }
        boolean matched = expectedSig(path, raw).equals(raw.get("sig"));
        String answer = answerOverride != null ? answerOverride : "{\"Result\":" + (matched ? 1 : 0) + "}";
        received.add(new Request(path, decoded, matched, answer));
        System.out.println("[tracking server] " + path + " " + raw.get("actiontype") + " sig "
                + (matched ? "matched" : "MISMATCH") + " -> " + answer + " " + decoded);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** MD5, as 32 lowercase hex digits, of the raw query values that GSNTracker signs for this path. */
    static String expectedSig(String path, Map<String, String> raw) {
        String time = String.valueOf(raw.get("actiontime"));
        String lastSix = time.length() > 6 ? time.substring(time.length() - 6) : time;
        String action = raw.get("actiontype");
        String message;
        if (PATH_DEBUG.equals(path)) {
            message = raw.get("appname") + raw.get("uniqueid") + lastSix + action;
        } else if ("ALIVE".equals(action)) {
            message = raw.get("partnerid") + raw.get("appname") + lastSix + action;
        } else {
            message = raw.get("partnerid") + raw.get("appname") + raw.get("uniqueid") + lastSix + action;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "utf-8");
        } catch (Exception e) {
            return value;
        }
    }
}
