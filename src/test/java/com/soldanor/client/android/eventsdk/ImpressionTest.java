package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldanor.client.android.eventsdk.cm.ContentAPI;
import com.soldanor.client.android.eventsdk.cm.model.ContentItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import testsupport.Wait;

/** Job 8: an impression of a content item is an event with the item's id, type, request and placement. */
public class ImpressionTest extends EventsTestBase {

    @Test
    public void impressionsAreLogged() {
        configure("weatherwoman/forecast");
        List<ContentItem> items = new ArrayList<ContentItem>();
        ContentAPI.getContentItems("today", null, 1, (received, status) -> items.addAll(received));
        Wait.until(() -> !items.isEmpty());
        ContentItem item = items.get(0);
        assertTrue(EventAPI.logImpressionEvent(item));
        assertFalse(EventAPI.logImpressionEvent(null));
        MedioEventExtras.ImpressionOptions options = new MedioEventExtras.ImpressionOptions();
        options.setPresentation("toast");
        assertTrue(EventAPI.extras().logImpression("tip-1", "tip", null, options));

        EventAPI.flushEvents();
        Wait.until(() -> server.events.events().stream().filter(e -> e.get("type").equals(MedioEventExtras.IMPRESSION_EVENT)).count() == 2);
        Map<String, String> first = server.events.events().stream()
                .filter(e -> e.get("type").equals(MedioEventExtras.IMPRESSION_EVENT)).findFirst().get();
        assertEquals(item.getId(), first.get("itemId"));
        assertEquals(item.getType(), first.get("itemType"));
        assertEquals(item.getRequestID(), first.get("requestId"));
        assertEquals(item.getPlacementId(), first.get("placementId"));
        assertEquals(item.getPresentation(), first.get("presentation"));
        Map<String, String> tip = last(MedioEventExtras.IMPRESSION_EVENT);
        assertEquals("tip-1", tip.get("itemId"));
        assertEquals("toast", tip.get("presentation"));
    }
}
