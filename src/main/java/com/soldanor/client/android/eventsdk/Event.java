package com.soldanor.client.android.eventsdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One logged event. {@link #toString()} is its line in the events protocol, which the sender gzips
 * as text/tsv and the store keeps on disk: tab-separated "key=value" fields, key and value
 * URL-encoded (UTF-8), so that no tab or line break is left inside a field. The fixed fields come
 * first: time (ms since the epoch), type, then, when set, session, user, level, flight, lat, lon and
 * dss (the values URL-encoded one by one and joined by ','); then the common key/values and the
 * event's parameters (a parameter wins over a common value of the same key). For example:
 * <pre>time=1700000000000	type=com.soldanor.client.event.openSession	session=4f1c...	__medio_user_id=42</pre>
 */
final class Event {

    private long time = System.currentTimeMillis();
    private String type;
    private String sessionId;
    private String userId;
    private String gameLevel;
    private String flightId;
    private Double latitude;
    private Double longitude;
    private List<String> dssValues;
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    private final Map<String, String> commonParameters = new LinkedHashMap<String, String>();
    private String storedLine;

    final void setType(String type) {
        this.type = type;
    }

    final void setParameters(Map<String, String> parameters) {
        this.parameters.clear();
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
    }

    final void setDssValues(List<String> dssValues) {
        this.dssValues = new ArrayList<String>(dssValues);
    }

    final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    final void setUserId(String userId) {
        this.userId = userId;
    }

    final void setGameLevel(String gameLevel) {
        this.gameLevel = gameLevel;
    }

    final void setFlightId(String flightId) {
        this.flightId = flightId;
    }

    final void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    final void setCommonParameters(Map<String, String> commonParameters) {
        this.commonParameters.clear();
        this.commonParameters.putAll(commonParameters);
    }

    @Override
    public final String toString() {
        if (storedLine != null) {
            return storedLine;
        }
        StringBuilder line = new StringBuilder();
        append(line, "time", Long.toString(time));
        append(line, "type", type);
        append(line, "session", sessionId);
        append(line, "user", userId);
        append(line, "level", gameLevel);
        append(line, "flight", flightId);
        append(line, "lat", latitude == null ? null : latitude.toString());
        append(line, "lon", longitude == null ? null : longitude.toString());
        if (dssValues != null) {
            StringBuilder dss = new StringBuilder();
            for (String value : dssValues) {
                dss.append(dss.length() > 0 ? "," : "").append(encode(value));
            }
            line.append("\tdss=").append(dss);
        }
        Map<String, String> all = new LinkedHashMap<String, String>(commonParameters);
        all.putAll(parameters);
        for (Map.Entry<String, String> entry : all.entrySet()) {
            append(line, entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return line.toString();
    }

    private static void append(StringBuilder line, String key, String value) {
        if (value != null && key != null) {
            if (line.length() > 0) {
                line.append('\t');
            }
            line.append(encode(key)).append('=').append(encode(value));
        }
    }

    /** An event read back from a line written by {@link #toString()}: it keeps that line as it is. */
    static Event parse(String line) {
        Event event = new Event();
        event.storedLine = line;
        return event;
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
