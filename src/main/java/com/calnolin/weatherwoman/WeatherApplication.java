/*
 * Gives out one Google Analytics tracker per TrackerName, made lazily on first request and kept
 * for the process.
 */
package com.calnolin.weatherwoman;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class WeatherApplication extends Application {

    // The Google Analytics property the app's hits go to.
    private static final String PROPERTY_ID = "UA-00000000-1";

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so two threads can't both miss the map and make two trackers for one name;
     * every tracker reports to PROPERTY_ID.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
        }
        return mTrackers.get(trackerId);
    }
}
