/*
 * Tests the listener and blocking forms of ContentAPI against the stub content service. They cover
 * item order and parsing, the headers and fields of each item request, disposition logging, and
 * maxItems checks that send nothing. A static server and application are created lazily in the
 * first @Before and reused, while EventAPI.configure is still called before every test with the
 * same key. Assertions read the stub's recorded itemRequests and dispositions, taking the last
 * request as the one the test just made.
 */
package com.soldanor.client.android.eventsdk.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonFactory;
import com.soldanor.client.android.eventsdk.ContentUtils;
import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.cm.ContentListener.StatusCode;
import com.soldanor.client.android.eventsdk.cm.model.ContentItem;
import com.soldanor.client.android.eventsdk.cm.model.ContentItems;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubserver.StubServer;
import stubserver.StubSettings;
import testsupport.Wait;

/** The content API against the stub content service, configured through EventAPI. */
@RunWith(RobolectricTestRunner.class)
public class ContentAPITest {
    private static final String KEY = "weatherwoman/forecast";
    /** One server and app for the class: EventAPI and ContentAPI keep those they were first configured with. */
    private static StubServer server;
    private static Application app;

    /**
     * JUnit creates a new instance for each test method, so this list starts empty in every test
     * and collects items across callbacks within one test.
     */
    private final List<ContentItem> received = new ArrayList<ContentItem>();
    /**
     * Null until the listener fires; a test resets it to null before a second call so that the
     * wait only sees the new callback.
     */
    private StatusCode status;
    private final ContentListener listener = (items, statusCode) -> {
        assertTrue(Looper.getMainLooper().isCurrentThread()); // else no status: the wait fails
        // A null item list, as on a no-content answer, adds nothing but still records the status.
        if (items != null) {
            received.addAll(items);
        }
        status = statusCode;
    };

