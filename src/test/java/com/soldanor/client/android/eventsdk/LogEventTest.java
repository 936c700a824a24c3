/*
 * Checks which event types are accepted and what a logged event carries. Logging fails before
 * configure, a type of up to 64 characters is taken, and null, empty, too long, digit-first,
 * spaced and non-ASCII types are refused.
 */
package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import testsupport.Wait;

/** A logged event is stored with what is current and reaches the server so; bad types are refused. */
public class LogEventTest extends EventsTestBase {

    @Test
    public void loggedEventCarriesParametersSessionAndUser() {
        assertFalse(EventAPI.logEvent("game.win", null));
        configure("acme/web");
        String longest = "a".repeat(64);
        assertTrue(EventAPI.logEvent(longest, null));
        for (String bad : new String[] {null, "", longest + "a", "1abc", "a b", "é"}) {
            assertFalse(bad, EventAPI.logEvent(bad, null));
        }
        EventAPI.openSession(context);
        EventAPI.setUserId("player-7");
        // Letters, digits, dot, dash and underscore all pass; the tab in the value arrives
        // unchanged, and the event carries the open session and the user id current when it was
        // logged.
        assertTrue(EventAPI.logEvent("Game.win-2_x", Collections.singletonMap("score", "10\t20")));
        // Clearing the user afterwards shows the id is fixed at logging time: the win keeps
        // player-7, while the flush event logged later has no user.
        EventAPI.setUserId(null);

        EventAPI.flushEvents();
        Wait.until(() -> server.events.has("Game.win-2_x"));
        Map<String, String> win = last("Game.win-2_x");
        assertEquals("10\t20", win.get("score"));
        assertEquals(EventAPI.getSessionId(), win.get("session"));
        assertEquals("player-7", win.get("user"));
        assertNull(last(FLUSH).get("user"));
    }
}
