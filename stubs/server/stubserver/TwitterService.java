/*
 * Stand-in for the few Twitter API calls the Twitter invite makes through twitter4j (Twitter's API
 * can't be had here): the OAuth 1.0a sign-in (request token, the authorization page, access
 * token), the friends' ids, the friendships lookup, the user lookup and the new direct message.
 * Users and friends come from the "twitter" section of the seed; sent messages are recorded.
 * OAuth signatures are not checked; the tokens are.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.conf.ConfigurationContext;

/**
 * Answers twitter4j's calls under /twitter/. handle routes the three OAuth paths by name and
 * serves every other path only when the Authorization header's oauth_token is a known access
 * token. requestToken stores a callback, authorize attaches a verifier and user to that request
 * token, and accessToken trades the token and verifier for an access token, so the steps must come
 * in that order. Seeded access tokens skip sign-in, and each direct message sent is kept for
 * sentMessages.
 */
public class TwitterService {
    private static final String PREFIX = "/twitter/";
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final List<Map<String, Object>> m_users;
    /** Request token: its callback, and once approved its verifier and user. */
    private final Map<String, Map<String, Object>> m_requestTokens = new ConcurrentHashMap<String, Map<String, Object>>();
    /** Access token: its user. */
    private final Map<String, Map<String, Object>> m_accessTokens = new ConcurrentHashMap<String, Map<String, Object>>();
    private final List<Map<String, Object>> m_messages = new CopyOnWriteArrayList<Map<String, Object>>();

    TwitterService(StubServer server) {
        Map<String, Object> seed = server.seedSection("twitter");
        m_users = seed.containsKey("users") ? (List<Map<String, Object>>) seed.get("users")
                : new ArrayList<Map<String, Object>>();
        // A seeded token stands for a sign-in made before the server started.
        for (Map<String, Object> user : m_users) {
            if (user.get("access_token") != null) {
                m_accessTokens.put((String) user.get("access_token"), user);
            }
        }
        server.handle(PREFIX, exchange -> handle(exchange));
    }

    /**
     * Points twitter4j at the server at base. twitter4j reads its twitter4j.* system properties
     * once, when its root configuration is made (at the first use of TwitterFactory); when that has
     * happened already, the root configuration is pointed too.
     */
    static void pointTwitter4j(String base) throws Exception {
        String[][] settings = {
                {"restBaseURL", "RestBaseURL", base + PREFIX + "1.1/"},
                {"oauth.requestTokenURL", "OAuthRequestTokenURL", base + PREFIX + "oauth/request_token"},
                {"oauth.authorizationURL", "OAuthAuthorizationURL", base + PREFIX + "oauth/authorize"},
                {"oauth.accessTokenURL", "OAuthAccessTokenURL", base + PREFIX + "oauth/access_token"},
                {"oauth.authenticationURL", "OAuthAuthenticationURL", base + PREFIX + "oauth/authenticate"}};
        for (String[] setting : settings) {
            System.setProperty("twitter4j." + setting[0], setting[2]);
        }
        Object conf = ConfigurationContext.getInstance();
        for (String[] setting : settings) {
            Method setter = Class.forName("twitter4j.conf.ConfigurationBase").getDeclaredMethod("set" + setting[1], String.class);
            setter.setAccessible(true);
            setter.invoke(conf, setting[2]);
        }
    }

