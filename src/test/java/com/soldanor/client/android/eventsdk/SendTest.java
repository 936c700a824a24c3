/*
 * Runs the event pipeline against the stub server and events store from EventsTestBase. Events
 * logged after configure are sent either by an explicit flushEvents or by the stop of the last
 * started activity. The first half checks the sent batch's API key, date header, device id and
 * product name, and that game.start went out under the MANUAL flush. The second half depends on
 * activity order: while a second activity is started, stopping the first one does not count as the
 * last stop, so only the manual flush sends game.pause.
 */
package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.EventsService.Batch;
import testsupport.Wait;

/** flushEvents and the last activity's stop send the stored events, with the headers. */
public class SendTest extends EventsTestBase {

    @Test
    public void storedEventsReachTheServer() {
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
        configure("acme/web");
        EventAPI.logEvent("game.start", null);
        EventAPI.flushEvents();
        Wait.until(() -> server.events.has("game.start"));
        Batch batch = lastBatch();
        assertEquals("acme/web", batch.apiKey);
        assertNotNull(batch.headers.get("x-avalanche-date"));
        assertEquals(EventAPI.getDeviceId(), batch.fields.get("DEVICE_ID"));
        assertEquals(context.getPackageName(), batch.fields.get("PRODUCT_NAME"));
        assertEquals("MANUAL", flushOf("game.start"));
        assertEquals("180", last(FLUSH).get("p"));
        // Waits for the local store to empty after the batch is sent, so the events logged next
        // are stored and sent on their own.
        Wait.until(() -> stored() == 0);

        // with another activity in front, the app's stop is not the last one
        ActivityController<Activity> invite = Robolectric.buildActivity(Activity.class).setup();
        EventAPI.logEvent("game.pause", null);
        app.stop();
        EventAPI.flushEvents();
        Wait.until(() -> server.events.has("game.pause"));
        assertEquals("MANUAL", flushOf("game.pause"));
        EventAPI.logEvent("game.quit", null);
        // No flushEvents before this wait: stopping the only started activity must send game.quit
        // on its own, tagged LAST_SCLOSE.
        invite.stop();
        Wait.until(() -> server.events.has("game.quit"));
        assertEquals("LAST_SCLOSE", flushOf("game.quit"));
    }
}
