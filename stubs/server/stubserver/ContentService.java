/*
 * Stand-in for the SDK maker's content service (channel manager v3), as the SDK's cm package calls
 * it. GET .../v3/{org}/channels/{channel}[/contexts/{context}] answers the seeded items of that
 * channel that fit the context (an item lists its contexts; a channel-level request fits every
 * item) and the placement, up to maxitems, with a new request id each time:
 * {"requestID": ..., "items": [{"id", "type", "placementId", "presentation"}]}. POST
 * .../disposition/{click|accept|decline}/{itemId} records the disposition of an item the service
 * answered, with its request id, and answers 204.
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves content requests for tests: the constructor takes the seeded channels and registers one
 * handler under PREFIX, which splits the path into segments and picks a reply from their shape and
 * the request method. Item requests and dispositions share m_answered. Each answer stores its item
 * ids under a fresh request id, and a disposition is accepted only for an id answered under the
 * request id it quotes. A disposition therefore works only after a GET that answered that item.
 * Tests read itemRequests and dispositions to see what the client sent.
 */
public class ContentService {
    static final String PREFIX = "/cms/channelmanager/channels/v3/";
    /**
     * Path segment 4 of a disposition POST must be one of these.
     */
    private static final List<String> DISPOSITIONS = Arrays.asList("click", "accept", "decline");
    /**
     * Each of these headers that a content request carries is copied into its itemRequests record.
     */
    private static final String[] HEADERS = {"X-Medio-Api-Key", "X-Medio-OS-Platform", "User-Agent",
            "X-Medio-ContextItems"};

    /** "org/channel" to its seeded items. */
    private final Map<String, List<Map<String, Object>>> m_channels;
    /** Request id answered to the ids of the items in that answer. */
    private final Map<String, Set<String>> m_answered = new ConcurrentHashMap<String, Set<String>>();
    /** Each content request: its query parameters, the headers above and "requestID" answered. */
    public final List<Map<String, String>> itemRequests = new CopyOnWriteArrayList<Map<String, String>>();
    /** Each disposition recorded: "disposition", "itemId" and the query parameters. */
    public final List<Map<String, String>> dispositions = new CopyOnWriteArrayList<Map<String, String>>();

    ContentService(StubServer server) {
        Map<String, Map<String, List<Map<String, Object>>>> section = server.seedSection("content");
        // Keys are "org/channel", the same form the handler builds from path segments 0 and 2.
        m_channels = section.get("channels");
        server.handle(PREFIX, exchange -> {
            // The raw path is split before decoding, so an encoded '/' stays inside its segment:
            // ".../v3/acme/channels/news/contexts/home" gives [acme, channels, news, contexts,
            // home], length 5.
            String[] path = exchange.getRequestURI().getRawPath().substring(PREFIX.length()).split("/");
            for (int i = 0; i < path.length; i++) {
                path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
            }
            List<Map<String, Object>> items = path.length >= 3 && "channels".equals(path[1])
                    ? m_channels.get(path[0] + "/" + path[2]) : null;
            Map<String, String> query = StubServer.query(exchange);
            // An unknown channel answers 404 before the API key is looked at, so it gives 404 even
            // without a key.
            if (items == null) {
                StubServer.reply(exchange, 404, "text/plain", "unknown channel");
            } else if (exchange.getRequestHeaders().getFirst("X-Medio-Api-Key") == null) {
                StubServer.reply(exchange, 401, "text/plain", "no api key");
            } else if ("GET".equals(exchange.getRequestMethod()) && (path.length == 3
                    || (path.length == 5 && "contexts".equals(path[3])))) {
                answerItems(exchange, items, path.length == 5 ? path[4] : null, query);
            } else if ("POST".equals(exchange.getRequestMethod()) && path.length >= 6
                    && "disposition".equals(path[3]) && DISPOSITIONS.contains(path[4])) {
                // Every remaining segment joins the item id, so ".../disposition/click/a/b"
                // records item "a/b".
                String itemId = String.join("/", Arrays.copyOfRange(path, 5, path.length));
                // A missing requestid becomes the string "null", which is no request id that was
                // answered, so the request gets 400.
                Set<String> answered = m_answered.get(String.valueOf(query.get("requestid")));
                if (answered == null || !answered.contains(itemId)) {
                    StubServer.reply(exchange, 400, "text/plain", "item not answered under this request id");
                    return;
                }
                // The record starts from the query, so it keeps requestid and any other
                // parameters.
                Map<String, String> record = new LinkedHashMap<String, String>(query);
                record.put("disposition", path[4]);
                record.put("itemId", itemId);
                dispositions.add(record);
                // 204 goes out with no content type and no body.
                StubServer.reply(exchange, 204, null, (String) null);
            } else {
                StubServer.reply(exchange, 404, "text/plain", "no such content resource");
            }
        });
    }

    private void answerItems(HttpExchange exchange, List<Map<String, Object>> items, String context,
            Map<String, String> query) throws IOException {
        int max;
        try {
            // A missing or non-numeric maxitems throws here and becomes 0, which the check below
            // refuses.
            max = Integer.parseInt(query.get("maxitems"));
        } catch (NumberFormatException e) {
            max = 0;
        }
        if (max <= 0 || !"Android".equals(query.get("osplatform"))) {
            StubServer.reply(exchange, 400, "text/plain", "bad query");
            return;
        }
        String placement = query.get("placement");
        // A new id for each answer, so a disposition must quote the answer that actually included
        // the item.
        String requestId = UUID.randomUUID().toString();
        List<Map<String, Object>> fit = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> item : items) {
            List<?> contexts = (List<?>) item.get("contexts");
            // A channel-level request (context null) fits every item, but an item with no contexts
            // list never fits a context request. Once max items fit, later ones are skipped: with
            // max 2 and three fitting items, the first two in seed order are answered.
            if (fit.size() < max && (context == null || (contexts != null && contexts.contains(context)))
                    && (placement == null || placement.equals(item.get("placementId")))) {
                // The answer is a copy, so removing "contexts" leaves the seeded item intact.
                Map<String, Object> answer = new LinkedHashMap<String, Object>(item);
                answer.remove("contexts");
                fit.add(answer);
            }
        }
        Set<String> ids = ConcurrentHashMap.newKeySet();
        for (Map<String, Object> item : fit) {
            // Ids are stored as strings so they can be compared with the item id taken from a
            // disposition path.
            ids.add(String.valueOf(item.get("id")));
        }
        m_answered.put(requestId, ids);

        Map<String, String> record = new LinkedHashMap<String, String>(query);
        Headers headers = exchange.getRequestHeaders();
        for (String header : HEADERS) {
            if (headers.getFirst(header) != null) {
                record.put(header, headers.getFirst(header));
            }
        }
        // For a channel-level request the context is recorded as null.
        record.put("context", context);
        record.put("requestID", requestId);
        itemRequests.add(record);

        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("requestID", requestId);
        body.put("items", fit);
        StubServer.replyJson(exchange, 200, body);
    }
}