    /** The direct messages sent so far, in order: sender, recipient (screen names) and text. */
    public List<Map<String, Object>> sentMessages() {
        return new ArrayList<Map<String, Object>>(m_messages);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> params = StubServer.query(exchange);
        if ("POST".equals(exchange.getRequestMethod()) && !path.startsWith("1.1/direct_messages")) {
            params.putAll(StubServer.params(StubServer.bodyText(exchange)));
        }
        Map<String, String> oauth = oauthParams(exchange);
        switch (path) {
            case "oauth/request_token":
                requestToken(exchange, params.getOrDefault("oauth_callback", oauth.get("oauth_callback")));
                return;
            case "oauth/authorize":
            case "oauth/authenticate":
                authorize(exchange, params);
                return;
            case "oauth/access_token":
                accessToken(exchange, oauth.get("oauth_token"),
                        params.getOrDefault("oauth_verifier", oauth.get("oauth_verifier")));
                return;
            default:
                break;
        }
        Map<String, Object> me = m_accessTokens.get(String.valueOf(oauth.get("oauth_token")));
        if (me == null) {
            error(exchange, 401, 89, "Invalid or expired token.");
            return;
        }
        switch (path) {
            // Every friend id comes back in one page with both cursors 0, and any cursor or count
            // parameter is ignored, unlike Twitter, which pages the ids.
            case "1.1/friends/ids.json":
                Map<String, Object> ids = new LinkedHashMap<String, Object>();
                ids.put("ids", friends(me));
                ids.put("previous_cursor", 0);
                ids.put("next_cursor", 0);
                StubServer.replyJson(exchange, 200, ids);
                break;
            case "1.1/friendships/lookup.json":
                List<Map<String, Object>> friendships = new ArrayList<Map<String, Object>>();
                for (String id : params.getOrDefault("user_id", "").split(",")) {
                    Map<String, Object> user = user("id", id);
                    if (user != null) {
                        Map<String, Object> friendship = userJson(user);
                        List<String> connections = new ArrayList<String>();
                        if (friends(me).contains(user.get("id"))) {
                            connections.add("following");
                        }
                        if (friends(user).contains(me.get("id"))) {
                            connections.add("followed_by");
                        }
                        friendship.put("connections", connections);
                        friendships.add(friendship);
                    }
                }
                StubServer.replyJson(exchange, 200, friendships);
                break;
            // Only screen_name is looked up here, so a request giving user_id alone gets 404,
            // whereas Twitter's users/show accepts either parameter.
            case "1.1/users/show.json":
                Map<String, Object> user = user("screen_name", params.get("screen_name"));
                if (user == null) {
                    error(exchange, 404, 50, "User not found.");
                } else {
                    StubServer.replyJson(exchange, 200, userJson(user));
                }
                break;
            case "1.1/direct_messages/events/new.json":
                newDirectMessage(exchange, me);
                break;
            default:
                error(exchange, 404, 34, "Sorry, that page does not exist.");
        }
    }

    private void requestToken(HttpExchange exchange, String callback) throws IOException {
        if (callback == null) {
            error(exchange, 400, 417, "Callback URL missing.");
            return;
        }
        String token = newToken();
        Map<String, Object> request = new ConcurrentHashMap<String, Object>();
        request.put("callback", callback);
        m_requestTokens.put(token, request);
        StubServer.reply(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret="
                + newToken() + "&oauth_callback_confirmed=true");
    }

