/*
 * Drives the Twitter invite flow end to end from the dashboard against the stub server, using the
 * base class's helpers to click the Twitter row, answer the sign-in page, tick friends and press
 * buttons. Each test blocks in Wait.until until the shown fragment, a toast or the server's
 * recorded state reaches the expected point. It then asserts on toast text, the "twitterPrefs"
 * preferences, the invites the server registered or the direct messages it received. Tests that
 * skip sign-in seed a token first with storeSeededToken.
 */
package com.soldanor.client.android.eventsdk.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;

import com.soldanor.client.android.eventsdk.ContentUtils;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import testsupport.Wait;

/** The Twitter invite's sign-in, stored token, resend and refused registration. */
public class TwitterInviteTest extends TwitterTestBase {

    @Test
    public void loginDeniedGoesBackApprovedStoresTokenAndShowsFriends() throws Exception {
        clickTwitterRow();
        // A denied sign-in must return to the campaign screen with the DENIED toast and store no
        // token.
        answerLoginPage("&deny=1");
        Wait.until(() -> main() instanceof CampaignFragment);
        assertEquals(Resources.DENIED, ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = context.getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE);
        assertFalse(prefs.contains("accessToken"));

        clickTwitterRow();
        // The same row, approved this time: the friends screen must show three entries formatted
        // "Name (@screen_name)" and the stored token must start with "4100-".
        answerLoginPage("&screen_name=wendyweather&approve=1");
        Wait.until(() -> main() instanceof TwitterContactsFragment && friendList().getCount() == 3);
        assertEquals(Resources.AUTHENTICATED, ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getString("accessToken", "").startsWith("4100-"));
        assertTrue(prefs.contains("accessTokenSecret"));
        assertEquals("Carol Clouds (@carolclouds)", friendList().getItemAtPosition(0));
    }

    @Test
    public void storedTokenGoesStraightToFriends() {
        storeSeededToken();
        clickTwitterRow();
        Wait.until(() -> main() instanceof TwitterContactsFragment && friendList().getCount() == 3);
        // With a token already stored, no request under /twitter/oauth/ may reach the server.
        assertFalse(server.requests.toString().contains("/twitter/oauth/"));
    }

    @Test
    public void alreadyInvitedAsksToResendAndRefusedRegistrationShowsOfferError() {
        storeSeededToken();
        selectFriends("carolclouds");
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Wait.until(() -> main() instanceof CampaignFragment);

        // With registrations refused, selecting rainyray must end on the OFFER_GET_ERROR toast,
        // stay on the friends screen and send no direct message.
        server.invites.refuseRegistrations(true);
        selectFriends("rainyray");
        Wait.until(() -> Resources.OFFER_GET_ERROR.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(main() instanceof TwitterContactsFragment);
        assertTrue(server.twitter.sentMessages().isEmpty());
    }

    /** The ids of the invites registered for that screen name, oldest first. */
    private List<String> inviteIds(String screenName) {
        // contact_id holds the hash of the screen name, so the name is hashed with
        // ContentUtils.hash before comparing.
        return server.invites.invites().stream().filter(i -> ContentUtils.hash(screenName).equals(i.get("contact_id")))
                .map(i -> (String) i.get("invite_id")).collect(Collectors.toList());
    }

    @Test
    public void aSecondRunSendsAndConfirmsOnlyItsOwnInvite() {
        storeSeededToken();
        selectFriends("rainyray");
        Wait.until(() -> main() instanceof TwitterDMFragment);
        // Backing out of the first DM screen and checking rainyray again registers a second
        // invite, so two ids are held for that name.
        dashboard.onBackPressed();
        checkFriends("rainyray");
        Wait.until(() -> main() instanceof TwitterDMFragment && inviteIds("rainyray").size() == 2);
        String first = inviteIds("rainyray").get(0), second = inviteIds("rainyray").get(1);
        // Sending from the second DM screen must send exactly one message, carrying the second
        // invite's text and marking it PENDING, while the first invite stays GENERATED.
        click((ViewGroup) main().getView(), Resources.SEND);
        Wait.until(() -> main() instanceof CampaignFragment
                && "PENDING".equals(server.invites.invite(second).get("status")));
        List<Map<String, Object>> sent = server.twitter.sentMessages();
        assertEquals(1, sent.size());
        assertEquals(server.invites.invite(second).get("message"), sent.get(0).get("text"));
        assertEquals("GENERATED", server.invites.invite(first).get("status"));
    }

    @Test
    public void leavingWhileInvitesRegisterStopsThem() {
        storeSeededToken();
        clickTwitterRow();
        Wait.until(() -> main() instanceof TwitterContactsFragment && friendList().getCount() == 3);
        PausedExecutorService executor = new PausedExecutorService();
        // Queues AsyncTasks on a paused executor, so the registration that checking a friend
        // starts does not run until runAll.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        try {
            checkFriends("rainyray");
            // The activity is torn down before the queued work runs; once it runs and the looper
            // idles, no /reg-invite request may have reached the server.
            ui.pause().stop().destroy();
            executor.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(server.requests.toString().contains("/reg-invite"));
        } finally {
            // Reset in finally so the paused executor does not outlive this test when an assertion
            // fails.
            ShadowPausedAsyncTask.reset();
        }
    }
}
