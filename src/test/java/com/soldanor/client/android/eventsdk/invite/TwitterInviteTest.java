package com.soldanor.client.android.eventsdk.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soldanor.client.android.eventsdk.ContentUtils;
import com.soldanor.client.android.eventsdk.EventAPI;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.StubSettings;
import testsupport.Wait;

/** The Twitter invite, run from the dashboard's Twitter row against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class TwitterInviteTest {
    private StubServer server;
    private FragmentActivity dashboard;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void openDashboard() throws Exception {
        server = StubSettings.startAndPoint();
        EventAPI.configure(context, "weatherwoman/android");
        FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EventAPI.invite().invite(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        dashboard = Robolectric.buildActivity(InviteUI.class, intent).setup().get();
        Wait.until(() -> EventAPI.invite().getCampaigns() != null);
    }

    @After
    public void stop() {
        server.stop();
    }

    private Fragment main() {
        return dashboard.getSupportFragmentManager().findFragmentById(InviteUI.MAIN_FRAGMENT_ID);
    }

    private void clickTwitterRow() {
        ListView list = find(main().getView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (Inviter.CHANNEL_TWITTER.equals(row.getTag())) {
                list.performItemClick(row, i, i);
            }
        }
    }

    /** Approves or denies on the stub's authorization page, then follows its redirect as the page would. */
    private void answerLoginPage(String answer) throws Exception {
        Wait.until(() -> main() instanceof TwitterLoginFragment
                && shadowOf(find(main().getView(), WebView.class)).getLastLoadedUrl() != null);
        WebView webView = find(main().getView(), WebView.class);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl() + answer).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location")));
    }

    private void storeSeededToken() {
        context.getSharedPreferences("twitterPrefs", 0).edit()
                .putString("accessToken", "4100-wendyseededtoken").putString("accessTokenSecret", "wendyseededsecret").commit();
    }

    /** Opens the friends from the Twitter row, checks the named ones and presses Continue. */
    private void selectFriends(String... names) {
        clickTwitterRow();
        Wait.until(() -> main() instanceof TwitterContactsFragment && friendList().getCount() == 3);
        ListView list = friendList();
        for (int i = 0; i < list.getCount(); i++) {
            for (String name : names) {
                if (((String) list.getItemAtPosition(i)).contains("@" + name + ")")) {
                    list.performItemClick(list.getChildAt(i), i, i);
                }
            }
        }
        click((ViewGroup) main().getView(), Resources.CONTINUE);
    }

    private ListView friendList() {
        return find(main().getView(), ListView.class);
    }

    /** The first view of that type in the tree, depth first. */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void click(ViewGroup root, String text) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                child.performClick();
            } else if (child instanceof ViewGroup) {
                click((ViewGroup) child, text);
            }
        }
    }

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
        Wait.until(() -> "PENDING".equals(server.invites.invite(inviteIds.get(0)).get("status"))
                && "PENDING".equals(server.invites.invite(inviteIds.get(1)).get("status")));
        EventAPI.flushEvents();
        Wait.until(() -> sendInviteEvents() == 2);
    }

    private int sendInviteEvents() {
        int count = 0;
        for (Map<String, String> event : server.events.events()) {
            if ("com.soldanor.client.kInvite.sendInvite".equals(event.get("type"))) {
                count++;
            }
        }
        return count;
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
