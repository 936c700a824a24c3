/*
 * Drives the invite dashboard (InviteUI) under Robolectric through its SMS and email flows. A
 * caller activity opens the dashboard through EventAPI.invite(); the test then clicks a channel's
 * method row, checks contacts served by a fake contacts provider, presses Continue, picks an app
 * in the chooser and returns from that app with a result. Fake apps are registered with the
 * package manager for the builders' dummy intents, so the chooser has entries to list. Results are
 * checked against the stub server's request log and stored invites: registrations, confirmation to
 * PENDING, hashed contact ids and sendInvite events. openChannel must run before list(),
 * contacts() or ui(), since those read the controller it creates.
 */
package com.soldanor.client.android.eventsdk.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soldanor.client.android.eventsdk.ContentUtils;
import com.soldanor.client.android.eventsdk.EventAPI;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;
import stubserver.StubSettings;
import testsupport.Wait;

/** SMS and email invites from the dashboard's method row, with device contacts and apps. */
@RunWith(RobolectricTestRunner.class)
public class SMSEmailInviteTest {

    /** The device's contacts provider: rows {display name, number or address}. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric, not the test, creates the provider instance; setUp clears
         * both lists so each test supplies its own rows.
         */
        static final List<String[]> PHONES = new ArrayList<String[]>();
        static final List<String[]> EMAILS = new ArrayList<String[]>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A path ending in "phones" is served from PHONES and any other from EMAILS. Each
            // requested column gets the name if it is display_name and the number or address
            // otherwise, so the projection order does not matter.
            for (String[] row : uri.getPath().endsWith("phones") ? PHONES : EMAILS) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = "display_name".equals(projection[i]) ? row[0] : row[1];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** One server for the class: EventAPI, configured once per test class, keeps its address. */
    private static StubServer server;
    /**
     * Set by openChannel; null until then.
     */
    private ActivityController<InviteUI> controller;

    @Before
    public void setUp() throws Exception {
        if (server == null) server = StubSettings.startAndPoint();
        // Clears the request log so count() sees only this test's requests, and lets registrations
        // succeed again after a test that refused them.
        server.requests.clear();
        server.invites.refuseRegistrations(false);
        Contacts.PHONES.clear();
        Contacts.EMAILS.clear();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // One SMS app and two email apps are registered. The email tests expect the chooser to
        // list only "Mail", so the com.android.mms package must be left out of the email chooser.
        addApp(new SMSIntentBuilder().createDummyIntent(), "org.sms", "Messages");
        addApp(new EmailIntentBuilder().createDummyIntent(), "com.android.mms", "MMS");
        addApp(new EmailIntentBuilder().createDummyIntent(), "org.mail", "Mail");
        EventAPI.configure(RuntimeEnvironment.getApplication(), "weather/android");
    }

