/*
 * Stand-in for the SDK maker's events service (EVENTS_URL, under /events) and install tracking
 * (INSTALL_TRACKING_URL, under /install). Events: `append` and `bulkappend` take the gzipped
 * text/tsv lines that Event.toString() writes (tab-separated key=value fields, URL-encoded), keep
 * each event in its batch, with the batch's API key and headers, and answer 202. Install tracking
 * keeps each install (package + anonymous id) once: 201 the first time, 200 after.
 */
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventsService {
    private static final String FIELD = "x-avalanche-field-";

    /** One posted batch of events. */
    public static final class Batch {
        public final String apiKey;
        public final int status;
        /** The request headers, names lower-cased; the x-avalanche-field-* values as sent (base64). */
        public final Map<String, String> headers;
        /** The x-avalanche-field-* headers decoded, by field name ("DEVICE_ID"; ";" is none). */
        public final Map<String, String> fields;
        public final List<Map<String, String>> events;

        Batch(String apiKey, int status, Map<String, String> headers, Map<String, String> fields,
                List<Map<String, String>> events) {
            this.apiKey = apiKey;
            this.status = status;
            this.headers = headers;
            this.fields = fields;
            this.events = events;
        }
    }

    private final List<Batch> m_batches = new CopyOnWriteArrayList<Batch>();
    private final Map<String, Map<String, String>> m_installs =
            new ConcurrentHashMap<String, Map<String, String>>();
    /** While not 0, batches are answered with this status and not kept (an outage). */
    public volatile int refuseWith;

    EventsService(StubServer server) {
        server.handle("/events/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod())
                    || !(path.endsWith("/append") || path.endsWith("/bulkappend"))) {
                StubServer.reply(exchange, 404, "text/plain", "not found");
                return;
            }
            Map<String, String> headers = new LinkedHashMap<String, String>();
            Map<String, String> fields = new LinkedHashMap<String, String>();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                String name = h.getKey().toLowerCase();
                String value = h.getValue().get(0);
                headers.put(name, value);
                if (name.startsWith(FIELD)) {
                    fields.put(name.substring(FIELD.length()).toUpperCase(), ";".equals(value) ? value
                            : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
                }
            }
            String apiKey = headers.get("x-avalanche-api-key");
            List<Map<String, String>> events = new ArrayList<Map<String, String>>();
            for (String line : StubServer.bodyText(exchange).split("\n")) {
                if (!line.isEmpty()) {
                    events.add(parse(line));
                }
            }
            int status = apiKey == null ? 401 : events.isEmpty() ? 400 : refuseWith != 0 ? refuseWith : 202;
            m_batches.add(new Batch(apiKey, status, headers, fields, events));
            StubServer.reply(exchange, status, "text/plain", "");
        });
        server.handle("/install/", exchange -> {
            Map<String, String> install = StubServer.params(StubServer.bodyText(exchange));
            if (!"POST".equals(exchange.getRequestMethod()) || install.get("package") == null
                    || install.get("anon_id") == null) {
                StubServer.reply(exchange, 400, "text/plain", "bad request");
                return;
            }
            boolean known = m_installs.putIfAbsent(install.get("package") + " " + install.get("anon_id"),
                    install) != null;
            StubServer.reply(exchange, known ? 200 : 201, "text/plain", "");
        });
    }

    /** The fields of one line; a later field of the same name leaves the first one. */
    private static Map<String, String> parse(String line) {
        Map<String, String> event = new LinkedHashMap<String, String>();
        for (String field : line.split("\t")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                event.putIfAbsent(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return event;
    }

    /** Every event received, in order: its fields as Event's line carries them, "type" among them. */
    public List<Map<String, String>> events() {
        List<Map<String, String>> all = new ArrayList<Map<String, String>>();
        for (Batch batch : m_batches) {
            if (batch.status == 202) {
                all.addAll(batch.events);
            }
        }
        return all;
    }

    /** Whether an event of this type has been received. */
    public boolean has(String type) {
        for (Map<String, String> event : events()) {
            if (type.equals(event.get("type"))) {
                return true;
            }
        }
        return false;
    }

    /** Every batch posted, kept or refused, in order. */
    public List<Batch> batches() {
        return m_batches;
    }

    /** The installs told, one each: the posted form fields (package, anon_id, org, ...). */
    public List<Map<String, String>> installs() {
        return new ArrayList<Map<String, String>>(m_installs.values());
    }
}
