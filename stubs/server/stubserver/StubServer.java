/*
 * Stand-in for the SDK maker's services and the few Twitter API calls the Twitter invite makes
 * (they can't be had here). One small HTTP server on 127.0.0.1, on a free port. Each service is a
 * class of its own in this folder; its state is in memory, computed from the requests and from the
 * seed file given at the start.
 */
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class StubServer {
    public static final ObjectMapper JSON = new ObjectMapper();
    public static final String SEED_FILE = "stubs/server/seed.json";

    private final HttpServer m_http;
    /** The seed: one section a service. */
    final Map<String, Object> seed;
    /** Every request seen, "METHOD path?query", in order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    public final EventsService events;
    public final ContentService content;
    public final UserService users;
    public final InviteService invites;
    public final TwitterService twitter;

    @SuppressWarnings("unchecked")
    public StubServer(File seedFile) throws IOException {
        seed = JSON.readValue(seedFile, Map.class);
        m_http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        events = new EventsService(this);
        content = new ContentService(this);
        users = new UserService(this);
        invites = new InviteService(this);
        twitter = new TwitterService(this);
        m_http.start();
    }

    public static StubServer start() throws IOException {
        return new StubServer(new File(SEED_FILE));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + m_http.getAddress().getPort();
    }

    public void stop() {
        m_http.stop(0);
    }

    @SuppressWarnings("unchecked")
    <T> T seedSection(String name) {
        return (T) seed.get(name);
    }

    /** Registers a handler under a path prefix; every request is recorded before it is handled. */
    void handle(String prefix, final HttpHandler handler) {
        m_http.createContext(prefix, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                        + (query == null ? "" : "?" + query));
                try {
                    handler.handle(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply(exchange, 500, "text/plain", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** The request body, unzipped when it came gzipped. */
    static byte[] body(HttpExchange exchange) throws IOException {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                || (raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b)) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                return in.readAllBytes();
            }
        }
        return raw;
    }

    static String bodyText(HttpExchange exchange) throws IOException {
        return new String(body(exchange), StandardCharsets.UTF_8);
    }

    /** The decoded query parameters, or form parameters of a form body. */
    static Map<String, String> params(String raw) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    static Map<String, String> query(HttpExchange exchange) {
        return params(exchange.getRequestURI().getRawQuery());
    }

    static void reply(HttpExchange exchange, int status, String contentType, String body)
            throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        reply(exchange, status, contentType, bytes);
    }

    static void reply(HttpExchange exchange, int status, String contentType, byte[] bytes)
            throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (status == 204 || bytes.length == 0) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void replyJson(HttpExchange exchange, int status, Object value) throws IOException {
        reply(exchange, status, "application/json", JSON.writeValueAsString(value));
    }
}
