/*
 * Tests the invite dashboard activity, InviteUI, against the stub server. It covers how
 * invite(...) starts it, what its header and list show, what tapping a channel or invite row does,
 * rotation, and the image cache of DownloadingImageView. Opening waits for the dashboard's sync
 * through addNextSyncListener before any row is read, and @After waits for one more sync before
 * the next test. Events are checked by flushing and then scanning only those the stub received
 * after the count saved in @Before. Rows are read by asking the adapter to build each one.
 */
package com.soldanor.client.android.eventsdk.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldanor.client.android.eventsdk.ContentUtils;
import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.invite.model.Campaign;
import com.soldanor.client.android.eventsdk.invite.model.Invite;
import com.soldanor.client.android.eventsdk.invite.model.InviteStatus;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;
import stubserver.StubSettings;
import testsupport.Wait;

/** The invite dashboard, opened from a caller's invite(...). */
@RunWith(RobolectricTestRunner.class)
public class InviteUITest {
    /**
     * The key given to EventAPI.configure before each test.
     */
    static final String KEY = "026373fd1b6d7514666c5f423293b67dbcdc7272823ef6c601d3fd34c07be5459ab57bebdd6bd235394dc6b39ee43ca85d6e6d52";
    /**
     * Prefix of the event types the invite screens log; logged(...) appends the short name.
     */
    private static final String KINVITE = "com.soldanor.client.kInvite.";

    /** One server for the class: EventAPI, configured once, keeps its first settings. */
    private static StubServer server;
    /**
     * Number of events the stub had when the test began; logged skips these so that events from
     * earlier tests cannot satisfy a wait.
     */
    private int seen;
    private Activity caller;
    private ActivityController<InviteUI> controller;

    @Before
    public void start() throws Exception {
        if (server == null) server = StubSettings.startAndPoint();
        // Tests delete and cancel invites, so the stub's invite data is reset before each one.
        server.invites.reset();
        seen = server.events.events().size();
        // A started plain Activity serves as both the context for configure and the activity
        // invite(...) starts the dashboard from.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        EventAPI.configure(caller, KEY);
    }

