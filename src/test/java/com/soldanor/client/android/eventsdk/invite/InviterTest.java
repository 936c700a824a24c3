/*
 * Exercises the invite service returned by EventAPI.invite() against a stub HTTP server that holds
 * seeded campaigns and invites. It covers syncing, checking and accepting rewards, deleting
 * invites, sending user data, registering and confirming sent invites, and parsing service
 * answers. Before each test the stub's invite store is reset and EventAPI is configured again, so
 * every test starts from the seeded invites. One server serves the whole class and is stopped
 * after the last test. Much of the Inviter's work finishes off the calling thread, so tests wait
 * on listener counters or server state with Wait.until instead of asserting right after a call.
 */
package com.soldanor.client.android.eventsdk.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonFactory;
import com.sun.net.httpserver.HttpServer;
import com.soldanor.client.android.eventsdk.ContentUtils;
import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.invite.model.Campaign;
import com.soldanor.client.android.eventsdk.invite.model.Invite;
import com.soldanor.client.android.eventsdk.invite.model.InviteStatus;
import com.soldanor.client.android.eventsdk.invite.model.RegInviteResponseWrapper;
import com.soldanor.client.android.eventsdk.invite.model.ReportingType;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;
import stubserver.StubSettings;
import testsupport.Wait;

/** The invite service, through EventAPI.invite() after configure, against the stub. */
@RunWith(RobolectricTestRunner.class)
public class InviterTest {
    /**
     * API key handed to EventAPI.configure before every test.
     */
    static final String KEY = "026373fd1b6d7514666c5f423293b67dbcdc7272823ef6c601d3fd34c07be5459ab57bebdd6bd235394dc6b39ee43ca85d6e6d52";

    /** One server for the class: EventAPI, configured once, keeps sending events to the first one. */
    private static StubServer server;
    /**
     * Re-read from EventAPI.invite() after each configure; tests use it both to drive calls and to
     * read the synced campaigns and invites.
     */
    private Inviter inviter;

    @Before
    public void start() throws Exception {
        // Started on the first test rather than in a class-level setup, and kept in a static field
        // so every later test reuses the same server.
        if (server == null) {
            server = StubSettings.startAndPoint();
        }
        // Resets the stub's invite store so claims spent or invites deleted by one test are not
        // seen by the next.
        server.invites.reset();
        EventAPI.configure(RuntimeEnvironment.getApplication(), KEY);
        inviter = EventAPI.invite();
    }

