/*
 * Sets ANDROID_ID, configures the SDK and checks the ids it derives and sends. The device id is
 * the lowercased ANDROID_ID, the anonymous id is the same before and after configure, and the
 * enabled identifiers go out in a deviceIdentifiers event with the next flush.
 */
package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.Test;

import testsupport.Wait;

public class DeviceIdTest extends EventsTestBase {

    @Test
    public void chosenIdsReachTheServerWithTheNextFlush() {
        String anonId = EventAPI.getAnonymousId(context);
        assertNotNull(anonId);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "A1B2C3D4E5F60718");
        EventAPI.configure(context, "acme/web");
        assertEquals(anonId, EventAPI.getAnonymousId(context));
        assertEquals("a1b2c3d4e5f60718", EventAPI.getDeviceId());

        // Enabling three identifier types and an advertising id: ANDROID_ID is sent in its
        // original case, ODIN as 40 characters, the advertising id under the key given, and IMEI
        // not at all.
        EventAPI.enableDeviceIdentifiers(EventAPI.DEVICEID_ANDROID_ID, EventAPI.DEVICEID_ODIN, EventAPI.DEVICEID_IMEI);
        EventAPI.setAdvertisingId("gaid", "ad-42");
        EventAPI.logEvent("test.ids", null);
        EventAPI.flushEvents();
        Wait.until(() -> server.events.has("com.soldanor.client.event.deviceIdentifiers"));
        Map<String, String> ids = last("com.soldanor.client.event.deviceIdentifiers");
        assertEquals("A1B2C3D4E5F60718", ids.get(EventAPI.DEVICEID_ANDROID_ID));
        assertEquals(40, ids.get(EventAPI.DEVICEID_ODIN).length());
        assertEquals("ad-42", ids.get("gaid"));
        assertFalse(ids.containsKey(EventAPI.DEVICEID_IMEI));

        // printTestDeviceID writes to System.out, so the stream is swapped for a buffer and
        // restored in finally even if the call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            EventAPI.printTestDeviceID();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("a1b2c3d4e5f60718"));
    }
}
