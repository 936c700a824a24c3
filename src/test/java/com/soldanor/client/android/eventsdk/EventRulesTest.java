package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of event types: 1 to 64 characters, a letter first, then letters, digits, '.', '_', '-'. */
public class EventRulesTest extends EventsTestBase {

    @Test
    public void badTypesAreRefused() {
        configure("acme/web");
        String longest = "a".repeat(64);
        assertTrue(EventAPI.logEvent(longest, null));
        assertTrue(EventAPI.logEvent("Game.level-2_done", null));
        for (String bad : new String[] {null, "", longest + "a", "1abc", "a b", "é"}) {
            assertFalse(bad, EventAPI.logEvent(bad, null));
        }
    }
}
