package com.soldanor.client.android.eventsdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.soldanor.client.android.location.LocationResultListener;
import com.soldanor.client.android.location.OneShotLocationListener;

/**
 * The device's location for events: {@link #start()} asks the network (else the GPS) provider for
 * one fix; until one comes, the provider's last known location stands.
 */
final class LocationProvider implements LocationResultListener {

    private static final boolean debugLogging = Log.isLoggable("LocationProvider", Log.DEBUG);

    /** How long a request waits for a fix before it takes the last known location. */
    private static final long MAX_WAIT_MS = 60 * 1000L;

    private final LocationManager locationManager;
    private final OneShotLocationListener listener = new OneShotLocationListener(this);
    private Location location;

    LocationProvider(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    final void start() {
        String provider = provider();
        if (provider == null) {
            return;
        }
        try {
            listener.requestOnce(locationManager, provider, MAX_WAIT_MS);
        } catch (SecurityException e) {
            if (debugLogging) {
                Log.d("LocationProvider", "no location permission: " + e.getMessage());
            }
        }
    }

    /** The last fix, else the provider's last known location, else null. */
    final synchronized Location getLocation() {
        if (location != null) {
            return location;
        }
        String provider = provider();
        try {
            return provider == null ? null : locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public final synchronized void onLocationFound(Location found) {
        location = found;
    }

    @Override
    public final void onLocationUnavailable() {
        if (debugLogging) {
            Log.d("LocationProvider", "location unavailable");
        }
    }

    private String provider() {
        if (locationManager == null) {
            return null;
        }
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                return provider;
            }
        }
        return null;
    }
}
