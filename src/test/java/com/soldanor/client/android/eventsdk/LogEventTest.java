package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import testsupport.Wait;

/** Job 3: a logged event is stored with what is current, and reaches the server so. */
public class LogEventTest extends EventsTestBase {

    @Test
    public void loggedEventCarriesParametersSessionAndUser() {
        assertFalse(EventAPI.logEvent("game.win", null));
        configure("acme/web");
        EventAPI.openSession(context);
        EventAPI.setUserId("player-7");
        assertTrue(EventAPI.logEvent("game.win", Collections.singletonMap("score", "10\t20")));
        EventAPI.setUserId(null);

        EventAPI.flushEvents();
        Wait.until(() -> server.events.has("game.win"));
        Map<String, String> win = last("game.win");
        assertEquals("10\t20", win.get("score"));
        assertEquals(EventAPI.getSessionId(), win.get("session"));
        assertEquals("player-7", win.get("user"));
        assertNull(last(FLUSH).get("user"));
    }
}