    @After
    public void stop() {
        // InviteUIConfig fields are static; resetting them keeps the MAGENTA title colour from
        // leaking into other tests.
        InviteUIConfig.reset();
        // Null in tests that never opened a dashboard, since each test gets a fresh instance.
        if (controller != null) controller.pause().stop().destroy();
        synced(() -> EventAPI.invite().sync()); // the Inviter outlives the test: no sync of it may still run
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void synced(Runnable start) {
        // The one-element array lets the lambda set a flag. The listener is added before start
        // runs, so a sync that finishes quickly is not missed.
        boolean[] done = {false};
        EventAPI.invite().addNextSyncListener(() -> done[0] = true);
        start.run();
        Wait.until(() -> done[0]);
    }

    /** Opens the dashboard as invite(caller) starts it and waits for its sync's lists. */
    private InviteUI open(Intent intent) {
        // setup creates, starts and resumes the activity; the sync it triggers then completes the
        // wait.
        synced(() -> controller = Robolectric.buildActivity(InviteUI.class, intent).setup());
        return controller.get();
    }

    private InviteUI open() {
        // invite(caller) is expected to start the dashboard. Robolectric records the started
        // intent instead of launching it, so open(Intent) builds the activity from that intent.
        EventAPI.invite().invite(caller);
        return open(shadowOf(caller).getNextStartedActivity());
    }

    private ListView list() {
        ViewGroup main = controller.get().findViewById(InviteUI.MAIN_FRAGMENT_ID);
        return (ListView) ((ViewGroup) main.getChildAt(0)).getChildAt(0); // support-v4 wraps a fragment's view
    }

    /** Every row of the dashboard's list, made as the list makes it. */
    private List<View> rows() {
        ListView list = list();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing no convertView asks the adapter for row i as it would build it for the list.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static String text(View view) {
        // Each TextView leaf ends with '|', so a check can match neighbouring texts in order, e.g.
        // INVITE_FRIENDS|REFRESH; buttons are TextViews and count too.
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private static String text(List<View> views) {
        StringBuilder text = new StringBuilder();
        for (View view : views) text.append(text(view));
        return text.toString();
    }

    /** Clicks the row whose tag is this channel or invite. */
    private void click(Object tag) {
        List<View> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (tag.equals(rows.get(i).getTag())) {
                list().performItemClick(rows.get(i), i, i);
                // Running the main looper lets queued work from the click, such as dialogs and
                // fragment changes, happen before the test inspects it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Channel rows are tagged with channel strings and invite rows with Invite objects; no
        // match fails the test.
        throw new AssertionError("no row " + tag);
    }

    private Map<String, String> logged(String event) {
        // The events are flushed once. The wait then rescans the events after seen, keeps the last
        // one of this type, and returns its fields.
        EventAPI.flushEvents();
        Map<String, String>[] found = new Map[1];
        Wait.until(() -> {
            List<Map<String, String>> events = server.events.events();
            for (Map<String, String> e : events.subList(seen, events.size())) {
                if ((KINVITE + event).equals(e.get("type"))) found[0] = e;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private boolean serviceHas(Invite invite) {
        return server.invites.invite(invite.getInviteId()) != null;
    }

    @Test
    public void invitesOpenTheDashboard() {
        // Set before opening so that invite rows are built with this title colour.
        InviteUIConfig.dashboardInviteTitleTextColor = Color.MAGENTA;
        InviteUI ui = open();
        List<Campaign> campaigns = EventAPI.invite().getCampaigns();
        List<Invite> invites = EventAPI.invite().getInvites();
        // The window's texts (header and buttons) are followed by the rows' texts, so the contains
        // checks also test the order within each group.
        String shown = text(ui.getWindow().getDecorView()) + text(rows());
        assertTrue(shown, shown.contains(Resources.INVITE_FRIENDS + "|" + Resources.REFRESH));
        assertTrue(shown, shown.contains(campaigns.get(0).getCampaignTitle() + "|" + campaigns.get(0).getCampaignBody()));
        assertTrue(shown, shown.contains(Resources.INVITE_BY_FACEBOOK + "|" + Resources.INVITE_BY_SMS + "|"
                + Resources.INVITE_BY_EMAIL + "|" + Resources.INVITE_BY_TWITTER));
        for (Invite invite : invites) assertTrue(shown, shown.contains(invite.getInviteeName() + "|"));
        for (View row : rows()) {
            // Channel rows (String tags) must show a bitmap icon as their first child; invite rows
            // must show a MAGENTA title and a non-empty second text.
            if (row.getTag() instanceof String) assertNotNull(((BitmapDrawable) ((ImageView) ((ViewGroup) row).getChildAt(0)).getDrawable()).getBitmap());
            if (row.getTag() instanceof Invite) {
                assertEquals(Color.MAGENTA, ((TextView) ((ViewGroup) row).getChildAt(0)).getCurrentTextColor());
                assertTrue(((TextView) ((ViewGroup) row).getChildAt(1)).getText().length() > 0);
            }
        }
        ImageView image = (ImageView) ((ViewGroup) rows().get(1)).getChildAt(0);
        // The second row's image arrives later, so the test waits for its drawable.
        Wait.until(() -> image.getDrawable() != null);
        logged("showInviteDialog");
        // Ending the dashboard's lifecycle must log closeInviteDialog.
        controller.pause().stop().destroy();
        logged("closeInviteDialog");

        // With a request code, invite starts the dashboard for a result and keeps the code, here
        // 7.
        EventAPI.invite().invite(caller, 7);
        assertEquals(7, shadowOf(caller).getNextStartedActivityForResult().requestCode);
        // Inviting with one campaign must show only that campaign's title; the last campaign is
        // chosen and every other title must be absent.
        Campaign chosen = campaigns.get(campaigns.size() - 1);
        EventAPI.invite().invite(caller, chosen);
        open(shadowOf(caller).getNextStartedActivity());
        assertTrue(text(rows()).contains(chosen.getCampaignTitle() + "|"));
        for (Campaign other : campaigns) if (other != chosen) assertFalse(text(rows()).contains(other.getCampaignTitle() + "|"));
    }

    @Test
    public void refreshSyncsAgainUpToTheEmptyMessage() {
        open();
        List<Invite> invites = EventAPI.invite().getInvites();
        // Deletes every invite on the service without the dashboard knowing; its rows keep the old
        // list until Refresh syncs.
        for (Invite gone : invites) new DeleteInviteAsyncTask(gone.getInviteId()).execute();
        Wait.until(() -> invites.stream().noneMatch(this::serviceHas));
        assertTrue(text(rows()).contains(invites.get(0).getInviteeName() + "|"));
        findButton(controller.get().getWindow().getDecorView(), Resources.REFRESH).performClick();
        // After the refresh, the list must end with the YOUR_INVITES heading followed by
        // NO_INVITES.
        Wait.until(() -> text(rows()).endsWith(Resources.YOUR_INVITES + "|" + Resources.NO_INVITES + "|"));
        logged("Refresh");
    }

    private static View findButton(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void methodRowStartsItsController() {
        InviteUI ui = open();
        click(Inviter.CHANNEL_SMS);
        // Tapping the SMS row must add an SMSInviteController fragment tagged InviteController and
        // log selectChannel with that channel.
        Wait.until(() -> ui.getSupportFragmentManager().findFragmentByTag("InviteController") instanceof SMSInviteController);
        assertEquals(Inviter.CHANNEL_SMS, logged("selectChannel").get("channel"));
    }

    @Test
    public void inviteRowRemovesOrCancels() {
        open();
        List<Invite> invites = EventAPI.invite().getInvites();
        Invite removed = invites.get(0);
        // An invite in the PENDING, GENERATED or CLICKED state is logged under the pending event
        // names, and any other state under the accepted names.
        boolean pending = removed.getInviteStatus() == InviteStatus.PENDING || removed.getInviteStatus() == InviteStatus.GENERATED
                || removed.getInviteStatus() == InviteStatus.CLICKED;
        click(removed);
        // Item 0 of the row's dialog removes the invite, which must disappear from both the
        // service and the list.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Wait.until(() -> !serviceHas(removed) && !text(rows()).contains(removed.getInviteeName() + "|"));
        logged(pending ? "clickPendingInvite" : "clickAcceptedInvite");
        logged(pending ? "deletePendingInvite" : "deleteAcceptedInvite");

        Invite kept = invites.get(1);
        click(kept);
        // Item 1 cancels: the invite stays on the service, and cancelSelectInvite carries its id.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(kept.getInviteId(), logged("cancelSelectInvite").get("inviteId"));
        assertTrue(serviceHas(kept));
    }

    @Test
    public void rotationKeepsOneSetAndBackFinishes() {
        InviteUI before = open();
        // Copies the current configuration and changes only the orientation, so the controller
        // recreates the activity.
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        InviteUI ui = controller.get();
        assertTrue(ui != before);
        // After recreation each container holds exactly one child, so the restored fragments are
        // not added a second time.
        assertEquals(1, ((ViewGroup) ui.findViewById(InviteUI.MAIN_FRAGMENT_ID)).getChildCount());
        assertEquals(1, ((ViewGroup) ui.findViewById(InviteUI.ACTION_BAR_FRAGMENT_ID)).getChildCount());
        click(EventAPI.invite().getInvites().get(0)); // the rows still reach InviteUI's listener
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // BACK is found by its label; pressing it must finish the activity.
        findButton(ui.getWindow().getDecorView(), Resources.BACK).performClick();
        assertTrue(ui.isFinishing());
    }

    @Test
    public void anImageCutShortIsDroppedAndFetchedWholeNextTime() throws Exception {
        byte[] image = new byte[4000];
        AtomicInteger served = new AtomicInteger();
        // A local HTTP server on a free port (port 0) serves the image, and served counts its
        // requests.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            // The first answer's connection drops partway.
            exchange.getResponseBody().write(image, 0, served.getAndIncrement() == 0 ? 100 : image.length);
            exchange.close();
        });
        images.start();
        // With the paused executor, each download runs only at runAll, so the test decides when
        // every fetch happens.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        try {
            String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/sunshine.png";
            // The cache file is named by the encoded URL inside the cache directory.
            File cached = new File(caller.getCacheDir(), ContentUtils.encode(url));
            DownloadingImageView view = new DownloadingImageView(caller);
            view.setImageUrl(url);
            executor.runAll();
            // A body shorter than its announced length must leave no cache file.
            assertFalse(cached.exists());
            view.setImageUrl(url);
            executor.runAll();
            // The second setImageUrl fetches again (two requests in all), and this time all 4000
            // bytes are cached.
            assertEquals(2, served.get());
            assertEquals(image.length, cached.length());
        } finally {
            // Restores the default executor and stops the image server even when an assertion
            // fails.
            ShadowPausedAsyncTask.reset();
            images.stop(0);
        }
    }
}
