package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;

import testsupport.Wait;

/** Job 7: with location logging on, events carry the device's latitude and longitude. */
public class LocationTest extends EventsTestBase {

    @Test
    public void eventsCarryTheLocation() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        configure("acme/web");
        EventAPI.logEvent("walk.start", null);
        EventAPI.logLocationWithEvents(true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(60.17);
        here.setLongitude(24.94);
        shadowOf(manager).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        EventAPI.logEvent("walk.end", null);

        EventAPI.flushEvents();
        Wait.until(() -> server.events.has("walk.end"));
        assertEquals("60.17", last("walk.end").get("lat"));
        assertEquals("24.94", last("walk.end").get("lon"));
        assertNull(last("walk.start").get("lat"));
    }
}
