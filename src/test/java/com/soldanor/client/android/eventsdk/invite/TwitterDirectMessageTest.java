/*
 * Runs the direct-message invite flow built on TwitterTestBase: after storeSeededToken and
 * selectFriends for two friends, the DM screen lists both display names and Send posts one message
 * to each through the stub service. Each sent message is matched to the stored invite whose
 * contact id is the hash of its recipient, then checked for sender and text. Both invites must
 * then reach PENDING, the dashboard must go back to the campaign screens, and one sendInvite event
 * per invite must be logged.
 */
package com.soldanor.client.android.eventsdk.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.soldanor.client.android.eventsdk.ContentUtils;
import com.soldanor.client.android.eventsdk.EventAPI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import testsupport.Wait;

/** The Twitter invite's direct messages to two friends; alone in its JVM, so its events reach its server. */
public class TwitterDirectMessageTest extends TwitterTestBase {

    @Test
    public void twoFriendsGetTheirInvitesByDirectMessage() {
        storeSeededToken();
        selectFriends("rainyray", "sunnysue");
        Wait.until(() -> main() instanceof TwitterDMFragment);
        String recipients = find(main().getView(), TextView.class).getText().toString();
        assertEquals("Ray Rainer, Sue Sunshine", recipients);

        click((ViewGroup) main().getView(), Resources.SEND);
        Wait.until(() -> main() instanceof CampaignFragment);
        List<Map<String, Object>> sent = server.twitter.sentMessages();
        assertEquals(2, sent.size());
        List<String> inviteIds = new ArrayList<String>();
        for (Map<String, Object> message : sent) {
            // Picks the invite whose contact_id is the hash of the message's recipient; if several
            // match, the last one wins.
            Map<String, Object> invite = null;
            for (Map<String, Object> i : server.invites.invites()) {
                if (ContentUtils.hash((String) message.get("recipient")).equals(i.get("contact_id"))) {
                    invite = i;
                }
            }
            assertEquals("wendyweather", message.get("sender"));
            assertEquals(invite.get("message"), message.get("text"));
            inviteIds.add((String) invite.get("invite_id"));
        }
        // Both invites must be confirmed with the service.
        Wait.until(() -> "PENDING".equals(server.invites.invite(inviteIds.get(0)).get("status"))
                && "PENDING".equals(server.invites.invite(inviteIds.get(1)).get("status")));
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(InviteUI.ACTION_BAR_FRAGMENT_ID)
                instanceof CampaignActionBarFragment);
        EventAPI.flushEvents();
        // Compared as sets, so the order of the logged events does not matter.
        Wait.until(() -> loggedInviteIds().size() == 2);
        assertEquals(new HashSet<String>(inviteIds), new HashSet<String>(loggedInviteIds()));
    }

    /**
     * Collects invite_id from every sendInvite event, keeping duplicates, so a size of 2 with
     * matching sets means one event per invite.
     */
    private List<String> loggedInviteIds() {
        List<String> ids = new ArrayList<String>();
        for (Map<String, String> event : server.events.events()) {
            if ("com.soldanor.client.kInvite.sendInvite".equals(event.get("type"))) {
                ids.add(event.get("invite_id"));
            }
        }
        return ids;
    }
}