    /**
     * The page on which the user signs in and approves or denies; its form comes back here with
     * approve or deny, and the user is sent on to the callback.
     */
    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String token = params.get("oauth_token");
        Map<String, Object> request = token == null ? null : m_requestTokens.get(token);
        if (request == null) {
            StubServer.reply(exchange, 404, "text/html", "<html><body>Unknown or expired request token.</body></html>");
            return;
        }
        String callback = (String) request.get("callback");
        String separator = callback.contains("?") ? "&" : "?";
        Map<String, Object> user = user("screen_name", params.get("screen_name"));
        if (params.containsKey("deny")) {
            m_requestTokens.remove(token);
            redirect(exchange, callback + separator + "denied=" + token);
        } else if (params.containsKey("approve") && user != null) {
            String verifier = newToken();
            request.put("verifier", verifier);
            request.put("user", user);
            redirect(exchange, callback + separator + "oauth_token=" + token + "&oauth_verifier=" + verifier);
        } else {
            // Unlike Twitter's sign-in page, this form asks only for a screen name and no
            // password, and any seeded screen name, matched case-insensitively, is approved.
            StubServer.reply(exchange, 200, "text/html", "<html><body><form method=\"get\">"
                    + (params.containsKey("approve") ? "<p>Unknown user.</p>" : "")
                    + "<p>Authorize this app to use your account?</p>"
                    + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\"/>"
                    + "<p>Screen name <input name=\"screen_name\"/></p>"
                    + "<button name=\"approve\" value=\"1\">Authorize app</button>"
                    + "<button name=\"deny\" value=\"1\">Cancel</button></form></body></html>");
        }
    }

    private void accessToken(HttpExchange exchange, String token, String verifier) throws IOException {
        Map<String, Object> request = token == null ? null : m_requestTokens.get(token);
        if (request == null || verifier == null || !verifier.equals(request.get("verifier"))) {
            StubServer.reply(exchange, 401, "text/plain", "Invalid request token or verifier.");
            return;
        }
        m_requestTokens.remove(token);
        Map<String, Object> user = (Map<String, Object>) request.get("user");
        String accessToken = user.get("id") + "-" + newToken();
        m_accessTokens.put(accessToken, user);
        StubServer.reply(exchange, 200, "text/plain", "oauth_token=" + accessToken + "&oauth_token_secret="
                + newToken() + "&user_id=" + user.get("id") + "&screen_name=" + user.get("screen_name"));
    }

    private void newDirectMessage(HttpExchange exchange, Map<String, Object> me) throws IOException {
        Map<String, Object> event = (Map<String, Object>) StubServer.JSON.readValue(StubServer.body(exchange), Map.class).get("event");
        Map<String, Object> create = (Map<String, Object>) event.get("message_create");
        String recipientId = String.valueOf(((Map<String, Object>) create.get("target")).get("recipient_id"));
        String text = (String) ((Map<String, Object>) create.get("message_data")).get("text");
        Map<String, Object> recipient = user("id", recipientId);
        if (recipient == null) {
            error(exchange, 404, 50, "User not found.");
            return;
        }
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("sender", me.get("screen_name"));
        message.put("recipient", recipient.get("screen_name"));
        message.put("text", text);
        m_messages.add(message);

        Map<String, Object> entities = new LinkedHashMap<String, Object>();
        for (String kind : new String[] {"hashtags", "symbols", "user_mentions", "urls"}) {
            entities.put(kind, new ArrayList<Object>());
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("text", text);
        data.put("entities", entities);
        Map<String, Object> sent = new LinkedHashMap<String, Object>();
        sent.put("target", create.get("target"));
        sent.put("sender_id", String.valueOf(me.get("id")));
        sent.put("message_data", data);
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("type", "message_create");
        // The message id is the count of messages sent so far, for example "1" for the first,
        // rather than an id of the form Twitter gives.
        reply.put("id", String.valueOf(m_messages.size()));
        reply.put("created_timestamp", String.valueOf(System.currentTimeMillis()));
        reply.put("message_create", sent);
        StubServer.replyJson(exchange, 200, Map.of("event", reply));
    }

    private Map<String, Object> user(String key, String value) {
        for (Map<String, Object> user : m_users) {
            if (value != null && value.equalsIgnoreCase(String.valueOf(user.get(key)))) {
                return user;
            }
        }
        return null;
    }

    private static List<Object> friends(Map<String, Object> user) {
        Object friends = user.get("friends");
        return friends == null ? new ArrayList<Object>() : (List<Object>) friends;
    }

    private static Map<String, Object> userJson(Map<String, Object> user) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", user.get("id"));
        json.put("id_str", String.valueOf(user.get("id")));
        json.put("name", user.get("name"));
        json.put("screen_name", user.get("screen_name"));
        return json;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, String> oauthParams(HttpExchange exchange) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            Matcher m = OAUTH_PARAM.matcher(header);
            while (m.find()) {
                result.putAll(StubServer.params(m.group(1) + "=" + m.group(2)));
            }
        }
        return result;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        StubServer.reply(exchange, 302, "text/html", "<html><body><a href=\"" + location + "\">Continue</a></body></html>");
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("code", code);
        error.put("message", message);
        StubServer.replyJson(exchange, status, Map.of("errors", List.of(error)));
    }
}
