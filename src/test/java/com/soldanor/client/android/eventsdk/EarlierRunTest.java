package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

import testsupport.Wait;

/** Events an earlier run stored and did not send go once with this run's flush, and leave the file. */
public class EarlierRunTest extends EventsTestBase {

    @Test
    public void earlierRunsEventsAreSent() {
        // the earlier run: configured, logged and stored an event, and ended before a flush
        ContentUtils.setFirstLaunch(context, false);
        storedByAnEarlierRun("game.saved");
        // parameters named like the line's fixed fields are the caller's own
        Event placed = new Event();
        placed.setType("game.placed");
        placed.setParameters(Map.of("lat", "62.47N", "level", "trainee"));
        new EventStore().add(context, placed);

        EventAPI.configure(context, "acme/web");
        EventAPI.flushEvents();
        Wait.until(() -> server.events.has("game.saved"));
        assertEquals("s-1", last("game.saved").get("session"));
        assertEquals("MANUAL", flushOf("game.saved"));
        Wait.until(() -> stored() == 0);
        assertEquals("62.47N", last("game.placed").get("lat"));
        assertEquals("trainee", last("game.placed").get("level"));
        assertEquals(1, server.events.events().stream().filter(e -> "game.placed".equals(e.get("type"))).count());
    }
}
