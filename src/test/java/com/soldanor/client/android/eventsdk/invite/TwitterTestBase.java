package com.soldanor.client.android.eventsdk.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.soldanor.client.android.eventsdk.EventAPI;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;
import stubserver.StubSettings;
import testsupport.Wait;

/**
 * The Twitter invite, run from the dashboard's Twitter row against the stub server: the dashboard
 * opened by a caller, and what the tests do on its screens. Each test class runs in a JVM of
 * its own, so that the SDK's events reach the stub server of that test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TwitterTestBase {
    StubServer server;
    ActivityController<InviteUI> ui;
    FragmentActivity dashboard;
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void openDashboard() throws Exception {
        server = StubSettings.startAndPoint();
        EventAPI.configure(context, "weatherwoman/android");
        FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EventAPI.invite().invite(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ui = Robolectric.buildActivity(InviteUI.class, intent).setup();
        dashboard = ui.get();
        Wait.until(() -> EventAPI.invite().getCampaigns() != null);
    }

    @After
    public void stop() {
        server.stop();
    }

    Fragment main() {
        return dashboard.getSupportFragmentManager().findFragmentById(InviteUI.MAIN_FRAGMENT_ID);
    }

    void clickTwitterRow() {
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
    void answerLoginPage(String answer) throws Exception {
        Wait.until(() -> main() instanceof TwitterLoginFragment
                && shadowOf(find(main().getView(), WebView.class)).getLastLoadedUrl() != null);
        WebView webView = find(main().getView(), WebView.class);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl() + answer).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(HttpURLConnection.HTTP_MOVED_TEMP, page.getResponseCode());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location")));
    }

    void storeSeededToken() {
        context.getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE).edit()
                .putString("accessToken", "4100-wendyseededtoken").putString("accessTokenSecret", "wendyseededsecret").commit();
    }

    /** Opens the friends from the Twitter row, checks the named ones and presses Continue. */
    void selectFriends(String... names) {
        clickTwitterRow();
        checkFriends(names);
    }

    /** Checks the named friends on the friends screen and presses Continue. */
    void checkFriends(String... names) {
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

    ListView friendList() {
        return find(main().getView(), ListView.class);
    }

    /** The first view of that type in the tree, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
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

    static void click(ViewGroup root, String text) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                child.performClick();
            } else if (child instanceof ViewGroup) {
                click((ViewGroup) child, text);
            }
        }
    }
}
