// Stand-in for Google Analytics' Tracker: keeps the fields the app sets and dispatches every hit, its own
// parameters merged over those fields, to the log (tag "GoogleAnalytics") as "hit {&param=value, ...}".
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final Map<String, String> m_fields = new TreeMap<String, String>();

    Tracker(String trackingId, String appId) {
        m_fields.put("&tid", trackingId);
        m_fields.put("&aid", appId);
    }

    public void setScreenName(String screenName) {
        m_fields.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(m_fields);
        hit.putAll(params);
        Log.i(GoogleAnalytics.TAG, "hit " + hit);
    }
}
