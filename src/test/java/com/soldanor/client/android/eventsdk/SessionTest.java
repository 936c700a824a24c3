/*
 * Checks that openSession calls nest. A second open keeps the first session id, the first close
 * keeps it, and only the matching second close clears it. After a flush, all four open and close
 * events (types ending in Session) must carry that id, while the flush event itself carries no
 * session field.
 */
package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.*;

import org.junit.Test;

import testsupport.Wait;

/** Sessions nest, their events carry the session id, and none is left after the last close. */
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
        assertEquals(4, server.events.events().stream()
                .filter(e -> e.get("type").endsWith("Session") && session.equals(e.get("session"))).count());
        assertNull(last(FLUSH).get("session"));
    }
}
