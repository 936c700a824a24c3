/*
 * Stand-in for the SDK maker's invite service (under RestRunnable.SERVICE_BASE_URL), which can't be
 * had here. It follows the wire format of the SDK's SpitfireJsonParser, InviteJsonGenerator,
 * UserDataJsonGenerator and the invite package's REST tasks, keeps its invites in memory and starts
 * from the "invite" section of seed.json: campaigns, and invites at any status (the invitee's side
 * of an invite is not part of the app). Campaign images are plain placeholder PNGs.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class InviteService {
    static final String PREFIX = "/invite/s/v1/";

    private final StubServer m_server;
    private final Map<String, Map<String, Object>> m_campaigns = new LinkedHashMap<String, Map<String, Object>>();
    /** Each invite as the service sends it, by id. */
    private final Map<String, Map<String, Object>> m_invites = new LinkedHashMap<String, Map<String, Object>>();
    /** The device that registered an invite; seeded invites have none and belong to every device. */
    private final Map<String, String> m_inviteDevice = new HashMap<String, String>();
    /** The Facebook id of each Facebook invite, and the names fb-update-userinfo gave those ids. */
    private final Map<String, String> m_inviteFbId = new HashMap<String, String>();
    private final Map<String, String> m_fbNames = new LinkedHashMap<String, String>();
    private final List<Map<String, Object>> m_userData = new ArrayList<Map<String, Object>>();
    private int m_nextId = 1;
    private boolean m_refuseRegistrations;

    InviteService(StubServer server) {
        m_server = server;
        reset();
        server.handle(PREFIX, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange, exchange.getRequestURI().getPath().substring(PREFIX.length()));
            }
        });
    }

    /** Back to the seed: its campaigns and invites, nothing received kept. */
    @SuppressWarnings("unchecked")
    public synchronized void reset() {
        clear();
        m_inviteDevice.clear();
        m_inviteFbId.clear();
        m_fbNames.clear();
        m_userData.clear();
        m_refuseRegistrations = false;
        Map<String, Object> seed = m_server.seedSection("invite");
        for (Map<String, Object> c : (List<Map<String, Object>>) seed.get("campaigns")) {
            m_campaigns.put((String) c.get("campaign_id"), c);
        }
        long now = System.currentTimeMillis();
        for (Map<String, Object> s : (List<Map<String, Object>>) seed.get("invites")) {
            Map<String, Object> invite = newInvite((String) s.get("invite_id"), (String) s.get("campaign_id"),
                    (String) s.get("channel"), (String) s.get("contact"), (String) s.get("invitee_name"));
            invite.put("status", s.get("status"));
            invite.put("claim_available_count", s.get("claim_available_count"));
            invite.put("created_time", now - ((Number) s.get("minutes_ago")).longValue() * 60000L);
        }
    }

    /** A snapshot of the invites the service holds now, each as the JSON object the service sends. */
    public synchronized List<Map<String, Object>> invites() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> invite : m_invites.values()) {
            result.add(new LinkedHashMap<String, Object>(invite));
        }
        return result;
    }

    /** The invite with that id as the service would send it, or null. */
    public synchronized Map<String, Object> invite(String inviteId) {
        Map<String, Object> invite = m_invites.get(inviteId);
        return invite == null ? null : new LinkedHashMap<String, Object>(invite);
    }

    /** The user-data bodies received, in order. */
    public synchronized List<Map<String, Object>> userData() {
        return new ArrayList<Map<String, Object>>(m_userData);
    }

    /** The Facebook names fb-update-userinfo gave, by Facebook id. */
    public synchronized Map<String, String> fbNames() {
        return new LinkedHashMap<String, String>(m_fbNames);
    }

    /** Drops every campaign and invite: the service then has nothing to offer. */
    public synchronized void clear() {
        m_campaigns.clear();
        m_invites.clear();
    }

    /** While set, reg-invite refuses every registration (403). */
    public synchronized void refuseRegistrations(boolean refuse) {
        m_refuseRegistrations = refuse;
    }

    /**
     * The service's contact id of an invitee id: the SHA-256 (lower-case hex) of its canonical
     * form: percent-decoded ('+' kept), trimmed, lower-cased, and for a phone number only its
     * digits with a leading '+'. So an address and the encoded forms the SDK sends hash alike.
     */
    static String contactId(String inviteeId) {
        String s = inviteeId;
        try {
            s = URLDecoder.decode(inviteeId.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // not percent-encoded: kept
        }
        s = s.trim().toLowerCase(Locale.US);
        if (s.matches("^\\+?[0-9 ().\\-]*[0-9][0-9 ().\\-]*$")) {
            s = (s.startsWith("+") ? "+" : "") + s.replaceAll("[^0-9]", "");
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void serve(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = StubServer.query(ex);
        String device = q.get("device_id");
        if (path.startsWith("images/")) {
            servePlaceholder(ex, path);
            return;
        }
        if (path.equals("sync")) {
            List<Object> campaigns = new ArrayList<Object>();
            for (Map<String, Object> c : m_campaigns.values()) {
                campaigns.add(campaignJson(c));
            }
            List<Object> invites = new ArrayList<Object>();
            for (Map.Entry<String, Map<String, Object>> e : m_invites.entrySet()) {
                String owner = m_inviteDevice.get(e.getKey());
                if (owner == null || owner.equals(device)) {
                    invites.add(e.getValue());
                }
            }
            Map<String, Object> sync = new LinkedHashMap<String, Object>();
            sync.put("campaigns", campaigns);
            sync.put("invites", invites);
            StubServer.replyJson(ex, 200, Collections.singletonMap("sync", sync));
        } else if (path.equals("reg-invite")) {
            String contact = q.get("contact_id");
            if (m_refuseRegistrations) {
                error(ex, 403, "registration refused");
            } else if (!m_campaigns.containsKey(q.get("campaign_id")) || contact == null || contact.isEmpty()) {
                error(ex, 400, "unknown campaign or no contact_id");
            } else {
                Map<String, Object> invite = newInvite("inv-" + m_nextId++, q.get("campaign_id"), q.get("channel"),
                        contact, q.get("invitee_name"));
                m_inviteDevice.put((String) invite.get("invite_id"), device);
                StubServer.replyJson(ex, 200, Collections.singletonMap("invite", invite));
            }
        } else if (path.equals("confirm-invite") || path.equals("delete-invite")) {
            Map<String, Object> invite = m_invites.get(q.get("invite_id"));
            if (invite == null) {
                error(ex, 404, "no such invite");
                return;
            }
            if (path.equals("delete-invite")) {
                m_invites.remove(q.get("invite_id"));
            } else if ("GENERATED".equals(invite.get("status"))) {
                invite.put("status", "PENDING");
            }
            success(ex);
        } else if (path.equals("accept-reward")) {
            acceptReward(ex);
        } else if (path.equals("fb-get-invite-message")) {
            Map<String, Object> campaign = m_campaigns.get(q.get("campaign_id"));
            if (campaign == null) {
                error(ex, 404, "no such campaign");
                return;
            }
            // The message of a Facebook request; its invites are made per recipient by fb-create-invite.
            Map<String, Object> invite = new LinkedHashMap<String, Object>();
            invite.put("invite_id", "fbmsg-" + m_nextId++);
            invite.put("campaign_id", campaign.get("campaign_id"));
            invite.put("channel", "FACEBOOK");
            invite.put("status", "GENERATED");
            String link = base() + "fb/" + campaign.get("campaign_id");
            invite.put("subject", campaign.get("title"));
            invite.put("message", campaign.get("message") + " " + link);
            invite.put("link", link);
            StubServer.replyJson(ex, 200, Collections.singletonMap("invite", invite));
        } else if (path.equals("fb-create-invite")) {
            String ids = q.get("invitee_ids");
            if (!m_campaigns.containsKey(q.get("campaign_id")) || q.get("trans_id") == null || ids == null) {
                error(ex, 400, "campaign_id, trans_id and invitee_ids wanted");
                return;
            }
            for (String fbId : ids.split(",")) {
                if (fbId.trim().isEmpty()) {
                    continue;
                }
                Map<String, Object> invite = newInvite("inv-" + m_nextId++, q.get("campaign_id"), "FACEBOOK",
                        fbId.trim(), m_fbNames.get(fbId.trim()));
                invite.put("status", "PENDING");
                invite.put("trans_id", q.get("trans_id"));
                m_inviteDevice.put((String) invite.get("invite_id"), device);
                m_inviteFbId.put((String) invite.get("invite_id"), fbId.trim());
            }
            success(ex);
        } else if (path.equals("fb-update-userinfo")) {
            for (Object o : StubServer.JSON.readValue(StubServer.body(ex), List.class)) {
                Map<?, ?> info = (Map<?, ?>) o;
                m_fbNames.put((String) info.get("fb_id"), (String) info.get("name"));
            }
            // Facebook invites made before their names came get them now.
            for (Map.Entry<String, String> e : m_inviteFbId.entrySet()) {
                Map<String, Object> invite = m_invites.get(e.getKey());
                if (invite != null && invite.get("invitee_name") == null) {
                    invite.put("invitee_name", m_fbNames.get(e.getValue()));
                }
            }
            success(ex);
        } else if (path.equals("user-data")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> values = StubServer.JSON.readValue(StubServer.body(ex), Map.class);
            values.put("device_id", device);
            m_userData.add(values);
            success(ex);
        } else {
            error(ex, 404, "no such call");
        }
    }

    /** Takes the acceptances array; all or nothing: each must name an invite with that many claims left. */
    private void acceptReward(HttpExchange ex) throws IOException {
        List<?> acceptances = StubServer.JSON.readValue(StubServer.body(ex), List.class);
        for (Object o : acceptances) {
            Map<?, ?> a = (Map<?, ?>) o;
            Map<String, Object> invite = m_invites.get(a.get("invite_id"));
            Object count = a.get("claim_count");
            if (invite == null || !(count instanceof Number) || ((Number) count).intValue() < 0
                    || ((Number) count).intValue() > ((Number) invite.get("claim_available_count")).intValue()) {
                error(ex, 400, "cannot claim " + count + " of " + a.get("invite_id"));
                return;
            }
        }
        for (Object o : acceptances) {
            Map<?, ?> a = (Map<?, ?>) o;
            Map<String, Object> invite = m_invites.get(a.get("invite_id"));
            int left = ((Number) invite.get("claim_available_count")).intValue() - ((Number) a.get("claim_count")).intValue();
            invite.put("claim_available_count", left);
            if (left == 0) {
                invite.put("status", "CLAIMED");
            }
        }
        success(ex);
    }

    /** A new GENERATED invite with its message, subject and link, kept by the service. */
    private Map<String, Object> newInvite(String id, String campaignId, String channel, String invitee, String name) {
        Map<String, Object> campaign = m_campaigns.get(campaignId);
        String link = base() + "i/" + id;
        Map<String, Object> invite = new LinkedHashMap<String, Object>();
        invite.put("invite_id", id);
        invite.put("campaign_id", campaignId);
        invite.put("contact_id", contactId(invitee));
        invite.put("invitee_name", name);
        invite.put("channel", channel);
        invite.put("status", "GENERATED");
        invite.put("claim_available_count", 0);
        invite.put("created_time", System.currentTimeMillis());
        invite.put("subject", campaign.get("title"));
        invite.put("message", campaign.get("message") + " " + link);
        invite.put("link", link);
        m_invites.put(id, invite);
        return invite;
    }

    private Map<String, Object> campaignJson(Map<String, Object> seeded) {
        Map<String, Object> c = new LinkedHashMap<String, Object>();
        for (String key : new String[] { "campaign_id", "title", "body", "reward_name", "reporting_type" }) {
            c.put(key, seeded.get(key));
        }
        c.put("image_url", base() + "images/" + seeded.get("image"));
        return c;
    }

    /** A campaign's image: one solid rectangle in the colour the seed names for it. */
    private void servePlaceholder(HttpExchange ex, String path) throws IOException {
        for (Map<String, Object> c : m_campaigns.values()) {
            if (path.equals("images/" + c.get("image"))) {
                BufferedImage image = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
                int rgb = Color.decode((String) c.get("image_color")).getRGB();
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        image.setRGB(x, y, rgb);
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                StubServer.reply(ex, 200, "image/png", png.toByteArray());
                return;
            }
        }
        error(ex, 404, "no such image");
    }

    private String base() {
        return m_server.baseUrl() + PREFIX;
    }

    private static void success(HttpExchange ex) throws IOException {
        StubServer.replyJson(ex, 200, Collections.singletonMap("success", true));
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        StubServer.replyJson(ex, status, Collections.singletonMap("error", message));
    }
}