    @Before
    public void configure() throws Exception {
        // @Before runs for every test, so the null check starts the server and captures the
        // application only once; the static fields outlive the test instances.
        if (server == null) {
            server = StubSettings.startAndPoint();
            app = RuntimeEnvironment.getApplication();
        }
        EventAPI.configure(app, KEY);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private List<String> ids(List<ContentItem> items) {
        return items.stream().map(ContentItem::getId).collect(Collectors.toList());
    }

    private Map<String, String> lastRequest() {
        // Throws IndexOutOfBoundsException when no item request has been recorded yet, because the
        // index is then -1.
        return server.content.itemRequests.get(server.content.itemRequests.size() - 1);
    }

    /**
     * Fails the test unless getError is empty, then parses the returned JSON into ContentItems
     * with a Jackson parser.
     */
    private ContentItems fetch(String context, ContentOptions options, int max) throws Exception {
        ContentResponse response = ContentAPI.getContentItems(context, options, max);
        assertEquals("", response.getError());
        return ContentItems.parse(new JsonFactory().createParser(response.getJson()));
    }

    @Test
    public void itemsReachTheListener() {
        // The listener form returns a status at once (OK here), then delivers items and a second
        // status later on the main looper. The 'today'/'top' request must yield storm-alert
        // followed by umbrella-offer, in that order.
        assertEquals(StatusCode.OK, ContentAPI.getContentItems("today", new ContentOptions().setPlacement("top"), 5, listener));
        Wait.until(() -> status != null);
        assertEquals(StatusCode.OK, status);
        assertEquals(List.of("storm-alert", "umbrella-offer"), ids(received));
        // Each parsed item carries the requestID that was sent in its request, which the
        // disposition test relies on.
        assertEquals(lastRequest().get("requestID"), received.get(0).getRequestID());
        assertEquals("banner", received.get(0).getPresentation());

        // Reset so the wait sees only the next callback; 'tonight' with null options yields no
        // items and NO_CONTENT.
        status = null;
        ContentAPI.getContentItems("tonight", null, 5, listener);
        Wait.until(() -> status != null);
        assertEquals(StatusCode.NO_CONTENT, status);
    }

    @Test
    public void jsonComesBackToTheCaller() throws Exception {
        // A null context is accepted; placement bottom with a max of 3 returns the single
        // sunscreen-offer item.
        ContentItems items = fetch(null, new ContentOptions().setPlacement("bottom"), 3);
        assertEquals(List.of("sunscreen-offer"), ids(items.getItems()));
        assertEquals(lastRequest().get("requestID"), items.getItems().get(0).getRequestID());
    }

    @Test
    public void dispositionsReachTheService() throws Exception {
        ContentItem item = fetch("week", null, 1).getItems().get(0);
        // Each log call returns true once accepted, while a null item must return false.
        assertTrue(EventAPI.logClickEvent(item));
        assertTrue(EventAPI.logAcceptEvent(item));
        assertTrue(EventAPI.logDeclineEvent(item));
        assertFalse(EventAPI.logClickEvent(null));
        // Dispositions arrive in the background and in no fixed order, so the test waits for three
        // and compares their sorted kinds.
        Wait.until(() -> server.content.dispositions.size() >= 3);
        for (Map<String, String> d : server.content.dispositions) {
            // Joining both fields into one string makes a mismatch report the item id and request
            // id together.
            assertEquals(item.getId() + " " + item.getRequestID(), d.get("itemId") + " " + d.get("requestid"));
        }
        assertEquals(List.of("accept", "click", "decline"), server.content.dispositions.stream()
                .map(d -> d.get("disposition")).sorted().collect(Collectors.toList()));
    }

    @Test
    public void requestsCarryKeyPlatformAgentContextItemsAndIds() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.5);
        here.setLongitude(-122.25);
        // Robolectric's shadow LocationManager supplies a last known GPS fix. With
        // logLocationWithEvents(true), the request must carry it as 'lat,lon', here 47.5,-122.25.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        EventAPI.logLocationWithEvents(true);
        fetch("today", new ContentOptions().setContextItems("weather sunny;temp 30").setRegion("north"), 2);
        Map<String, String> request = lastRequest();
        assertEquals(KEY, request.get("X-Medio-Api-Key"));
        assertEquals("Android", request.get("X-Medio-OS-Platform"));
        assertEquals(ContentUtils.getBrowserUserAgent(app), request.get("User-Agent"));
        // Context items are sent twice: encoded in the X-Medio-ContextItems header and raw in the
        // contextitems field.
        assertEquals(ContentUtils.encode("weather sunny;temp 30"), request.get("X-Medio-ContextItems"));
        assertEquals("weather sunny;temp 30", request.get("contextitems"));
        assertEquals("north", request.get("region"));
        assertEquals("47.5,-122.25", request.get("location"));
        // The message argument prints the whole userid on failure; the field must contain anon_id.
        // followed by the anonymous id.
        assertTrue(request.get("userid"), request.get("userid").contains("anon_id." + EventAPI.getAnonymousId(app)));
    }

    @Test
    public void badMaxItemsSendsNothingAndUnreadableItemsAreDropped() throws Exception {
        // Counting every server request before and after shows that an invalid maxItems is
        // rejected locally. A max of 0 gives INVALID_MAX_ITEMS through the listener form, and -1
        // gives the error text through the blocking form.
        int before = server.requests.size();
        assertEquals(StatusCode.INVALID_MAX_ITEMS, ContentAPI.getContentItems("today", null, 0, listener));
        assertEquals("Invalid maxItems", ContentAPI.getContentItems("today", null, -1).getError());
        assertEquals(before, server.requests.size());

        // Of the five array entries, the number 7, the array ["b"] and the object without an id
        // are dropped, and the id z nested inside extra does not become an item, which leaves a
        // and c. The top-level requestID comes after the array, yet it is still applied to c.
        ContentItems items = ContentItems.parse(new JsonFactory().createParser(
                "{\"items\":[{\"id\":\"a\",\"extra\":{\"x\":[1,{\"id\":\"z\"}]}},7,[\"b\"],{\"type\":\"t\"},{\"id\":\"c\"}],"
                        + "\"requestID\":\"r1\"}"));
        assertEquals(List.of("a", "c"), ids(items.getItems()));
        assertEquals("r1", items.getItems().get(1).getRequestID());
    }
}
