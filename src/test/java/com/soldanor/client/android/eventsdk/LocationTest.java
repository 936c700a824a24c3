/*
 * Covers location in events. With the permission granted and the network provider on, events
 * logged after location logging is turned on and a fix arrives carry lat and lon, while an earlier
 * event carries none. The second test drives OneShotLocationListener directly, checking that a
 * provider disabled while the listener waits gives one unavailable answer and nothing more when
 * the wait runs out.
 */
package com.soldanor.client.android.eventsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.soldanor.client.android.location.LocationResultListener;
import com.soldanor.client.android.location.OneShotLocationListener;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testsupport.Wait;

/** With location logging on, events carry the device's latitude and longitude. */
public class LocationTest extends EventsTestBase {

    @Test
    public void eventsCarryTheLocation() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        configure("acme/web");
        EventAPI.logEvent("walk.start", null);
        // Location logging is turned on only after walk.start is logged, so that event is stored
        // without a position.
        EventAPI.logLocationWithEvents(true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(60.17);
        here.setLongitude(24.94);
        // The simulated fix goes to the registered listeners; idling the main looper runs those
        // callbacks before walk.end is logged.
        shadowOf(manager).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        EventAPI.logEvent("walk.end", null);

        EventAPI.flushEvents();
        Wait.until(() -> server.events.has("walk.end"));
        // The coordinates arrive as text, unchanged: 60.17 and 24.94.
        assertEquals("60.17", last("walk.end").get("lat"));
        assertEquals("24.94", last("walk.end").get("lon"));
        assertNull(last("walk.start").get("lat"));
    }

    @Test
    public void aProviderDisabledWhileWaitingGivesOneAnswer() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, new Location(LocationManager.NETWORK_PROVIDER));
        // The callbacks record their names in a thread-safe list that the test reads after its
        // sleep.
        List<String> heard = new CopyOnWriteArrayList<String>();
        OneShotLocationListener oneShot = new OneShotLocationListener(new LocationResultListener() {
            public void onLocationFound(Location location) { heard.add("found"); }
            public void onLocationUnavailable() { heard.add("unavailable"); }
        });
        // The last argument is the wait for a fix; the test sleeps three times that long so the
        // wait has run out before the check.
        oneShot.requestOnce(manager, LocationManager.NETWORK_PROVIDER, 200);
        // Disabling the provider before any fix gives unavailable; the wait running out afterwards
        // must add nothing, so exactly one answer is recorded.
        oneShot.onProviderDisabled(LocationManager.NETWORK_PROVIDER);
        Thread.sleep(600); // past the wait for a fix
        assertEquals(List.of("unavailable"), heard);
    }
}
