/*
 * Stand-in for the SDK maker's user service (CCP_SERVER_URL, under /ccp): it gives each device,
 * or each publisher user id, one lasting user id, and keeps each user's attributes.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserService {
    /** The user id of each "org/channel" + device or publisher user id. */
    private final Map<String, String> m_userIds = new ConcurrentHashMap<String, String>();
    /** The user each device last came as. */
    private final Map<String, String> m_userOfDevice = new ConcurrentHashMap<String, String>();
    /** Each user's attributes, name to values. */
    private final Map<String, Map<String, List<String>>> m_attributes =
            new ConcurrentHashMap<String, Map<String, List<String>>>();
    /** While true, attribute syncs are answered 503 and change nothing. */
    public volatile boolean refuseSyncs;

    UserService(StubServer server) {
        // /ccp/users/v1/{org}/{channel}/userid (GET) and .../attributes (POST)
        server.handle("/ccp/users/v1/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            Map<String, String> q = StubServer.query(exchange);
            if (path.length != 7 || q.get("apikey") == null || q.get("device_id") == null) {
                StubServer.reply(exchange, 400, "text/plain", "bad request");
            } else if ("userid".equals(path[6]) && "GET".equals(exchange.getRequestMethod())) {
                String user = userId(path[4] + "/" + path[5], q.get("device_id"), q.get("user_id"));
                StubServer.replyJson(exchange, 200, Collections.singletonMap("medio_user_id", user));
            } else if ("attributes".equals(path[6]) && "POST".equals(exchange.getRequestMethod())) {
                sync(exchange, path[4] + "/" + path[5], q);
            } else {
                StubServer.reply(exchange, 404, "text/plain", "not found");
            }
        });
    }

    private String userId(String app, String deviceId, String publisherUserId) {
        String key = app + (publisherUserId != null ? " u:" + publisherUserId : " d:" + deviceId);
        String user = m_userIds.computeIfAbsent(key, k -> "mu-" + (m_userIds.size() + 1));
        m_userOfDevice.put(deviceId, user);
        return user;
    }

    @SuppressWarnings("unchecked")
    private void sync(HttpExchange exchange, String app, Map<String, String> q) throws java.io.IOException {
        Map<String, Object> body = StubServer.JSON.readValue(StubServer.body(exchange), Map.class);
        if (refuseSyncs) {
            StubServer.reply(exchange, 503, "text/plain", "unavailable");
            return;
        }
        String user = q.get("medio_user_id");
        if (user == null) {
            user = userId(app, q.get("device_id"), null);
        }
        m_userOfDevice.put(q.get("device_id"), user);
        Map<String, List<String>> attributes =
                m_attributes.computeIfAbsent(user, u -> new ConcurrentHashMap<String, List<String>>());
        Map<String, List<String>> added = (Map<String, List<String>>) body.get("add");
        if (added != null) {
            attributes.putAll(added);
        }
        List<String> removed = (List<String>) body.get("remove");
        if (removed != null) {
            attributes.keySet().removeAll(removed);
        }
        StubServer.replyJson(exchange, 200, attributes);
    }

    /** The user id the service gave this device, or null. */
    public String userIdOfDevice(String deviceId) {
        return m_userOfDevice.get(deviceId);
    }

    /** The attributes kept for the user this device last came as (name to values). */
    public Map<String, List<String>> attributesOfDevice(String deviceId) {
        String user = deviceId == null ? null : m_userOfDevice.get(deviceId);
        Map<String, List<String>> attributes = user == null ? null : m_attributes.get(user);
        Map<String, List<String>> copy = new LinkedHashMap<String, List<String>>();
        if (attributes != null) {
            for (Map.Entry<String, List<String>> e : attributes.entrySet()) {
                copy.put(e.getKey(), new ArrayList<String>(e.getValue()));
            }
        }
        return copy;
    }
}