    @After
    public void drain() {
        synced(); // no sync of this test may still be running: the Inviter outlives it
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Runs one sync to completion: a one-shot listener is registered before sync() is called, so
     * the completion cannot be missed, then the test blocks until it has fired once. The
     * one-element array lets the lambda change the counter.
     */
    private void synced() {
        final int[] done = { 0 };
        inviter.addNextSyncListener(() -> done[0]++);
        inviter.sync();
        Wait.until(() -> done[0] == 1);
    }

    /**
     * Linear search of the Inviter's current invite list by id; returns null when the id is
     * absent, which tests use to check that a delete took effect locally.
     */
    private Invite invite(String id) {
        for (Invite i : inviter.getInvites()) {
            if (i.getInviteId().equals(id)) return i;
        }
        return null;
    }

    /**
     * Reads the server's remaining claims for an invite, cast to Number rather than Integer so any
     * numeric type the stub stores still converts.
     */
    private int claimsLeft(String id) {
        return ((Number) server.invites.invite(id).get("claim_available_count")).intValue();
    }

    /** Collects what a RewardListener hears. */
    static class Rewards extends RewardListener {
        final List<Invite> each = new ArrayList<Invite>();
        List<Invite> all;
        /**
         * Stays -1 until onRewards runs, so tests wait for total >= 0 to know the check finished,
         * even when zero claims remain.
         */
        int total = -1;

        @Override
        public void onReward(Invite invite, Campaign campaign) {
            // Each per-invite callback must pair the invite with its own campaign.
            assertEquals(invite.getCampaignId(), campaign.getCampaignId());
            each.add(invite);
        }

        @Override
        public void onRewards(List<Invite> invites, HashMap<String, Campaign> campaigns, int totalClaimsAvailable) {
            // Kept as given; tests compare it with each to check that both callbacks report the
            // same invites in the same order.
            all = invites;
            total = totalClaimsAvailable;
        }
    }

    /** Collects what an AcceptedRewardListener hears. */
    static class Accepts implements AcceptedRewardListener {
        /**
         * Single-invite results are recorded as "id=success" and list results as "count=success",
         * so one list shows both kinds in call order.
         */
        final List<Object> heard = new ArrayList<Object>();

        @Override
        public void onAccept(Invite invite, boolean success) {
            heard.add(invite.getInviteId() + "=" + success);
        }

        @Override
        public void onAccept(List<Invite> invites, boolean success) {
            heard.add(invites.size() + "=" + success);
        }
    }

    @Test
    public void syncListsCampaignsAndInvitesAndTellsListeners() {
        // each counts every sync a permanent listener hears; next counts a one-shot listener,
        // which must fire for the first sync only.
        final int[] each = { 0 }, next = { 0 };
        SyncListener listener = () -> each[0]++;
        inviter.addSyncListener(listener);
        inviter.addNextSyncListener(() -> next[0]++);
        // The first sync after configure happens here through syncIfNeeded; the sync() call below
        // forces a second one.
        inviter.syncIfNeeded();
        Wait.until(() -> each[0] == 1);
        inviter.sync();
        Wait.until(() -> each[0] == 2);
        inviter.removeSyncListener(listener);
        // The one-shot listener fired on the first sync and was dropped, so the second sync left
        // its count at 1.
        assertEquals(1, next[0]);

        assertEquals(5, inviter.getInvites().size());
        Invite ann = invite("seed-ann");
        assertEquals(InviteStatus.INSTALLED, ann.getInviteStatus());
        assertEquals(2, ann.getClaimAvailableCount());
        assertEquals(ContentUtils.hash("+1 555 010 0001"), ann.getContactId());
        // Created time must be about three days old: earlier than now minus 3 * 24 * 3600 * 1000 =
        // 259,200,000 ms, plus a one-minute margin.
        assertTrue(ann.getInviteCreatedTime() < System.currentTimeMillis() - 3 * 24 * 3600 * 1000L + 60000);
        Campaign sun = inviter.getCampaigns().get(0);
        assertEquals("wwc-sun", sun.getCampaignId());
        assertEquals(ReportingType.CLIENT, sun.getReportingType());
        assertTrue(sun.getCampaignImageUrl().endsWith("/invite/s/v1/images/sunshine.png"));
        // The sync went out as a GET with the API key as a query parameter.
        assertTrue(server.requests.toString().contains("GET /invite/s/v1/sync?apikey="));
    }

    @Test
    public void checkThenAcceptAllRewardsLowersClaimsAndLogsThem() throws Exception {
        Rewards rewards = new Rewards();
        inviter.checkForRewards(rewards);
        Wait.until(() -> rewards.total >= 0);
        assertEquals(3, rewards.total); // seed-ann 2 + seed-bob 1; seed-carol's campaign is server-reported
        assertEquals(rewards.all, rewards.each);
        assertEquals(2, rewards.all.size());

        Accepts accepts = new Accepts();
        // Accepting a list reports once for the whole list: two invites give "2=true".
        inviter.acceptRewards(rewards.all, accepts);
        Wait.until(() -> !accepts.heard.isEmpty());
        assertEquals("[2=true]", accepts.heard.toString());
        // seed-ann had 2 claims and all were spent.
        assertEquals(0, claimsLeft("seed-ann"));
        assertEquals("CLAIMED", server.invites.invite("seed-bob").get("status"));

        // Flushing sends queued events to the stub; each accepted invite must have its own
        // claimReward event, all carrying the campaign's reward name.
        EventAPI.flushEvents();
        Wait.until(() -> server.events.has("com.soldanor.client.kInvite.claimReward"));
        List<String> claimed = new ArrayList<String>();
        for (Map<String, String> event : server.events.events()) {
            if ("com.soldanor.client.kInvite.claimReward".equals(event.get("type"))) {
                assertEquals("A week without ads", event.get("reward_name"));
                claimed.add(event.get("invite_id"));
            }
        }
        assertTrue(claimed.contains("seed-ann") && claimed.contains("seed-bob"));

        // A second check after everything was accepted still completes, with a total of 0 and no
        // invites in either callback.
        Rewards none = new Rewards();
        inviter.checkForRewards(none);
        Wait.until(() -> none.total >= 0);
        assertEquals(0, none.total);
        assertTrue(none.all.isEmpty() && none.each.isEmpty());
    }

    @Test
    public void aCountIsCutToWhatIsLeftAndAClaimOverTheServiceIsRefused() {
        // Synced first so invite("seed-ann") can find the local copy.
        synced();
        Invite ann = invite("seed-ann");
        Accepts accepts = new Accepts();
        // Claims 1 of seed-ann's 2, leaving 1 on the server.
        inviter.acceptRewards(ann, 1, accepts);
        Wait.until(() -> accepts.heard.size() == 1);
        assertEquals(1, claimsLeft("seed-ann"));
        // This copy still says 2: the 2 it asks for (5, cut) are more than the service has left.
        inviter.acceptRewards(ann, 5, accepts);
        Wait.until(() -> accepts.heard.size() == 2);
        // The first request succeeded and the second was refused.
        assertEquals("[seed-ann=true, seed-ann=false]", accepts.heard.toString());
        // The refused claim changed nothing on the server.
        assertEquals(1, claimsLeft("seed-ann"));

        // The overload without a count took seed-bob's single claim, leaving 0.
        inviter.acceptRewards(invite("seed-bob"), accepts);
        Wait.until(() -> accepts.heard.size() == 3);
        assertEquals(0, claimsLeft("seed-bob"));
    }

    @Test
    public void checkAndAcceptRewardSyncIsTrueOnlyWhenItAccepted() {
        // Checks and accepts in one blocking call; true because seed-ann and seed-bob had claims,
        // while seed-carol's one claim is left untouched.
        assertTrue(inviter.checkAndAcceptRewardSync());
        assertEquals(0, claimsLeft("seed-ann"));
        assertEquals(0, claimsLeft("seed-bob"));
        assertEquals(1, claimsLeft("seed-carol"));
        // Nothing is left to accept, so the second call returns false.
        assertFalse(inviter.checkAndAcceptRewardSync());
    }

    @Test
    public void deleteInviteDropsItAtOnceAndFromTheService() throws Exception {
        synced();
        final int[] told = { 0 };
        // Counts how many times permanent sync listeners are told.
        inviter.addSyncListener(() -> told[0]++);
        // The copy a dialog gets through its bundle.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A serialize and deserialize round trip yields a separate Invite object, so deleteInvite
        // cannot rely on the object being the one in its list.
        new ObjectOutputStream(bytes).writeObject(invite("seed-dan"));
        Invite dan = (Invite) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        inviter.deleteInvite(dan);
        // Listeners are told before deleteInvite returns and the local list drops the invite at
        // once; only the server-side delete has to be waited for.
        assertEquals(1, told[0]);
        assertNull(invite("seed-dan"));
        Wait.until(() -> server.invites.invite("seed-dan") == null);
    }

    @Test
    public void setUserDataSendsTheUserId() {
        EventAPI.setUserId("rainy-42");
        final boolean[] ok = { false };
        // run() is called directly on this thread, so the callback has fired by the time it
        // returns.
        new SetUserDataRunnable(() -> ok[0] = true).run();
        assertTrue(ok[0]);
        // The stub records posted user data; the first entry must carry the user id and this
        // device's id.
        assertEquals("rainy-42", server.invites.userData().get(0).get("__medio_user_id"));
        assertEquals(EventAPI.getDeviceId(), server.invites.userData().get(0).get("device_id"));
    }

    @Test
    public void aSentInviteCountsAsExistingForItsAddressOnEveryChannel() {
        // Each row holds the channel, the invitee id as sent (formatted phone, encoded address or
        // encoded handle) and the plain form later passed to hasExistingInvite. The phone lookup
        // is punctuated differently and the email lookup is lower-cased, yet both must match.
        String[][] sent = { { "SMS", ContentUtils.formatInviteeId("+1 (555) 010-2000"), "+1 555 010 2000" },
                { "EMAIL", ContentUtils.encode("Zoe.Sky@example.com"), "zoe.sky@example.com" },
                { "TWITTER", ContentUtils.encode("SkyWatcher"), "SkyWatcher" } };
        final List<Invite> registered = new ArrayList<Invite>();
        for (String[] s : sent) {
            Invitee invitee = new Invitee();
            invitee.setInviteeId(s[1]);
            invitee.setInviteeName("Friend " + s[0]);
            // Registers one invite per channel for campaign wwc-sun; onPostExecute collects the
            // invite from the first wrapper of each answer.
            new RegInviteAsyncTask("wwc-sun", s[0]) {
                @Override
                protected void onPostExecute(List<RegInviteResponseWrapper> result) {
                    registered.add(result.get(0).getInvite());
                }
            }.execute(invitee);
        }
        Wait.until(() -> registered.size() == 3);
        Invite sms = registered.get(0);
        assertEquals(InviteStatus.GENERATED, sms.getInviteStatus());
        // A generated message ends with a link path containing the invite's own id.
        assertTrue(sms.getMessage().startsWith("I check the weather with Weather Woman") && sms.getMessage().endsWith("/i/" + sms.getInviteId()));

        synced();
        assertFalse(inviter.hasExistingInvite("+1 555 010 2000")); // registered, not sent
        for (Invite i : registered) {
            // Confirming each registered invite moves it to PENDING on the server.
            new ConfirmInviteAsyncTask(i.getInviteId()).execute();
        }
        Wait.until(() -> "PENDING".equals(server.invites.invite(registered.get(2).getInviteId()).get("status")));
        // Syncs again so the local list holds the confirmed invites.
        synced();
        for (String[] s : sent) {
            assertTrue(s[2], inviter.hasExistingInvite(s[2]));
        }
        // A seeded invite counts too, and an address with no invite does not.
        assertTrue(inviter.hasExistingInvite("bob@example.com"));
        assertFalse(inviter.hasExistingInvite("nobody@example.com"));
    }

    @Test
    public void emptyAndFailedAnswersParse() throws Exception {
        // With no JSON parser, parseJsonSuccess still returns an object while both wrapper parsers
        // return null.
        assertNotNull(new SpitfireJsonParser(null).parseJsonSuccess());
        assertNull(new SpitfireJsonParser(null).parseSyncResponseWrapper());
        assertNull(new SpitfireJsonParser(null).parseRegInviteResponseWrapper());
        JsonFactory f = new JsonFactory();
        // An explicit false success, and an object holding only an error, both yield null.
        assertNull(new SpitfireJsonParser(f.createJsonParser("{\"success\":false}")).parseJsonSuccess());
        assertNull(new SpitfireJsonParser(f.createJsonParser("{\"error\":\"x\"}")).parseRegInviteResponseWrapper());
        // Unknown fields, including nested objects and arrays, are skipped and a null invitee name
        // is accepted, while the invite's status is still read.
        assertEquals(InviteStatus.CLICKED, new SpitfireJsonParser(f.createJsonParser(
                "{\"extra\":{\"a\":[1]},\"invite\":{\"more\":[{}],\"status\":\"CLICKED\",\"invitee_name\":null}}"))
                .parseRegInviteResponseWrapper().getInvite().getInviteStatus());
    }

    @Test
    public void claimsAndDeletesBeforeAnySyncAndListenersThatLeaveDuringOnSync() {
        synced();
        Invite ann = invite("seed-ann"), bob = invite("seed-bob"), dan = invite("seed-dan");
        Inviter fresh = new Inviter(); // no sync has completed: it knows no campaigns or invites
        Accepts accepts = new Accepts();
        // Claims and deletes go through even though this Inviter has not synced.
        fresh.acceptRewards(ann, 1, accepts);
        fresh.acceptRewards(List.of(bob), accepts);
        Wait.until(() -> accepts.heard.size() == 2);
        // Checked with containsAll because the two answers may arrive in either order.
        assertTrue(accepts.heard.containsAll(List.of("seed-ann=true", "1=true")));
        fresh.deleteInvite(dan);
        Wait.until(() -> server.invites.invite("seed-dan") == null);

        // heard[0] counts a listener that removes itself inside onSync; heard[1] counts a one-shot
        // listener that registers another one-shot adding 10.
        final int[] heard = { 0, 0 };
        inviter.addSyncListener(new SyncListener() {
            @Override
            public void onSync() {
                heard[0]++;
                inviter.removeSyncListener(this);
            }
        });
        inviter.addNextSyncListener(new SyncListener() {
            @Override
            public void onSync() {
                heard[1]++;
                inviter.addNextSyncListener(() -> heard[1] += 10);
            }
        });
        // Over two syncs the self-removing listener fires once, and the two one-shots each fire
        // once: 1 + 10 = 11.
        synced();
        synced();
        assertEquals(1, heard[0]);
        assertEquals(11, heard[1]);
    }

    @Test
    public void anAnswerWithNoBodyIsNoResult() throws Exception {
        // Local server that answers every path with 204 and no body (length -1).
        HttpServer noBody = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noBody.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        noBody.start();
        try {
            RestWrapper<JsonSuccess> wrapper = new RestWrapper<JsonSuccess>(jp -> new SpitfireJsonParser(jp).parseJsonSuccess());
            // doRestCall returns null when the answer has no body.
            assertNull(wrapper.doRestCall("http://127.0.0.1:" + noBody.getAddress().getPort() + "/reg-invite"));
        } finally {
            noBody.stop(0);
        }
    }
}
