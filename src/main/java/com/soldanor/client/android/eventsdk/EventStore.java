package com.soldanor.client.android.eventsdk;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Keeps the logged events until they are sent: in memory, and, one line each (the events
 * protocol's line), in a file of the app's private storage, so a later run sends what an earlier
 * one could not. Between open and the last close the file stays open for appending.
 */
final class EventStore implements LoggingApi {

    private static final boolean debugLogging = Log.isLoggable("EventStore", Log.DEBUG);
    static final String FILE_NAME = "medio_events.tsv";

    private final List<Event> events = new ArrayList<Event>();
    private int openCount;
    private OutputStream out;

    @Override
    public final synchronized void open() {
        openCount++;
    }

    @Override
    public final synchronized void close() {
        if (openCount > 0) {
            openCount--;
        }
        if (openCount == 0) {
            closeFile();
        }
    }

    @Override
    public final synchronized void load(Context context) {
        closeFile();
        events.clear();
        File file = file(context);
        if (!file.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() > 0) {
                    events.add(Event.parse(line));
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e("EventStore", "could not read the stored events", e);
        }
        if (debugLogging) {
            Log.d("EventStore", "loaded events: " + events.size());
        }
    }

    @Override
    public final synchronized int size() {
        return events.size();
    }

    @Override
    public final synchronized void add(Context context, Event event) {
        events.add(event);
        try {
            if (out == null) {
                out = new FileOutputStream(file(context), true);
            }
            out.write((event + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Log.e("EventStore", "could not store the event", e);
        }
        if (openCount == 0) {
            closeFile();
        }
    }

    @Override
    public final void collectEvents(Context context, LogEntriesCallback callback, int max) {
        List<Event> collected;
        int held;
        synchronized (this) {
            held = events.size();
            collected = new ArrayList<Event>(events.subList(0, Math.min(max, held)));
        }
        callback.collectedLogEntries(collected, held);
    }

    @Override
    public final synchronized void deleteEvents(Context context, List<Event> sent) {
        Set<Event> gone = Collections.newSetFromMap(new IdentityHashMap<Event, Boolean>());
        gone.addAll(sent);
        events.removeIf(gone::contains);
        closeFile();
        StringBuilder text = new StringBuilder();
        for (Event event : events) {
            text.append(event).append('\n');
        }
        // written aside and renamed over the file, so that a reader never sees it half written
        File next = new File(context.getFilesDir(), FILE_NAME + ".next");
        try (OutputStream rewrite = new FileOutputStream(next)) {
            rewrite.write(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("EventStore", "could not rewrite the stored events", e);
            return;
        }
        if (!next.renameTo(file(context))) {
            Log.e("EventStore", "could not replace the stored events");
        }
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    private void closeFile() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                // the lines were flushed already
            }
            out = null;
        }
    }
}
