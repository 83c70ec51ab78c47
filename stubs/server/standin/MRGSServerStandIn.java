/*
 * Stand-in for the SDK's server (a game's server): a small HTTP server on 127.0.0.1 and a free
 * port, started in-process by the tests and the example. It checks each request's hash with the
 * app secret of its own settings, keeps what it is sent, and answers JSON computed from the
 * request; every answer carries the server's time. Geo-IP info comes from its own table of
 * address to country code.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class MRGSServerStandIn implements AutoCloseable {

    /** One request as the server got it: the GET and POST parts as flat key=value pairs. */
    public static final class Request {
        public final String action;
        public final Map<String, String> get;
        public final Map<String, String> post;

        Request(Map<String, String> get, Map<String, String> post) {
            this.action = get.get("action");
            this.get = get;
            this.post = post;
        }

        @Override
        public String toString() {
            return action + " GET" + get + " POST" + post;
        }
    }

    private final String appSecret;
    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, String> countries = new ConcurrentHashMap<>();
    private final List<Predicate<Request>> failing = new ArrayList<>();
    private volatile String consoleMyTrackerAppId = "";
    private volatile JSONObject config = new JSONObject();
    private volatile Integer serverTime = null;
    private volatile int refused = 0;

    public MRGSServerStandIn(String appSecret) throws IOException {
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for MRGService.setHost. */
    public String getHost() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The geo-IP table: the country code that the address answers. */
    public void setCountry(String address, String country) {
        countries.put(address, country);
    }

    /** The next request that matches is answered with status 500. */
    public void failNext(Predicate<Request> match) {
        synchronized (failing) {
            failing.add(match);
        }
    }

    /** The MyTracker app id that the console holds for this app. */
    public void setConsoleMyTrackerAppId(String appId) {
        consoleMyTrackerAppId = appId;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    /** A fixed time for the answers; null for the clock. */
    public void setServerTime(Integer serverTime) {
        this.serverTime = serverTime;
    }

    public int getRefusedCount() {
        return refused;
    }

    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Waits for the n-th (from 1) request with the action. */
    public Request await(String action, int n, long timeoutMillis) throws InterruptedException {
        return await(request -> action.equals(request.action), n, timeoutMillis);
    }

    /** Waits for the n-th (from 1) request that matches. */
    public Request await(Predicate<Request> match, int n, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (requests) {
            while (true) {
                int seen = 0;
                for (Request request : requests) {
                    if (match.test(request) && ++seen == n) {
                        return request;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("No request #" + n + " that matches in " + requests);
                }
                requests.wait(left);
            }
        }
    }

    public Request await(String action, long timeoutMillis) throws InterruptedException {
        return await(action, 1, timeoutMillis);
    }

    /** Stops once the answers in progress are sent (at most a second). */
    @Override
    public void close() {
        server.stop(1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            handleRequest(exchange);
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private void handleRequest(HttpExchange exchange) throws Exception {
        String query = exchange.getRequestURI().getRawQuery();
        String post = multipartField(exchange, "POST");
        int hashAt = query == null ? -1 : query.lastIndexOf("&hash=");
        if (hashAt < 0) {
            answer(exchange, 400, new JSONObject().put("status", "error").put("error", "no hash"));
            return;
        }
        String getPart = query.substring(0, hashAt);
        String hash = query.substring(hashAt + "&hash=".length());
        if (!md5(getPart + "&" + post + "&" + appSecret).equals(hash)) {
            refused++;
            answer(exchange, 403, new JSONObject().put("status", "error").put("error", "wrong hash"));
            return;
        }
        Request request = new Request(form(getPart), form(post));
        synchronized (requests) {
            requests.add(request);
            requests.notifyAll();
        }
        boolean fail = false;
        synchronized (failing) {
            for (Iterator<Predicate<Request>> it = failing.iterator(); it.hasNext() && !fail; ) {
                if (it.next().test(request)) {
                    it.remove();
                    fail = true;
                }
            }
        }
        if (fail) {
            answer(exchange, 500, new JSONObject().put("status", "error").put("error", "failed on purpose"));
            return;
        }
        answer(exchange, 200, answerFor(request, exchange));
    }

    private JSONObject answerFor(Request request, HttpExchange exchange) throws Exception {
        JSONObject answer = new JSONObject().put("status", "ok").put("action", request.action);
        switch (String.valueOf(request.action)) {
            case "registerDevice":
                answer.put("openUDID", request.post.get("openUDID")).put("model", request.post.get("model"));
                break;
            case "checkIntegration":
                String myTrackerAppId = request.post.get("mytracker_app_id");
                if (myTrackerAppId != null) {
                    answer.put("ivalid_mytracker_app_id", myTrackerAppId.matches("\\d+") ? 0 : 1);
                    answer.put("empty_mytracker_app_id", myTrackerAppId.equals(consoleMyTrackerAppId) ? 0 : 1);
                }
                break;
            case "geoIpInfo":
                String address = exchange.getRemoteAddress().getAddress().getHostAddress();
                answer.put("ip", address).putOpt("country", countries.get(address));
                break;
            case "config":
                answer.put("config", config);
                break;
            default:
                answer.put("received", request.post.size());
        }
        Integer fixed = serverTime;
        return answer.put("serverTime", fixed != null ? fixed : (int) (System.currentTimeMillis() / 1000L));
    }

    private static void answer(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String multipartField(HttpExchange exchange, String name) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = type == null ? null : Pattern.compile("boundary=(\\S+)").matcher(type);
        if (boundary == null || !boundary.find()) {
            return "";
        }
        String delimiter = "--" + boundary.group(1);
        for (String part : body.split(Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"" + name + "\"")) {
                String value = part.substring(headerEnd + 4);
                return value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
            }
        }
        return "";
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String md5(String text) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
