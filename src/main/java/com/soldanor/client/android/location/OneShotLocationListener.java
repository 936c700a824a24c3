/*
 * Gets one location result for a LocationResultListener. requestOnce registers for updates on the
 * main looper and starts a timer. The first update, the timeout (which falls back to the last
 * known location), a disabled provider, or an out-of-service or unavailable status each end the
 * request through stopUpdates and report the location as found or unavailable. Until stopUpdates
 * clears started, further requestOnce calls do nothing.
 */
package com.soldanor.client.android.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

public final class OneShotLocationListener implements LocationListener {

    private final LocationResultListener listener;
    private LocationManager locationManager;
    private boolean started;
    private Timer timer;

    public OneShotLocationListener(LocationResultListener callback) {
        this.listener = callback;
    }

    /**
     * maxPeriod is the timeout in milliseconds. Updates are asked for at least 30 s apart with no
     * distance threshold, so the first fix the provider produces ends the request.
     */
    public final synchronized void requestOnce(LocationManager locationManager, String locationProvider, long maxPeriod) {
        if (!started) {
            this.locationManager = locationManager;
            started = true;

            final int locationUpdateIntervalMs = 30 * 1000;
            locationManager.requestLocationUpdates(locationProvider, locationUpdateIntervalMs, 0F, this, Looper.getMainLooper());

            // Falls back to the last known location when no update arrives in time
            TimerTask task = new TimerTask() {
                @Override
                public final void run() {
                    // The field is cleared first, so stopUpdates only cancels a timer whose task
                    // is not already running.
                    timer = null;
                    stopUpdates();
                    Location lastGoodLocation = OneShotLocationListener.this.locationManager.getLastKnownLocation(locationProvider);
                    if (lastGoodLocation != null) {
                        if (listener != null) {
                            listener.onLocationFound(lastGoodLocation);
                        }
                    } else if (listener != null) {
                        listener.onLocationUnavailable();
                    }
                }
            };

            timer = new Timer();
            timer.schedule(task, maxPeriod);
        }
    }

    public final synchronized void stopUpdates() {
        if (started) {
            started = false;
            locationManager.removeUpdates(this);
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        }
    }

    @Override
    public final synchronized void onLocationChanged(Location location) {
        // The pending timeout is cancelled before reporting, so its last-known-location fallback
        // does not also report.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (location != null && listener != null) {
            listener.onLocationFound(location);
        }
        // A null location is not reported, but updates stop anyway.
        stopUpdates();
    }

    @Override
    public final void onProviderDisabled(String provider) {
        stopUpdates();
        if (listener != null) {
            listener.onLocationUnavailable();
        }
    }

    @Override
    public final void onProviderEnabled(String provider) {
        // ignore
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        // AVAILABLE is ignored. OUT_OF_SERVICE or TEMPORARILY_UNAVAILABLE ends the request and
        // reports the location as unavailable.
        if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            stopUpdates();
            if (listener != null) {
                listener.onLocationUnavailable();
            }
        }
    }
}
