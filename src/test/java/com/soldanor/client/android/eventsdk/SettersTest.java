/*
 * Sets the user id, common value, game level, flight id and partner id in a fixed order, then
 * reads back from the stub server what each event carried. The order decides the store values. The
 * common value is set to play before setGameLevel, then set to null before setFlightId, then
 * removed before game.end. So the level event carries play, the flight event carries an empty
 * string, and game.end has no store key at all.
 */
package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

import testsupport.Wait;

/** The user id, game level, flight id, partner id and common key/values reach the server. */
public class SettersTest extends EventsTestBase {

    @Test
    public void settersAreSeenInEventsAndHeaders() {
        configure("acme/web");
        // configure stores a device user id only after its own work has run; capturing that id
        // first lets the next wait see when setUserId has replaced it.
        Wait.until(() -> ContentUtils.getStoredUserId(context) != null);
        String deviceUser = ContentUtils.getStoredUserId(context);
        EventAPI.setUserId("player-7");
        Wait.until(() -> !deviceUser.equals(ContentUtils.getStoredUserId(context)));

        EventAPI.setCommonKeyValuePair("store", "play");
        EventAPI.setGameLevel("3");
        EventAPI.setCommonKeyValuePair("store", null);
        EventAPI.setFlightId("f-9");
        EventAPI.removeCommonKeyValuePair("store");
        EventAPI.setPartnerId("partner-1");
        EventAPI.logEvent("game.end", null);
        EventAPI.flushEvents();
        Wait.until(() -> server.events.has("game.end"));

        Map<String, String> level = last("com.soldanor.client.event.setGameLevel");
        assertEquals("3", level.get("level"));
        assertEquals("play", level.get("store"));
        assertEquals(ContentUtils.getStoredUserId(context), level.get(EventAPI.MEDIO_USER_ID_KEY));
        Map<String, String> flight = last("com.soldanor.client.event.setFlightId");
        assertEquals("f-9", flight.get("flight"));
        assertEquals("", flight.get("store"));
        Map<String, String> end = last("game.end");
        assertEquals("player-7", end.get("user"));
        assertFalse(end.containsKey("store"));
        assertEquals("partner-1", lastBatch().fields.get("PARTNER_ID"));
        assertEquals(server.users.userIdOfDevice(EventAPI.getDeviceId()), end.get(EventAPI.MEDIO_USER_ID_KEY));
    }
}
