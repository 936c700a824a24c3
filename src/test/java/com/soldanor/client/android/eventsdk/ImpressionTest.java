/*
 * Logs two impressions, one from an explicit id, type and options and one from a ContentItem
 * fetched through ContentAPI from the stub server, and checks that one flush sends both with their
 * fields.
 */
package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.*;

import com.soldanor.client.android.eventsdk.cm.ContentAPI;
import com.soldanor.client.android.eventsdk.cm.model.ContentItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import testsupport.Wait;

/** An impression is an event with the item's id, type, request id, placement and presentation. */
public class ImpressionTest extends EventsTestBase {

    @Test
    public void impressionsAreLogged() {
        configure("weatherwoman/forecast");
        MedioEventExtras.ImpressionOptions options = new MedioEventExtras.ImpressionOptions();
        options.setPresentation("toast");
        // An impression with a null request id and a toast presentation is accepted.
        assertTrue(EventAPI.extras().logImpression("tip-1", "tip", null, options));
        List<ContentItem> items = new ArrayList<ContentItem>();
        // getContentItems answers through a callback, so the test waits until the list is filled
        // and uses only its first item.
        ContentAPI.getContentItems("today", null, 1, (received, status) -> items.addAll(received));
        Wait.until(() -> !items.isEmpty());
        ContentItem item = items.get(0);
        assertTrue(EventAPI.logImpressionEvent(item));
        // A null item is refused with false rather than an exception.
        assertFalse(EventAPI.logImpressionEvent(null));

        EventAPI.flushEvents();
        Wait.until(() -> server.events.has(MedioEventExtras.IMPRESSION_EVENT));
        Map<String, String> seen = last(MedioEventExtras.IMPRESSION_EVENT);
        // The five fields are joined into one string on each side, so a single comparison checks
        // them all against the item's own values.
        assertEquals(item.getId() + item.getType() + item.getRequestID() + item.getPlacementId() + item.getPresentation(),
                seen.get("itemId") + seen.get("itemType") + seen.get("requestId") + seen.get("placementId") + seen.get("presentation"));
        assertTrue(server.events.events().stream().anyMatch(e -> "tip-1".equals(e.get("itemId")) && "toast".equals(e.get("presentation"))));
    }
}
