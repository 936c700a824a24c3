package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testsupport.Wait;

/** A flush sends at most 2000 events; with over 20 left, another send follows by itself. */
public class LargeFlushTest extends EventsTestBase {

    @Test
    public void overTwentyLeftSendsAgain() {
        configure("acme/web");
        int before = batches().size();
        for (int i = 0; i < 2030; i++) {
            EventAPI.logEvent("game.tick", null);
        }
        EventAPI.flushEvents();
        Wait.until(() -> batches().size() == before + 2);
        assertEquals(2000, batches().get(before).events.size());
        assertEquals(31, batches().get(before + 1).events.size());
    }
}
