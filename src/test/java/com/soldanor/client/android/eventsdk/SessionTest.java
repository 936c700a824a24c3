package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

import testsupport.Wait;

/** Job 2: sessions nest, their events carry the session id, and none is left after the last close. */
public class SessionTest extends EventsTestBase {

    @Test
    public void nestedOpensKeepOneSession() {
        assertNull(EventAPI.getSessionId());
        configure("acme/web");
        EventAPI.openSession(context);
        String session = EventAPI.getSessionId();
        assertNotNull(session);
        EventAPI.openSession(context);
        EventAPI.closeSession(context);
        assertEquals(session, EventAPI.getSessionId());
        EventAPI.closeSession(context);
        assertNull(EventAPI.getSessionId());

        EventAPI.flushEvents();
        Wait.until(() -> server.events.has("com.soldanor.client.event.closeSession"));
        int sessionEvents = 0;
        for (Map<String, String> e : server.events.events()) {
            if (e.get("type").endsWith("Session")) {
                assertEquals(session, e.get("session"));
                sessionEvents++;
            }
        }
        assertEquals(4, sessionEvents);
        assertNull(last(FLUSH).get("session"));
    }
}
