/*
 * Checks the SDK's auto-flush period and its on/off switch by logging one event, moving the main
 * looper's clock forward, and reading which flush type carried the event to the stub server. The
 * period takes 20 and 2678400 and refuses 19 and 2678401. The cases run in order because each
 * leaves the period and the switch set for the next one.
 */
package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

import testsupport.Wait;

/** The auto-flush timer: a flush after the auto-flush period, none while disabled; else the flush check. */
public class AutoFlushTest extends EventsTestBase {

    /**
     * idleFor runs any timer due within the idle time; when manual is set a flush is forced
     * afterwards, so the expected flush type tells whether a timer fired first.
     */
    private void logIdleFlush(String type, Duration idle, boolean manual, String expectedFlush) {
        EventAPI.logEvent(type, null);
        shadowOf(Looper.getMainLooper()).idleFor(idle);
        if (manual) {
            EventAPI.flushEvents();
        }
        Wait.until(() -> server.events.has(type));
        assertEquals(expectedFlush, flushOf(type));
    }

    @Test
    public void timedFlushFollowsThePeriod() {
        configure("acme/web");
        for (int bad : new int[] {19, 2678401}) {
            try {
                EventAPI.setAutoFlushPeriod(bad);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        EventAPI.setAutoFlushPeriod(2678400);
        // Thirty minutes is far short of a 2678400-second period, so only the manual flush sends.
        logIdleFlush("game.idle", Duration.ofMinutes(30), true, "MANUAL");

        EventAPI.setAutoFlushPeriod(20);
        EventAPI.disableAutomaticFlushing();
        logIdleFlush("game.paused", Duration.ofSeconds(30), true, "MANUAL");
        EventAPI.enableAutomaticFlushing();
        // Switched back on, a 20-second idle fires the timer: the flush type is TIME and its p
        // field records the period.
        logIdleFlush("game.resumed", Duration.ofSeconds(20), false, "TIME");
        assertEquals("20", last(FLUSH).get("p"));

        EventAPI.disableAutomaticFlushing();
        // Disabled again and idle for 61 minutes, the event is still sent, under FLUSH_CHECK
        // rather than TIME.
        logIdleFlush("game.asleep", Duration.ofMinutes(61), false, "FLUSH_CHECK");
    }
}
