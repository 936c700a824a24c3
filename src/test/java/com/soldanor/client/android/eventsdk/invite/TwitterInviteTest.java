package com.soldanor.client.android.eventsdk.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.Wait;

/** The Twitter invite's sign-in, stored token, resend and refused registration. */
public class TwitterInviteTest extends TwitterTestBase {

    @Test
    public void loginDeniedGoesBackApprovedStoresTokenAndShowsFriends() throws Exception {
        clickTwitterRow();
        answerLoginPage("&deny=1");
        Wait.until(() -> main() instanceof CampaignFragment);
        assertEquals(Resources.DENIED, ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = context.getSharedPreferences("twitterPrefs", 0);
        assertFalse(prefs.contains("accessToken"));

        clickTwitterRow();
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
        assertFalse(server.requests.toString().contains("/twitter/oauth/"));
    }

    @Test
    public void alreadyInvitedAsksToResendAndRefusedRegistrationShowsOfferError() {
        storeSeededToken();
        selectFriends("carolclouds");
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Wait.until(() -> main() instanceof CampaignFragment);

        server.invites.refuseRegistrations(true);
        selectFriends("rainyray");
        Wait.until(() -> Resources.OFFER_GET_ERROR.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(main() instanceof TwitterContactsFragment);
        assertTrue(server.twitter.sentMessages().isEmpty());
    }
}
