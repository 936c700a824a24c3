package com.soldanor.client.android.location;

import android.location.Location;

/**
 * Told the outcome of a {@link OneShotLocationListener} request.
 */
public interface LocationResultListener {

    void onLocationFound(Location location);

    void onLocationUnavailable();
}
