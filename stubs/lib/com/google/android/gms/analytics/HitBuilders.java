// Stand-in for Google Analytics' HitBuilders: builds the hit's parameters (Measurement Protocol names) from
// what the caller sets.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Each builder keeps its hit type, set at construction, and the caller's values in a map; build()
 * hands back a copy of that map.
 */
public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder> {
        final Map<String, String> m_params = new HashMap<String, String>();

        @SuppressWarnings("unchecked")
        T set(String name, String value) {
            m_params.put(name, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(m_params);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }
}
