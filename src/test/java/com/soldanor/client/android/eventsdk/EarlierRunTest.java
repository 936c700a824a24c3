package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.*;

import org.junit.Test;

import testsupport.Wait;

/** Job 9: events an earlier run stored and did not send go with this run's flush. */
public class EarlierRunTest extends EventsTestBase {

    @Test
    public void earlierRunsEventsAreSent() {
        // the earlier run: configured, logged and stored an event, and ended before a flush
        ContentUtils.setFirstLaunch(context, false);
        storedByAnEarlierRun("game.saved");

        EventAPI.configure(context, "acme/web");
        EventAPI.flushEvents();
        Wait.until(() -> server.events.has("game.saved"));
        assertEquals("s-1", last("game.saved").get("session"));
        assertEquals("MANUAL", flushOf("game.saved"));
        Wait.until(() -> stored() == 0);
    }
}
