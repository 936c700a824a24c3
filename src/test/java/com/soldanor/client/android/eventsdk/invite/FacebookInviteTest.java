/*
 * Sends Facebook invites through the dashboard UI. Each @Before configures EventAPI, starts an
 * InviteUI activity and waits until its list shows the Facebook row and the Inviter has campaigns.
 * Clicking that row is expected to open a session and a requests dialog held by the fragment
 * tagged fb_requests_dialog. The tests type recipients, press Send or Cancel, then check the
 * toast, that the session is cleared, and the invites the stub service records. Helpers find
 * widgets by walking the view tree for a class instead of looking them up by id.
 */
package com.soldanor.client.android.eventsdk.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.invite.model.Invite;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubserver.StubServer;
import stubserver.StubSettings;
import testsupport.Wait;

/** Facebook invites, from the dashboard's Facebook row against the stub invite service. */
@RunWith(RobolectricTestRunner.class)
public class FacebookInviteTest {
    /** One server for the class: EventAPI keeps the events address it was configured with. */
    private static StubServer server;
    private InviteUI activity;

    @Before
    public void openDashboard() throws Exception {
        // Started once; cancelErrorAndNoMessage points the SDK at another stub for a while and
        // then back at this one.
        if (server == null) {
            server = StubSettings.startAndPoint();
        }
        EventAPI.configure(RuntimeEnvironment.getApplication(), "weatherwoman/invite");
        activity = Robolectric.buildActivity(InviteUI.class).setup().get();
        // The adapter and the campaigns both fill in asynchronously; facebookRow returns -1 until
        // the row exists.
        Wait.until(() -> facebookRow() >= 0 && EventAPI.invite().getCampaigns() != null);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Pre-order walk: the root is tested before its children, so get(0) on the result is the first
     * match in tree order. found is filled in place and returned.
     */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private ListView list() {
        return views(activity.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
    }

    private int facebookRow() {
        ListView list = list();
        // Each row is built with getView(i, null, list) to read its tag; the null check lets the
        // loop run while the adapter is not set yet.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (Inviter.CHANNEL_FACEBOOK.equals(list.getAdapter().getView(i, null, list).getTag())) {
                return i;
            }
        }
        return -1;
    }

    private void clickFacebookRow() {
        int row = facebookRow();
        // performItemClick fires the list's item click listener as a tap would, passing the row
        // index as both position and id.
        list().performItemClick(list().getAdapter().getView(row, null, list()), row, row);
    }

    private Dialog requestsDialog() {
        FacebookRequestsDialogFragment fragment = (FacebookRequestsDialogFragment) activity
                .getSupportFragmentManager().findFragmentByTag("fb_requests_dialog");
        // Null until the fragment is added; its dialog can exist before it shows, hence the
        // isShowing check in openDialog.
        return fragment == null ? null : fragment.getDialog();
    }

    private Dialog openDialog() {
        clickFacebookRow();
        Wait.until(() -> requestsDialog() != null && requestsDialog().isShowing());
        return requestsDialog();
    }

    /** Types the recipients into the requests dialog and presses the button. */
    private void answer(Dialog dialog, String recipients, String button) {
        // The first EditText in the dialog receives the recipients; every button whose label
        // equals the given text is clicked.
        views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0).setText(recipients);
        for (Button b : views(dialog.getWindow().getDecorView(), Button.class, new ArrayList<Button>())) {
            if (b.getText().toString().equals(button)) {
                b.performClick();
            }
        }
    }

    @Test
    public void sendingToTwoRecipientsCreatesTheirInvites() {
        Dialog dialog = openDialog();
        boolean messageShown = false;
        for (TextView t : views(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            // The |= keeps the flag true once any TextView starts with the expected invite
            // message.
            messageShown |= t.getText().toString().startsWith("I check the weather with Weather Woman, try it:");
        }
        assertTrue(messageShown);
        assertTrue(FacebookInviteController.getSession().isOpened());

        // Recipients are comma-separated 'id name' pairs. The stub must record 1001 as Ann Lee and
        // 1002 as Борис, with the non-ASCII name kept intact.
        answer(dialog, "1001 Ann Lee, 1002 Борис", "Send");
        assertEquals(Resources.INVITE_SENT, ShadowToast.getTextOfLatestToast());
        Wait.until(() -> server.invites.fbNames().size() == 2);
        assertEquals("Ann Lee", server.invites.fbNames().get("1001"));
        assertEquals("Борис", server.invites.fbNames().get("1002"));
        // After sending, getSession is expected to return null.
        assertNull(FacebookInviteController.getSession());
        Wait.until(() -> requested().size() == 2);
        // Both invites share one trans_id, and that value must also appear as trans_id=… in a
        // request the stub received.
        Object transId = requested().get(0).get("trans_id");
        assertEquals(transId, requested().get(1).get("trans_id"));
        assertTrue(server.requests.toString().contains("trans_id=" + transId));

        // sendInvite reaches the server only after flushEvents; sync then loads the invites back
        // so that both invitee names appear in the Inviter.
        EventAPI.flushEvents();
        Wait.until(() -> server.events.has("com.soldanor.client.kInvite.sendInvite"));
        EventAPI.invite().sync();
        Wait.until(() -> EventAPI.invite().getInvites().stream().map(Invite::getInviteeName)
                .collect(Collectors.toList()).containsAll(List.of("Ann Lee", "Борис")));
    }

    /** The invites made from Facebook requests. */
    private static List<Map<String, Object>> requested() {
        // Only invites carrying a trans_id count here; other invites in the stub are ignored.
        return server.invites.invites().stream().filter(i -> i.get("trans_id") != null).collect(Collectors.toList());
    }

    @Test
    public void cancelErrorAndNoMessage() throws Exception {
        // This count must be unchanged at the end: neither Cancel nor a recipient without a
        // numeric id may create an invite.
        int requested = requested().size();
        answer(openDialog(), "", "Cancel");
        assertEquals(Resources.REQUEST_CANCELLED, ShadowToast.getTextOfLatestToast());
        answer(openDialog(), "ann", "Send");
        assertEquals(Resources.OTHER_ERROR, ShadowToast.getTextOfLatestToast());
        assertNull(FacebookInviteController.getSession());
        assertEquals(requested, requested().size());

        // A second stub with its invite data cleared. After the row click and the
        // fb-get-invite-message request, the test lets one second of wall time pass and expects no
        // dialog and no session.
        StubServer empty = StubSettings.startAndPoint();
        try {
            empty.invites.clear();
            clickFacebookRow();
            Wait.until(() -> empty.requests.toString().contains("fb-get-invite-message"));
            long end = System.currentTimeMillis() + 1000;
            Wait.until(() -> System.currentTimeMillis() > end);
            assertNull(requestsDialog());
            assertNull(FacebookInviteController.getSession());
        } finally {
            empty.stop();
            // Points the SDK back at the class server for the tests that follow.
            StubSettings.pointAt(server);
        }
    }

    @Test
    public void activityResultReachesTheOpenSession() {
        openDialog();
        Session session = FacebookInviteController.getSession();
        assertTrue(session.isOpened());
        // A cancelled result delivered through the activity's onActivityResult must reach the open
        // session and close it.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertFalse(session.isOpened());
    }
}
