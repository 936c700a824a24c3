/*
 * Drives MainActivity through Robolectric against a stub server and checks what it does: the
 * WebView's start page and settings, its link and location handling, the ad banner, the analytics
 * hits read back from the log, and the event SDK's configuration and session. Each test starts
 * from the launch in the @Before method, which starts the server and points the app at it before
 * the activity is built. The @After method takes the activity down before it stops the server.
 * Helpers read the hits from ShadowLog, click dialog buttons and drain the main looper, and fake
 * the WebView's history and back key.
 */
package com.calnolin.weatherwoman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;
import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.invite.InviteUI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;
import stubserver.StubSettings;
import testsupport.Wait;

/** What the app does, each from MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL the activity loads on start; the back tests also push it as the first history entry,
     * so going back lands here.
     */
    private static final String HOME = "https://weather-site.example/app/weatherapp/#TempSelection";

    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private AdView adView;

    @Before
    public void launch() throws Exception {
        // Started and pointed before setup(), so the requests the launch makes go to this server.
        server = StubSettings.startAndPoint();
        // setup() takes the activity through create, start, resume and visible, so each test
        // begins with the app as the launcher leaves it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webViewTS);
        adView = activity.findViewById(R.id.adViewTS);
    }

    @After
    public void stopAppAndServer() {
        // Null when a test has already destroyed the activity itself, as the lifecycle test does.
        if (controller != null) {
            // The SDK's session count is static: each test closes what it opened.
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * Each message logged under the GoogleAnalytics tag, in log order; the tests match hit
     * parameters such as &t=screenview against these strings.
     */
    private static List<String> hits() {
        List<String> hits = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            hits.add(item.msg);
        }
        return hits;
    }

    /**
     * A plain substring match over all hits, so "&ev=1" would also be found inside a hit carrying
     * "&ev=10".
     */
    private static boolean anyHit(String part) {
        for (String hit : hits()) {
            if (hit.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the main looper until idle after the click, so the button's handler and the dialog's
     * dismissal have happened before the next assertion.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchLoadsPageAdHitsAndSdkSession() {
        // The shadow records the URL given to loadUrl; no page is fetched.
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        RoboWebSettings settings = (RoboWebSettings) webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertTrue(settings.getGeolocationEnabled() && settings.getBuiltInZoomControls());
        assertFalse(settings.getSupportZoom());
        assertTrue(settings.getUseWideViewPort() && settings.getLoadWithOverviewMode());
        assertFalse(settings.getAllowFileAccess());
        assertTrue(settings.getSupportMultipleWindows());

        assertEquals("loaded", adView.getState());
        assertEquals("Test Ad", adView.getBannerText().toString());

        assertTrue(anyHit("&t=screenview"));
        assertTrue(anyHit("&cd=Weather Woman Temp Selections Screen"));
        // Three separate hits are checked: the screen-view type, the screen name, and the hit for
        // the activity's start.
        assertTrue(anyHit("activity start: " + MainActivity.class.getName()));

        assertTrue(EventAPI.isConfigured());
        assertEquals("026373fd1b6d7514666c5f423293b67dbcdc7272823ef6c601d3fd34c07be5459ab57bebdd6bd235394dc6b39ee43ca85d6e6d52",
                EventAPI.getApiKey());
        // The session id is filled in after configure returns, so the test waits for it rather
        // than asserting at once.
        Wait.until(() -> EventAPI.getSessionId() != null);
    }

    @Test
    public void linksInThePage() {
        // The WebViewClient is called directly: true means the activity handled the link itself
        // and the WebView will not load it.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A tel: link becomes an ACTION_DIAL intent with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        // The link's own address is not passed on: the send intent goes to the support address
        // with a fixed subject and a body that starts with a prompt.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@weather-site.example"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@weather-site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Weather Woman App feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Enter your Question"));

        // geo: and http(s) links return false, leaving the WebView to load them; the null check
        // below shows none of the three started an activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "geo:0,0?q=Paris"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://weather-site.example/app/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://weather-site.example/app/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void locationPromptGrantsOrRefuses() {
        String origin = "http://weather-site.example/";
        List<String> answers = new ArrayList<String>();
        // The chrome client's prompt is called directly, with a callback that records origin,
        // allow and retain as one string per answer.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin,
                (o, allow, retain) -> answers.add(o + " " + allow + " " + retain));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message starts with the origin that asks.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(origin));
        // The positive button grants without retaining, so the callback gets "true false" and the
        // dialog closes.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());

        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin,
                (o, allow, retain) -> answers.add(o + " " + allow + " " + retain));
        // The negative button refuses, again without retaining, so the second answer is "false
        // false".
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of(origin + " true false", origin + " false false"), answers);
    }

    /** The page's own navigation: the start page, then another one, in the WebView's history. */
    private void visit(String url) {
        // Only the shadow's history changes; with two entries, going back has exactly one step to
        // take.
        shadowOf(webView).pushEntryToHistory(HOME);
        shadowOf(webView).pushEntryToHistory(url);
    }

    /** The back key as the WebView hands it to its key listener (Robolectric's WebView dispatches none). */
    private void backKey() {
        // Reads the listener the activity set on the WebView out of View's private listener-info
        // object by reflection, so it depends on those framework field names.
        View.OnKeyListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        // Only an ACTION_DOWN event is sent; no ACTION_UP follows.
        listener.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyGoesBackThenAsksToExitOrRefer() {
        visit("https://weather-site.example/app/weatherapp/#Forecast");
        // With a page to go back to, the back key returns to HOME and shows no dialog.
        backKey();
        assertEquals(HOME, webView.getUrl());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With no history left, the back key shows the exit dialog instead.
        backKey();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit Weather Woman", shadowOf(exit).getTitle().toString());
        // The negative button is the refer choice: it starts the invite screen, logs a refer event
        // with value 1 and leaves the activity running.
        click(exit, AlertDialog.BUTTON_NEGATIVE);
        Intent invite = shadowOf(activity).getNextStartedActivity();
        assertEquals(InviteUI.class.getName(), invite.getComponent().getClassName());
        assertTrue(anyHit("&ec=refer") && anyHit("&ea=invite") && anyHit("&el=Refer Button") && anyHit("&ev=1"));
        assertFalse(activity.isFinishing());

        // The same dialog comes back on the next back key; its positive button finishes the
        // activity and logs an exit event with value 2.
        backKey();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertTrue(anyHit("&ec=exit") && anyHit("&ea=click") && anyHit("&el=Exit Button") && anyHit("&ev=2"));
    }

    @Test
    public void backPressGoesBackInPageThenDefault() {
        visit("https://weather-site.example/app/weatherapp/#Forecast");
        // onBackPressed follows the same history rule, but with nothing left it falls through to
        // the default, which finishes the activity without a dialog.
        activity.onBackPressed();
        assertEquals(HOME, webView.getUrl());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecyclePausesResumesAndClosesSession() {
        // Pause and resume reach the ad view, whose state follows them.
        controller.pause();
        assertEquals("paused", adView.getState());
        controller.resume();
        assertEquals("loaded", adView.getState());
        // Resume opens an SDK session again and stop closes it, so the id turns null.
        Wait.until(() -> EventAPI.getSessionId() != null);
        controller.pause().stop();
        assertNull(EventAPI.getSessionId());
        assertTrue(anyHit("activity stop: " + MainActivity.class.getName()));
        // Clearing controller after destroy keeps the @After method from destroying the activity a
        // second time.
        controller.destroy();
        controller = null;
        assertEquals("destroyed", adView.getState());
        // Destroy also clears the banner text.
        assertNull(adView.getBannerText());
    }
}