    @After
    public void tearDown() {
        // Undoes any executor override so later tests run async tasks normally.
        ShadowPausedAsyncTask.reset();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Finds a stored server invite by invitee name; null if there is none.
     */
    private static Map<String, Object> invite(String name) {
        for (Map<String, Object> invite : server.invites.invites()) {
            if (name.equals(invite.get("invitee_name"))) return invite;
        }
        return null;
    }

    /**
     * Builds a resolvable activity for the intent: both activityInfo and applicationInfo get the
     * package, so tests can check which app the opened intent targets.
     */
    private static void addApp(Intent intent, String pkg, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Send";
        info.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Depth-first search for the first view of the given type, optionally with exactly this text.
     * With text given, a match is cast to TextView, so the type must be a TextView or a subclass.
     */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private InviteUI ui() {
        return controller.get();
    }

    private ListView list() {
        return find(ui().findViewById(InviteUI.MAIN_FRAGMENT_ID), ListView.class, null);
    }

    /** Opens the dashboard as a caller does and clicks the channel's method row. */
    private void openChannel(String channel) {
        // A plain activity serves as caller; invite(caller) starts the dashboard from it, and that
        // intent is used to build the InviteUI.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        EventAPI.invite().invite(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        while (shadowOf(caller).getNextStartedActivityForResult() != null);
        controller = Robolectric.buildActivity(InviteUI.class, intent).setup();
        clickMethod(channel);
    }

    private void clickMethod(String channel) {
        // Waits until campaigns have loaded and the list has a row tagged or labelled with the
        // channel.
        Wait.until(() -> EventAPI.invite().getCampaigns() != null && rowOf(list(), channel) >= 0);
        int row = rowOf(list(), channel);
        // Clicks a row built through the adapter; the row index is passed as both position and id.
        list().performItemClick(list().getAdapter().getView(row, null, list()), row, row);
        idle();
    }

    /**
     * A row matches when its tag equals the text or it contains a TextView with exactly that text.
     * Returns -1 for a missing list, a list without an adapter, or no match.
     */
    private static int rowOf(ListView list, String tag) {
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (tag.equals(row.getTag()) || find(row, TextView.class, tag) != null) return i;
        }
        return -1;
    }

    private ContactsFragment contacts() {
        return (ContactsFragment) ui().getSupportFragmentManager().findFragmentById(InviteUI.MAIN_FRAGMENT_ID);
    }

    /**
     * Clicking a contact row toggles its check.
     */
    private void check(int position) {
        ListView list = list();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void pressContinue() {
        // Continue is found by its label inside the contacts fragment's view.
        find(contacts().getView(), Button.class, Resources.CONTINUE).performClick();
        idle();
    }

    /** Chooses the app in the chooser; the listed labels must be as given. */
    private void chooseApp(String... labels) {
        // Asserts the chooser's labels exactly and in order, then picks the first one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> shown = new ArrayList<String>();
        for (CharSequence item : shadowOf(dialog).getItems()) shown.add(item.toString());
        assertEquals(Arrays.asList(labels), shown);
        shadowOf(dialog).clickOnItem(0);
        idle();
    }

    /** Waits for the app to open, returns from it, and gives the opened intent. */
    private Intent returnFromApp() {
        // Waits for the app launch, takes it off the queue and feeds RESULT_OK back for that same
        // intent, so the result reaches onActivityResult with the request code it was started
        // with.
        ShadowActivity activity = shadowOf(ui());
        Wait.until(() -> activity.peekNextStartedActivityForResult() != null);
        Intent sent = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(sent, Activity.RESULT_OK, null);
        idle();
        return sent;
    }

    /**
     * Counts logged requests that contain the path anywhere.
     */
    private int count(String path) {
        int n = 0;
        for (String request : server.requests) if (request.contains(path)) n++;
        return n;
    }

    /** The sendInvite event of that invitee's invite reached the events service. */
    private void assertSendInviteLogged(String name) {
        // Reads the invite id from the server's stored invite, flushes queued events, then waits
        // for a sendInvite event whose text contains that id.
        String id = (String) invite(name).get("invite_id");
        EventAPI.flushEvents();
        Wait.until(() -> server.events.events().stream().anyMatch(e -> e.toString().contains(id)
                && "com.soldanor.client.kInvite.sendInvite".equals(e.get("type"))));
    }

    @Test
    public void smsInvitesEachCheckedContactInTurn() {
        Contacts.PHONES.add(new String[] {"Amy", "+1 555 0100"});
        // The second number has no country code and different punctuation.
        Contacts.PHONES.add(new String[] {"Ben", "555-0101"});
        openChannel(Inviter.CHANNEL_SMS);
        check(0);
        check(1);
        pressContinue();
        chooseApp("Messages");

        Intent first = returnFromApp();
        // The SMS intent puts the URI-encoded raw number after "smsto:" and targets the chosen
        // app's package.
        assertEquals("smsto:" + Uri.encode("+1 555 0100"), first.getDataString());
        assertEquals("org.sms", first.getComponent().getPackageName());
        assertTrue(ShadowToast.showedToast(Resources.INVITE_SENT));
        // Returning from the first send opens the second contact's message.
        Intent second = returnFromApp();
        assertEquals("smsto:555-0101", second.getDataString());

        // Each returned send is confirmed with the service, once per contact.
        Wait.until(() -> count("/confirm-invite") == 2);
        assertEquals("PENDING", invite("Amy").get("status"));
        assertEquals(invite("Amy").get("message"), first.getStringExtra("sms_body"));
        // The contact id is the hash of the number exactly as read from the contacts provider.
        assertEquals(ContentUtils.hash("555-0101"), invite("Ben").get("contact_id"));
        // Requests carry the first number without spaces, with "+" encoded as %2B.
        assertTrue(server.requests.toString().contains("contact_id=%2B15550100"));
        // The contacts list is shown again once sending ends.
        Wait.until(() -> rowOf(list(), "Ben") >= 0);
        assertSendInviteLogged("Ben");
    }

    @Test
    public void emailListsMailAppsAndSendsAddressSubjectAndMessage() {
        Contacts.EMAILS.add(new String[] {"Cy", "cy@example.org"});
        openChannel(Inviter.CHANNEL_EMAIL);
        check(0);
        pressContinue();
        chooseApp("Mail");

        Intent mail = returnFromApp();
        // The address arrives as the first entry of the EXTRA_EMAIL array.
        assertEquals("cy@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Wait.until(() -> count("/confirm-invite") == 1);
        // Subject and body come from the invite the server stored.
        assertEquals(invite("Cy").get("subject"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(invite("Cy").get("message"), mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(ContentUtils.hash("cy@example.org"), invite("Cy").get("contact_id"));
        assertTrue(ShadowToast.showedToast(Resources.INVITE_SENT));
        assertSendInviteLogged("Cy");
    }

    @Test
    public void alreadyInvitedContactAsksToResendOkSendsCancelGoesBack() {
        Contacts.EMAILS.add(new String[] {"Bob", "bob@example.com"}); // seeded invites
        Contacts.EMAILS.add(new String[] {"Dan", "dan@example.com"});
        openChannel(Inviter.CHANNEL_EMAIL);
        check(0);
        check(1);
        pressContinue();
        chooseApp("Mail");
        // The first checked address already has an invite, so picking the app first asks whether
        // to resend.
        AlertDialog resend = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Resources.ALREADY_SENT_MESSAGE, shadowOf(resend).getMessage().toString());
        // OK sends to that contact anyway.
        resend.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("bob@example.com", returnFromApp().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // A second resend dialog appears for the other seeded contact; Cancel on it ends the flow
        // and empties the back stack.
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != resend);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Wait.until(() -> ui().getSupportFragmentManager().getBackStackEntryCount() == 0);
        // Only the contact that was sent to was registered; the cancelled one sent no
        // registration.
        assertEquals(1, count("/reg-invite"));
        assertNull(shadowOf(ui()).getNextStartedActivityForResult());
    }

    @Test
    public void refusedRegistrationShowsOfferErrorSendsNothingAndEnds() {
        Contacts.PHONES.add(new String[] {"Ann", "5550100"});
        Contacts.PHONES.add(new String[] {"Ben", "5550101"});
        // Every registration is refused from here on.
        server.invites.refuseRegistrations(true);
        openChannel(Inviter.CHANNEL_SMS);
        check(0);
        check(1);
        pressContinue();
        chooseApp("Messages");
        Wait.until(() -> ShadowToast.showedToast(Resources.OFFER_GET_ERROR));
        // Each queued contact is tried, then the progress screen goes.
        Wait.until(() -> count("/reg-invite") == 2 && ui().getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertNull(shadowOf(ui()).getNextStartedActivityForResult());
        // With no registered invite, nothing is opened or confirmed.
        assertEquals(0, count("/confirm-invite"));
    }

    @Test
    public void anInviteSentBeforeARotationIsConfirmedAfterIt() {
        Contacts.PHONES.add(new String[] {"Eve", "5550400"});
        openChannel(Inviter.CHANNEL_SMS);
        check(0);
        pressContinue();
        chooseApp("Messages");
        ShadowActivity activity = shadowOf(ui());
        Wait.until(() -> activity.peekNextStartedActivityForResult() != null);
        // Keeps the app launch's request code, recreates the activity, then delivers RESULT_OK
        // with no data to the new instance.
        int requestCode = activity.getNextStartedActivityForResult().requestCode;
        controller.recreate();
        idle();
        ReflectionHelpers.callInstanceMethod(ui(), "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
        // The send started before recreation is still confirmed after it.
        Wait.until(() -> "PENDING".equals(invite("Eve").get("status")));
    }

    @Test
    public void noContactsShowsMessageAndContinueWithNothingCheckedDoesNothing() {
        openChannel(Inviter.CHANNEL_SMS);
        ListAdapter adapter = list().getAdapter();
        // With no contacts, the list holds a single row showing the no-contacts message.
        assertEquals(1, adapter.getCount());
        assertEquals(Resources.NO_CONTACTS, ((TextView) adapter.getView(0, null, list())).getText().toString());
        // Continue with nothing checked opens no chooser.
        pressContinue();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void checksSurviveRotationAndBackWhileSendingStopsIt() {
        Contacts.PHONES.add(new String[] {"Ann", "5550300"});
        Contacts.PHONES.add(new String[] {"Bob", "5550301"});
        openChannel(Inviter.CHANNEL_SMS);
        check(1);
        controller.recreate();
        idle();
        // The check on row 1 survives recreation and row 0 stays unchecked; each row's holder is
        // read from its view's tag.
        ContactViewHolder row = (ContactViewHolder) list().getAdapter().getView(1, null, list()).getTag();
        assertTrue(row.getCheckBox().isChecked());
        assertFalse(((ContactViewHolder) list().getAdapter().getView(0, null, list()).getTag()).getCheckBox().isChecked());

        // Tasks wait on a paused executor until runAll, so Back is pressed while the registration
        // is still queued.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        pressContinue();
        chooseApp("Messages");
        assertTrue(ui().getSupportFragmentManager().findFragmentById(InviteUI.ACTION_BAR_FRAGMENT_ID)
                instanceof InviteActionBarFragment);
        find(ui().findViewById(InviteUI.ACTION_BAR_FRAGMENT_ID), Button.class, Resources.BACK).performClick();
        // After Back, running the queued tasks must send no registration, open no app and leave
        // the back stack empty.
        executor.runAll();
        idle();
        assertEquals(0, count("/reg-invite"));
        assertNull(shadowOf(ui()).getNextStartedActivityForResult());
        assertEquals(0, ui().getSupportFragmentManager().getBackStackEntryCount());
    }
}
