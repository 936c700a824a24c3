// Stand-in for Google Analytics' GoogleAnalytics (Google Play services): a small working replacement whose
// trackers dispatch each hit to the log (android.util.Log, tag "GoogleAnalytics") as GA's server can't be had.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics s_instance;

    private final Context m_context;

    private GoogleAnalytics(Context context) {
        m_context = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (s_instance == null || s_instance.m_context != context.getApplicationContext()) {
            s_instance = new GoogleAnalytics(context);
        }
        return s_instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId, m_context.getPackageName());
    }

    public void reportActivityStart(Activity activity) {
        Log.i(TAG, "activity start: " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        Log.i(TAG, "activity stop: " + activity.getClass().getName());
    }
}
